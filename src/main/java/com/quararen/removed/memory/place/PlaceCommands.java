/*
 * Builds the operator-only /places command. With no argument it prints a report on the calling
 * player's place memory: mine travel phase, room and site totals, up to eight nearby rooms with
 * their zones, archive counts, the nearest action sites and activity cells, and nearby landmarks.
 * The labels subcommand toggles the label overlay, while labels on and labels off set it outright.
 * Each branch needs a player as the source.
 */
package com.quararen.removed.memory.place;

import com.quararen.removed.debug.PlaceLabelsService;
import com.quararen.removed.memory.HerobrineWorldState;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Comparator;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;

/**
 * Commands for inspecting place memory.
 */
public final class PlaceCommands {
    private PlaceCommands() { }

    public static LiteralArgumentBuilder<CommandSourceStack> command() {
        // The permission check sits on the root literal, so the labels subcommands need gamemaster
        // level too.
        return Commands.literal("places").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.literal("labels").executes(context ->
                        labels(context.getSource(), !PlaceLabelsService.isEnabled(context.getSource().getPlayerOrException())))
                        .then(Commands.literal("on").executes(context -> labels(context.getSource(), true)))
                        .then(Commands.literal("off").executes(context -> labels(context.getSource(), false))))
                .executes(context -> {
            // Throws a command syntax exception when the source is not a player, such as the
            // server console, so the command fails with an error message.
            var player = context.getSource().getPlayerOrException();
            var state = HerobrineWorldState.get(player.level().getServer());
            var map = state.getOrCreate(player.getUUID()).places();
            // Every message passes false, so it goes to the caller only and is not broadcast to
            // other operators.
            context.getSource().sendSuccess(() -> Component.literal("Mine travel: "
                    + MineLearning.phase(player)
                    + " (leaving is distinct from moving toward a known sleeping place)"), false);
            context.getSource().sendSuccess(() -> Component.literal("Mapped spaces: "
                    + map.rooms().rooms().size() + "; exact action sites: "
                    + map.rooms().sites().size()), false);
            // Takes the first eight rooms in the order nearby returns them within 32 blocks; for
            // each one the evidence scores, description and zones are printed.
            for (var room : map.rooms().nearby(player.level().dimension(), player.blockPosition(), 32).stream().limit(8).toList()) {
                var evidence = RoomPurpose.evaluate(room, map.rooms().sitesFor(room));
                var description = RoomUnderstanding.describe(room);
                context.getSource().sendSuccess(() -> Component.literal(description.text()
                        + " @ " + room.centre().toShortString()
                        + " confidence=" + Math.round(description.confidence() * 100) + "%"
                        + " floor=" + room.floor().size()
                        + " revision=" + room.revision()
                        + (room.active() ? "" : " (awaiting geometry refresh)")
                        + " primary=" + room.role() + " evidence=" + evidence.scores()), false);
                for (var zone : map.rooms().zones(room)) {
                    context.getSource().sendSuccess(() -> Component.literal("  "
                            + zone.description().text() + " @ " + zone.centre().toShortString()
                            + " floor=" + zone.floor().size() + " (within this room)"), false);
                }
            }
            context.getSource().sendSuccess(() -> Component.literal("Place archive: "
                    + map.cells().size() + " activity cells, "
                    + map.landmarks().size() + " landmark records; "
                    + state.placeTraces().activeCount() + " active world traces."), false);
            // Cells are fetched here but printed after the sites.
            var cells = map.nearbyCells(player.level().dimension(), player.blockPosition(), 16);
            for (var site : map.rooms().sitesNear(player.level().dimension(), player.blockPosition(), 16).stream()
                    .sorted(Comparator.comparingDouble(site -> site.pos().distSqr(player.blockPosition())))
                    .limit(6).toList())
                context.getSource().sendSuccess(() -> Component.literal("Completed actions @ "
                        + site.pos().toShortString() + " " + site.actions()
                        + " items=" + site.items().entrySet().stream().limit(5).toList()), false);
            // Same ordering for activity cells, keeping the eight nearest.
            cells.stream().sorted(Comparator.comparingDouble(cell -> cell.pos().distSqr(player.blockPosition())))
                    .limit(8).forEach(cell -> context.getSource().sendSuccess(() ->
                            Component.literal("Activity cell @ " + cell.pos().toShortString()
                                    + " samples=" + cell.samples() + " actions=" + cell.actions()
                                    + " day quarters=" + cell.times()), false));
            for (var landmark : map.nearby(player.level().dimension(), player.blockPosition(), 32, 12)) context.getSource().sendSuccess(() ->
                    Component.literal(landmark.kind() + " @ " + landmark.pos().toShortString()
                            + " observations=" + landmark.observations()
                            + " revision=" + landmark.revision()), false);
            // Returns 1 so Brigadier counts the command as one success.
            return 1;
        });
    }

    /**
     * Sets the labels flag for the calling player and confirms the new state to that player only.
     */
    private static int labels(CommandSourceStack source, boolean enabled) throws CommandSyntaxException {
        PlaceLabelsService.setEnabled(source.getPlayerOrException(), enabled);
        source.sendSuccess(() -> Component.literal("Place labels "
                + (enabled ? "on — nearby inferred rooms and confidence; visible only to you." : "off.")), false);
        return 1;
    }
}
