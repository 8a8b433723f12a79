/*
 * Sends each announced director action as a private system message to the gamemasters who opted
 * in. The notify command adds or removes the caller's UUID in a shared set, and announce walks
 * that set on every call. Entries leave the set on disconnect and on server stop. Announce also
 * drops subscribers who are offline or no longer hold gamemaster permission, so membership is
 * checked again at send time rather than only when the player subscribes.
 */
package com.quararen.removed.debug;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.server.players.PlayerList;

/**
 * Private director action feed: each announced action is sent as a quiet system message to the
 * gamemasters who opted in with the {@code notify} command. Observability is private, never broadcast.
 */
public final class DirectorNotifications {
    private static final Set<UUID> SUBSCRIBERS = new HashSet<>();

    private DirectorNotifications() {
    }

    public static void register() {
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> SUBSCRIBERS.clear());
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) ->
                SUBSCRIBERS.remove(handler.getPlayer().getUUID()));
    }

    public static LiteralArgumentBuilder<CommandSourceStack> command() {
        // A bare "notify" flips the caller's current membership; "on" and "off" set it explicitly
        // and are idempotent.
        return Commands.literal("notify")
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .executes(ctx -> set(ctx.getSource(), !SUBSCRIBERS.contains(ctx.getSource().getPlayerOrException().getUUID())))
                .then(Commands.literal("on").executes(ctx -> set(ctx.getSource(), true)))
                .then(Commands.literal("off").executes(ctx -> set(ctx.getSource(), false)));
    }

    /**
     * getPlayerOrException throws CommandSyntaxException for a non-player source, so the console
     * cannot subscribe.
     */
    private static int set(CommandSourceStack source, boolean enabled) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        if (enabled) {
            SUBSCRIBERS.add(player.getUUID());
        } else {
            SUBSCRIBERS.remove(player.getUUID());
        }
        // The false argument keeps the confirmation from being echoed to other operators.
        source.sendSuccess(() -> Component.literal(
                "Director notifications " + (enabled ? "on (private to you)." : "off.")), false);
        return 1;
    }

    public static void announce(ServerPlayer target, String id, String action) {
        // Skips the server and player-list lookups entirely when nobody is listening.
        if (SUBSCRIBERS.isEmpty()) {
            return;
        }
        MinecraftServer server = target.level().getServer();
        PlayerList players = server.getPlayerList();
        // An explicit Iterator lets it.remove prune stale subscribers mid-loop without a
        // ConcurrentModificationException.
        Iterator<UUID> it = SUBSCRIBERS.iterator();
        while (it.hasNext()) {
            ServerPlayer subscriber = players.getPlayer(it.next());
            if (subscriber == null || !subscriber.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER)) {
                it.remove();
                continue;
            }
            // For example, an action "stalk" with id "s1" aimed at a player named Alex reads
            // "[Director] stalk s1 → Alex".
            subscriber.sendSystemMessage(Component.literal(
                    "[Director] " + action + " " + id + " → " + target.getName().getString()));
        }
    }
}
