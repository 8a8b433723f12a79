/*
 * Registers the operator-only /herobrine command tree with Brigadier and implements the handlers
 * that inspect or change the mod's director, memory and multiplayer state. A typical handler takes
 * the CommandSourceStack and picks a target player, either from an explicit argument or the
 * executing player. It then reads or writes that player's PlayerMemory inside HerobrineWorldState
 * and reports back through sendSuccess or sendFailure, returning 1 when it acted and 0 when it
 * refused. Sightings and test manifestations go through SightingOrchestrator, and forced beats go
 * through EventSelector after an id lookup in EventCatalogue or BundleCatalogue. Several subtrees
 * come from other classes' builders or handlers, so this file mainly wires the tree together. The
 * manifestations shared and farapart subcommands write static flags in MultiplayerDefaults that
 * other readers of those fields see afterwards.
 */
package com.quararen.removed.command;

import com.quararen.removed.QuaraRenRemoved;
import com.quararen.removed.config.SightingConfig;
import com.quararen.removed.debug.DirectorNotifications;
import com.quararen.removed.debug.HerobrineDebugCommands;
import com.quararen.removed.director.BundleCatalogue;
import com.quararen.removed.director.CooldownTracker;
import com.quararen.removed.director.DirectorContext;
import com.quararen.removed.director.DirectorDefaults;
import com.quararen.removed.director.EventCatalogue;
import com.quararen.removed.director.EventSelector;
import com.quararen.removed.director.TensionModel;
import com.quararen.removed.event.BeatBundle;
import com.quararen.removed.event.BeatFamily;
import com.quararen.removed.event.HerobrineEvent;
import com.quararen.removed.filming.FilmSession;
import com.quararen.removed.memory.ActivityHeatmap;
import com.quararen.removed.memory.ActivityRegion;
import com.quararen.removed.memory.ActivityRegionDetector;
import com.quararen.removed.memory.EventRecord;
import com.quararen.removed.memory.GroupActivityRegion;
import com.quararen.removed.memory.HerobrineWorldState;
import com.quararen.removed.memory.MemoryDefaults;
import com.quararen.removed.memory.PlayerMemory;
import com.quararen.removed.memory.TensionState;
import com.quararen.removed.memory.place.PlaceCommands;
import com.quararen.removed.multiplayer.GlobalActivityRegions;
import com.quararen.removed.multiplayer.IsolationTracker;
import com.quararen.removed.multiplayer.ManifestationRegistry;
import com.quararen.removed.multiplayer.ManifestationSlot;
import com.quararen.removed.multiplayer.MultiplayerDefaults;
import com.quararen.removed.multiplayer.SightingOrchestrator;
import com.quararen.removed.network.payload.RemoveManifestationPayload;
import com.quararen.removed.test.TestCommands;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;

/**
 * Static holder for the command tree and its handlers; nothing here keeps per-instance state, and
 * the private constructor keeps it that way.
 */
public final class HerobrineCommands {
    /** Distance in front of the requesting player for the test manifestation. */
    public static final double TEST_DISTANCE = 10.0;

    /**
     * Fixed id that /herobrine manifest passes to requestDevManifestation, so every invocation
     * asks for the same id rather than a fresh one.
     */
    private static final int DEV_MANIFESTATION_ID = 1;
    /**
     * How many heatmap entries /herobrine heatmap asks topEntries for when listing the busiest
     * chunks.
     */
    private static final int HEATMAP_DEBUG_TOP = 12;

    /**
     * Private so the class cannot be instantiated; every member is static.
     */
    private HerobrineCommands() {
    }

    /**
     * Builds the whole tree in one call. Brigadier prefers a literal child over an argument
     * sibling when the input text matches the literal, so "test list" and "test suite" reach their
     * own handlers and are never parsed as the "id" argument. REGION_KIND_SUGGESTIONS is declared
     * further down, but it is only read inside the suggestion lambdas when a client asks for
     * completions. By then static initialisation has finished.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The permission check sits on the root literal, so every subcommand, including the
        // branches supplied by other classes, needs gamemaster level before it is even visible or
        // executable.
        dispatcher.register(Commands.literal("herobrine")
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.literal("manifest")
                        .executes(HerobrineCommands::manifest))
                .then(PlaceCommands.command())
                .then(DirectorNotifications.command())
                .then(FilmSession.command())
                .then(Commands.literal("remove")
                        .executes(HerobrineCommands::remove))
                // Per-family beat forcing. Each shows its valid ids on empty
                // invocation; the suggestion provider keeps tab-complete in sync.
                .then(familyGroup("sighting", BeatFamily.SIGHTING)
                        .then(Commands.literal("spawn")
                                .executes(ctx -> sighting(ctx, null))
                                .then(Commands.argument("player", EntityArgument.player())
                                        .executes(ctx -> sighting(ctx, EntityArgument.getPlayer(ctx, "player"))))))
                .then(familyGroup("phenomenon", BeatFamily.PHENOMENON))
                .then(familyGroup("ambient", BeatFamily.AMBIENT))
                .then(familyGroup("evidence", BeatFamily.EVIDENCE))
                .then(Commands.literal("candidates")
                        .executes(HerobrineDebugCommands::toggleCandidates)
                        .then(Commands.literal("viable").executes(HerobrineDebugCommands::candidatesViable))
                        .then(Commands.literal("all").executes(HerobrineDebugCommands::candidatesAll))
                        .then(Commands.literal("refresh").executes(HerobrineDebugCommands::candidatesRefresh))
                        .then(Commands.literal("off").executes(HerobrineDebugCommands::candidatesOff)))
                .then(Commands.literal("beacon")
                        .executes(HerobrineDebugCommands::toggleBeacon)
                        .then(Commands.literal("off").executes(HerobrineDebugCommands::beaconOff)))
                .then(Commands.literal("status")
                        .executes(HerobrineCommands::status))
                .then(Commands.literal("tension")
                        .executes(HerobrineCommands::tension)
                        .then(Commands.literal("set")
                                .then(Commands.argument("value", DoubleArgumentType.doubleArg(0.0, 1.0))
                                        .executes(HerobrineCommands::tensionSet))))
                .then(Commands.literal("event")
                        .then(Commands.argument("eventId", StringArgumentType.string())
                                .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(
                                        EventCatalogue.all().stream().map(e -> e.id()), builder))
                                .executes(ctx -> forceEvent(ctx, null))
                                .then(Commands.argument("player", EntityArgument.player())
                                        .executes(ctx -> forceEvent(ctx, EntityArgument.getPlayer(ctx, "player"))))))
                .then(Commands.literal("manifestations")
                        .executes(HerobrineCommands::manifestations)
                        .then(Commands.literal("release").executes(HerobrineCommands::manifestationsRelease))
                        .then(Commands.literal("shared")
                                .then(Commands.argument("enabled", BoolArgumentType.bool())
                                        .executes(HerobrineCommands::manifestationsShared)))
                        .then(Commands.literal("farapart")
                                .then(Commands.argument("enabled", BoolArgumentType.bool())
                                        .executes(HerobrineCommands::manifestationsFarApart))))
                .then(Commands.literal("heatmap")
                        .executes(HerobrineCommands::heatmap)
                        .then(Commands.literal("overlay")
                                .executes(HerobrineDebugCommands::toggleHeatmapOverlay)
                                .then(Commands.literal("all").executes(HerobrineDebugCommands::heatmapOverlayAll))
                                .then(Commands.literal("off").executes(HerobrineDebugCommands::heatmapOverlayOff))))
                .then(Commands.literal("memory")
                        .executes(HerobrineCommands::memory))
                .then(Commands.literal("isolation")
                        .executes(HerobrineCommands::isolation))
                .then(Commands.literal("regions")
                        .executes(HerobrineCommands::regions)
                        .then(Commands.literal("set")
                                .then(Commands.argument("type", StringArgumentType.word())
                                        .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(REGION_KIND_SUGGESTIONS, builder))
                                        .executes(HerobrineCommands::regionsSet)))
                        .then(Commands.literal("clear")
                                .executes(HerobrineCommands::regionsClearAll)
                                .then(Commands.argument("type", StringArgumentType.word())
                                        .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(REGION_KIND_SUGGESTIONS, builder))
                                        .executes(HerobrineCommands::regionsClearKind))))
                .then(Commands.literal("test")
                        .executes(TestCommands::runAll)
                        .then(Commands.literal("list")
                                .executes(TestCommands::list))
                        .then(Commands.literal("suite")
                                .then(Commands.argument("name", StringArgumentType.word())
                                        .suggests(TestCommands::suggestSuites)
                                        .executes(TestCommands::runSuite)))
                        .then(Commands.argument("id", StringArgumentType.word())
                                .suggests(TestCommands::suggestIds)
                                .executes(TestCommands::runOne))));
    }

    /** {@code herobrine sighting spawn [player]} — orchestrated sighting. */
    private static int sighting(CommandContext<CommandSourceStack> context,
                                ServerPlayer explicitTarget) throws CommandSyntaxException {
        // The target is either the explicit player argument or, when that is absent, the executing
        // player. A console or command block with no argument ends up with null and is refused
        // below.
        CommandSourceStack source = context.getSource();
        ServerPlayer target = explicitTarget;
        if (target == null) {
            target = source.getPlayer();
        }
        if (target == null) {
            source.sendFailure(Component.literal("Specify a player: /herobrine sighting <player>"));
            return 0;
        }
        // The orchestrator decides whether the sighting may start and returns a Launch holding a
        // started flag and a detail string. This method only relays that verdict and does not
        // check capacity itself.
        SightingOrchestrator.Launch launch =
                SightingOrchestrator.requestSighting(target, ManifestationSlot.Source.COMMAND_SIGHTING);
        // On refusal the orchestrator's detail text is shown unchanged, and the hint points the
        // operator to the manifestations subcommand to see or free slots.
        if (!launch.started()) {
            source.sendFailure(Component.literal("Sighting refused: " + launch.detail()
                    + " — use /herobrine manifestations to inspect or release it"));
            return 0;
        }
        // target is reassigned above, so it is not effectively final. The lambda passed to
        // sendSuccess needs this final copy.
        ServerPlayer finalTarget = target;
        // sendSuccess takes a supplier, so the message is built only if it is delivered. The false
        // argument keeps it from being broadcast to other operators.
        source.sendSuccess(() -> Component.literal(String.format(
                "Sighting request sent to %s (%s)",
                finalTarget.getScoreboardName(), launch.detail())), false);
        QuaraRenRemoved.LOGGER.debug("Sighting request sent to {} (op={}, {})",
                target.getScoreboardName(), source.getTextName(), launch.detail());
        return 1;
    }

    /**
     * Places a test manifestation ten blocks ahead of the executing player along the horizontal
     * facing, ignoring pitch and keeping the player's own Y. Minecraft's forward vector for yaw θ
     * is (-sin θ, cos θ). At yaw 0 this gives dx = 0 and dz = 10, so the spot is ten blocks toward
     * +Z. At yaw 90 it gives dx = -10 and dz ≈ 0.
     */
    private static int manifest(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        ServerPlayer player = source.getPlayer();
        if (player == null) {
            source.sendFailure(Component.literal("This command requires a player"));
            return 0;
        }

        // Entity yaw is stored in degrees, while Mth.sin and Mth.cos take radians, hence the
        // conversion.
        float yawRad = player.getYRot() * Mth.DEG_TO_RAD;
        double dx = -Mth.sin(yawRad) * TEST_DISTANCE;
        double dz = Mth.cos(yawRad) * TEST_DISTANCE;
        double x = player.getX() + dx;
        double y = player.getY();
        double z = player.getZ() + dz;

        // Face him toward the player.
        float faceYaw = (float) (Mth.atan2(x - player.getX(), player.getZ() - z)
                * Mth.RAD_TO_DEG);

        // The position and facing are computed here, but whether a slot is free is up to
        // requestDevManifestation. A refusal is reported with a hint that /herobrine remove frees
        // the slot.
        SightingOrchestrator.Launch launch = SightingOrchestrator.requestDevManifestation(
                player, DEV_MANIFESTATION_ID, x, y, z, faceYaw);
        if (!launch.started()) {
            source.sendFailure(Component.literal("Manifestation refused: " + launch.detail()
                    + " — /herobrine remove frees the slot"));
            return 0;
        }
        // Echoes the chosen coordinates to one decimal place together with the distance constant,
        // so the operator can check where the figure was placed.
        source.sendSuccess(() -> Component.literal(String.format(
                "Spawned test manifestation id=%d at %.1f %.1f %.1f (%.0f blocks ahead, %s)",
                DEV_MANIFESTATION_ID, x, y, z, TEST_DISTANCE, launch.detail())), false);
        QuaraRenRemoved.LOGGER.info("Dev manifestation for {} at {}, {}, {} yaw={}",
                player.getScoreboardName(), x, y, z, faceYaw);
        return 1;
    }

    /**
     * Clears manifestations in two steps. It sends the removal payload to the executing player's
     * client only, then releases every registry slot on the server. The release happens whether or
     * not any client had something rendered.
     */
    private static int remove(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        ServerPlayer player = source.getPlayer();
        if (player == null) {
            source.sendFailure(Component.literal("This command requires a player"));
            return 0;
        }
        // RemoveManifestationPayload.all() goes only to this player. Other connected clients are
        // not sent anything by this line.
        ServerPlayNetworking.send(player, RemoveManifestationPayload.all());
        // Also free every active slot.
        int released = SightingOrchestrator.clearAll(source.getServer(), "operator remove");
        source.sendSuccess(() -> Component.literal(
                "Removed all Herobrine manifestations (slots released: " + released + ")"), false);
        return 1;
    }

    // --- Multiplayer manifestation registry debug ----------------------------

    private static int manifestations(CommandContext<CommandSourceStack> context) {
        // Prints a capacity header followed by one line per active slot and one line per viewer of
        // that slot. It works from any source, including the console, because it never needs an
        // executing player.
        CommandSourceStack source = context.getSource();
        List<ManifestationSlot> slots = ManifestationRegistry.slots();
        // Slot ages are measured against overworld game time, whichever dimension the operator or
        // the viewers are in.
        long gameTime = source.getServer().overworld().getGameTime();
        // The displayed maximum follows allowFarApartConcurrent: the far-apart cap when the flag
        // is on, otherwise the normal cap. Flipping the flag with farapart changes this header
        // straight away.
        source.sendSuccess(() -> Component.literal(String.format(
                "[Herobrine] manifestations active=%d/%d shared=%s farApartConcurrent=%s",
                slots.size(),
                MultiplayerDefaults.allowFarApartConcurrent
                        ? MultiplayerDefaults.MAX_CONCURRENT_MANIFESTATIONS_FAR_APART
                        : MultiplayerDefaults.MAX_CONCURRENT_MANIFESTATIONS,
                MultiplayerDefaults.sharedSightingsEnabled,
                MultiplayerDefaults.allowFarApartConcurrent)), false);
        if (slots.isEmpty()) {
            source.sendSuccess(() -> Component.literal("  (none — the world is free for a new sighting)"), false);
            return 1;
        }
        for (ManifestationSlot slot : slots) {
            // Age in ticks since the slot started. For example, a slot started at tick 1000 and
            // listed at tick 1600 shows age=600t next to its timeout.
            long age = gameTime - slot.startTick();
            source.sendSuccess(() -> Component.literal(String.format(
                    "  %s age=%dt timeout=%dt", slot, age, slot.timeoutTicks())), false);
            for (UUID viewer : slot.viewers()) {
                // getPlayer returns null for a viewer who is not online, and in that case the raw
                // UUID string is printed in place of a name.
                ServerPlayer player = source.getServer().getPlayerList().getPlayer(viewer);
                String name = player != null ? player.getScoreboardName() : viewer.toString();
                // Each viewer is labelled primary if it matches the slot's primaryViewer and
                // shared otherwise, and live or ended according to isLiveViewer.
                String role = viewer.equals(slot.primaryViewer()) ? "primary" : "shared";
                String state = slot.isLiveViewer(viewer) ? "live" : "ended";
                source.sendSuccess(() -> Component.literal(
                        "    viewer " + name + " (" + role + ", " + state + ")"), false);
            }
        }
        return 1;
    }

    /**
     * Releases every slot, like remove does, but sends no payload to any client and needs no
     * executing player, so it also works from the console.
     */
    private static int manifestationsRelease(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        int released = SightingOrchestrator.clearAll(source.getServer(), "operator release");
        source.sendSuccess(() -> Component.literal(
                "[Herobrine] released manifestation slots: " + released), false);
        return 1;
    }

    /**
     * Writes the static MultiplayerDefaults field directly, so any later reader of
     * sharedSightingsEnabled sees the new value. The isolation report, for example, switches its
     * observer limit on it.
     */
    private static int manifestationsShared(CommandContext<CommandSourceStack> context) {
        boolean value = BoolArgumentType.getBool(context, "enabled");
        MultiplayerDefaults.sharedSightingsEnabled = value;
        context.getSource().sendSuccess(() -> Component.literal(
                "[Herobrine] shared sightings: " + (value ? "ON" : "OFF (solo only)")), false);
        return 1;
    }

    /**
     * Sets the far-apart flag and echoes the cap that now applies, plus the minimum separation
     * constant, so the operator sees the effect without running manifestations.
     */
    private static int manifestationsFarApart(CommandContext<CommandSourceStack> context) {
        boolean value = BoolArgumentType.getBool(context, "enabled");
        MultiplayerDefaults.allowFarApartConcurrent = value;
        context.getSource().sendSuccess(() -> Component.literal(String.format(
                "[Herobrine] far-apart concurrent manifestations: %s (max %d, min separation %.0f blocks)",
                value ? "ON" : "OFF",
                value ? MultiplayerDefaults.MAX_CONCURRENT_MANIFESTATIONS_FAR_APART : MultiplayerDefaults.MAX_CONCURRENT_MANIFESTATIONS,
                MultiplayerDefaults.FAR_APART_MIN_SEPARATION_BLOCKS)), false);
        return 1;
    }

    // --- Standing-world debug ------------------------------------------------

    private static int status(CommandContext<CommandSourceStack> context) {
        // Three summary lines (counts, last-event ticks and cooldowns), then up to five recent
        // world events. The figures come from the executing player's memory.
        CommandSourceStack source = context.getSource();
        // requirePlayer has already sent the failure message for a non-player source, so the
        // handler only returns 0 here.
        ServerPlayer player = requirePlayer(source);
        if (player == null) {
            return 0;
        }
        HerobrineWorldState state = HerobrineWorldState.get(source.getServer());
        PlayerMemory memory = state.getOrCreate(player.getUUID());
        // Game time is taken from the player's own level. The same value feeds the cooldown
        // calculations below, so the remaining ticks match the tick printed as gameTime.
        long gameTime = player.level().getGameTime();

        source.sendSuccess(() -> Component.literal(String.format(
                "[Herobrine] schema=%d players=%d events=%d/%d | %s tension=%.2f heatmap=%d regions=%d offered=%d observed=%d missed=%d",
                state.schemaVersion(),
                state.playersView().size(),
                state.eventHistory().size(),
                MemoryDefaults.EVENT_HISTORY_MAX,
                player.getScoreboardName(),
                memory.tension(),
                memory.activity().size(),
                memory.regions().size(),
                memory.sightingsOffered(),
                memory.sightingsObserved(),
                memory.sightingsMissed())), false);

        // formatTick renders any negative tick as "never", so a family that has never fired shows
        // a word rather than a number.
        source.sendSuccess(() -> Component.literal(String.format(
                "  lastAny=%s lastSighting=%s lastStructure=%s lastAmbient=%s gameTime=%d",
                formatTick(memory.lastAnyEventTick()),
                formatTick(memory.lastSightingTick()),
                formatTick(memory.lastStructureTick()),
                formatTick(memory.lastAmbientTick()),
                gameTime)), false);

        // Remaining cooldown is asked for only the sighting, ambient and evidence families.
        // formatCooldown then shows "ready" when the value is zero or negative.
        long cdSighting = CooldownTracker.remainingTicks(memory, BeatFamily.SIGHTING, gameTime);
        long cdAmbient = CooldownTracker.remainingTicks(memory, BeatFamily.AMBIENT, gameTime);
        long cdEvidence = CooldownTracker.remainingTicks(memory, BeatFamily.EVIDENCE, gameTime);
        source.sendSuccess(() -> Component.literal(String.format(
                "  cooldown remaining: sighting=%s ambient=%s evidence=%s eligibility=%.2f",
                formatCooldown(cdSighting), formatCooldown(cdAmbient), formatCooldown(cdEvidence),
                TensionModel.eligibilityMultiplier(memory.tension()))), false);

        // Shows only the tail of the history list. With 3 records, from = max(0, -2) = 0 and all
        // three print. With 12 records, from = 7 and indices 7 to 11 print.
        List<EventRecord> recent = state.eventHistory().recent();
        int from = Math.max(0, recent.size() - 5);
        for (int i = from; i < recent.size(); i++) {
            EventRecord record = recent.get(i);
            source.sendSuccess(() -> Component.literal(String.format(
                    "  event %s/%s t=%d dim=%s @ %s",
                    record.category(), record.eventId(), record.gameTime(),
                    record.dimension(), record.approximatePosition().toShortString())), false);
        }
        return 1;
    }

    /**
     * Lists the executing player's busiest activity chunks. Each line gives both the stored raw
     * score and the score adjusted to the current game time, so the two can be compared.
     */
    private static int heatmap(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        ServerPlayer player = requirePlayer(source);
        if (player == null) {
            return 0;
        }
        HerobrineWorldState state = HerobrineWorldState.get(source.getServer());
        PlayerMemory memory = state.getOrCreate(player.getUUID());
        long gameTime = player.level().getGameTime();
        ActivityHeatmap heatmap = memory.activity();

        source.sendSuccess(() -> Component.literal(String.format(
                "[Herobrine] heatmap for %s: %d entries (cap %d/dim)",
                player.getScoreboardName(),
                heatmap.size(),
                MemoryDefaults.HEATMAP_MAX_CHUNKS_PER_DIMENSION)), false);

        // topEntries is given the current game time along with the count limit. An empty result
        // gets a hint line in place of the list.
        List<ActivityHeatmap.Entry> top = heatmap.topEntries(HEATMAP_DEBUG_TOP, gameTime);
        if (top.isEmpty()) {
            source.sendSuccess(() -> Component.literal("  (empty — walk around for a few seconds)"), false);
            return 1;
        }
        for (ActivityHeatmap.Entry entry : top) {
            // effectiveScore is worked out here for each printed entry at the same gameTime passed
            // to topEntries, so the printed eff value uses the same clock as the ranking call.
            double effective = ActivityHeatmap.effectiveScore(entry, gameTime);
            source.sendSuccess(() -> Component.literal(String.format(
                    "  %s [%d,%d] raw=%.2f eff=%.2f touched=%d",
                    entry.dimension().identifier(),
                    entry.pos().x(),
                    entry.pos().z(),
                    entry.rawScore(),
                    effective,
                    entry.lastTouchedGameTime())), false);
        }
        return 1;
    }

    /**
     * Three-line tension readout: current tension and cooldowns, then target, band and cycle
     * position, then the stimulus credits and the spike and calm markers.
     */
    private static int tension(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        ServerPlayer player = requirePlayer(source);
        if (player == null) {
            return 0;
        }
        HerobrineWorldState state = HerobrineWorldState.get(source.getServer());
        PlayerMemory memory = state.getOrCreate(player.getUUID());
        long gameTime = player.level().getGameTime();
        double tension = memory.tension();
        // The single-argument eligibilityMultiplier works from the tension value alone. The
        // per-family overloads further down take the whole memory and a family instead.
        double eligibility = TensionModel.eligibilityMultiplier(tension);

        long cdSighting = CooldownTracker.remainingTicks(memory, BeatFamily.SIGHTING, gameTime);
        long cdAmbient = CooldownTracker.remainingTicks(memory, BeatFamily.AMBIENT, gameTime);
        long cdEvidence = CooldownTracker.remainingTicks(memory, BeatFamily.EVIDENCE, gameTime);

        source.sendSuccess(() -> Component.literal(String.format(
                "[Herobrine] %s tension=%.3f eligibility=%.2f | cooldown sighting=%s ambient=%s evidence=%s",
                player.getScoreboardName(), tension, eligibility,
                formatCooldown(cdSighting), formatCooldown(cdAmbient), formatCooldown(cdEvidence))), false);

        // tensionState carries the play-time and stimulus counters that the second and third lines
        // read.
        TensionState tensionState = memory.tensionState();
        double target = TensionModel.targetTension(memory, gameTime);
        // The band label is checked in order: PANIC when the panic band is latched, otherwise
        // "calm" when tension is at or below TENSION_CALM_BAND_MAX, otherwise "rising". A latched
        // panic therefore overrides a low tension value.
        source.sendSuccess(() -> Component.literal(String.format(
                "  target=%.3f band=%s playTime=%s cyclePos=%.0f%% | elig sighting=%.4f ambient=%.3f",
                target,
                TensionModel.isPanicBandLatched(memory) ? "PANIC" : (tension <= DirectorDefaults.TENSION_CALM_BAND_MAX ? "calm" : "rising"),
                formatPlayTime(tensionState.playTicks()),
                100.0 * cyclePosition(tensionState),
                TensionModel.eligibilityMultiplier(memory, BeatFamily.SIGHTING),
                TensionModel.eligibilityMultiplier(memory, BeatFamily.AMBIENT))), false);
        // The calm field shows the ticks left until calmUntilTick only while that tick is still in
        // the future, and "-" once it has passed.
        source.sendSuccess(() -> Component.literal(String.format(
                "  stimulus: exploration=%.2f progress=%.2f advancements=%d | spike=%s calm=%s",
                tensionState.explorationCredit(),
                tensionState.progressCredit(),
                tensionState.advancementsCounted(),
                TensionModel.isSpikeActive(memory) ? "ACTIVE" : "-",
                tensionState.calmUntilTick() > gameTime ? formatCooldown(tensionState.calmUntilTick() - gameTime) : "-")), false);
        return 1;
    }

    /** Position of this player within the tension cycle, in [0,1). */
    private static double cyclePosition(TensionState state) {
        // Maps play time, shifted by the stored phase offset, onto the cycle period. For example,
        // with a period of 24000, playTicks of 30000 and an offset of 6000, the phase is 36000,
        // floorMod gives 12000, and the result 0.5 prints as 50%.
        long period = DirectorDefaults.TENSION_CYCLE_PERIOD_TICKS;
        // Math.floorMod throws ArithmeticException on a zero divisor, so a non-positive period
        // short-circuits to 0.0.
        if (period <= 0) return 0.0;
        // A negative offset is treated as zero, and floorMod keeps the result in [0, period) even
        // if the sum were negative.
        long phase = state.playTicks() + Math.max(0L, state.cyclePhaseOffsetTicks());
        return (double) Math.floorMod(phase, period) / (double) period;
    }

    /**
     * At 20 ticks per second, 1200 ticks make a minute. For example, 90000 ticks is 75 minutes,
     * which formats as "1h15m". Leftover ticks under a minute are dropped.
     */
    private static String formatPlayTime(long playTicks) {
        long minutes = playTicks / 1200L;
        return String.format("%dh%02dm", minutes / 60, minutes % 60);
    }

    /**
     * Overwrites the executing player's tension directly. Brigadier already limits the argument to
     * 0.0 to 1.0, and TensionModel.clamp is applied again before the value is stored.
     */
    private static int tensionSet(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        ServerPlayer player = requirePlayer(source);
        if (player == null) {
            return 0;
        }
        double value = TensionModel.clamp(DoubleArgumentType.getDouble(context, "value"));
        HerobrineWorldState state = HerobrineWorldState.get(source.getServer());
        PlayerMemory memory = state.getOrCreate(player.getUUID());
        memory.setTension(value);
        source.sendSuccess(() -> Component.literal(String.format(
                "[Herobrine] set %s tension=%.3f", player.getScoreboardName(), value)), false);
        return 1;
    }

    // --- Beat forcing --------------------------------------------------------

    private static int forceEvent(CommandContext<CommandSourceStack> context, ServerPlayer explicitTarget)
            throws CommandSyntaxException {
        // Same target rule as sighting: an explicit player argument wins. Otherwise requirePlayer
        // is used, which reports its own failure when the source is not a player.
        CommandSourceStack source = context.getSource();
        ServerPlayer target = explicitTarget;
        if (target == null) {
            target = requirePlayer(source);
            if (target == null) {
                return 0;
            }
        }
        // The id argument uses StringArgumentType.string(), so ids can be typed quoted.
        // Suggestions come from every id in EventCatalogue, whatever its family.
        String eventId = StringArgumentType.getString(context, "eventId");
        // The catalogue lookup runs first so an unknown id gets its own message before
        // EventSelector is involved.
        Optional<HerobrineEvent> found = EventCatalogue.findById(eventId);
        if (found.isEmpty()) {
            source.sendFailure(Component.literal("Unknown event id: " + eventId));
            return 0;
        }

        HerobrineWorldState state = HerobrineWorldState.get(source.getServer());
        // EventSelector.force returns a ForceResult holding a success flag and a list of reason
        // strings. The same reasons list serves as refusal causes or as success notes.
        EventSelector.ForceResult result = EventSelector.force(state, target, eventId, true);
        if (!result.success()) {
            source.sendFailure(Component.literal(String.format(
                    "Event '%s' did not run for %s", eventId, target.getScoreboardName())));
            // An empty reasons list on failure still produces a line, so the operator always sees
            // at least one explanation under the headline.
            if (result.reasons().isEmpty()) {
                source.sendFailure(Component.literal("  (event gave no reason)"));
            } else {
                for (String reason : result.reasons()) {
                    source.sendFailure(Component.literal("  " + reason));
                }
            }
            return 0;
        }

        ServerPlayer finalTarget = target;
        source.sendSuccess(() -> Component.literal(String.format(
                "[Herobrine] forced event '%s' for %s", eventId, finalTarget.getScoreboardName())), false);
        // On success any reasons are relayed as informational notes after the headline.
        for (String note : result.reasons()) {
            source.sendSuccess(() -> Component.literal("  " + note), false);
        }
        QuaraRenRemoved.LOGGER.info("Forced event {} for {} (op={})",
                eventId, target.getScoreboardName(), source.getTextName());
        return 1;
    }

    /**
     * Canonical region type names used for tab completion and for the error message on a bad type.
     * parseRegionKind also accepts shorter aliases that are not listed here.
     */
    private static final List<String> REGION_KIND_SUGGESTIONS = List.of(
            "home", "mine", "farm", "secondary_base",
            "current_exploration_area", "unknown_high_activity_region");

    // --- Per-family beat command groups --------------------------------------

    /** Builds {@code herobrine <literal>} with list + force for one family. */
    private static LiteralArgumentBuilder<CommandSourceStack> familyGroup(
            String literal, BeatFamily family) {
        // Shape produced: the bare literal lists the family's ids, "<literal> <id>" forces the
        // beat for the executor, and "<literal> <id> <player>" forces it for another player.
        // Suggestions call idsForFamily each time, so they follow the current catalogue contents.
        return Commands.literal(literal)
                .executes(ctx -> listFamily(ctx.getSource(), family))
                .then(Commands.argument("id", StringArgumentType.string())
                        .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(idsForFamily(family), builder))
                        .executes(ctx -> forceFamily(ctx, family, null))
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(ctx -> forceFamily(ctx, family, EntityArgument.getPlayer(ctx, "player")))));
    }

    /**
     * Collects matching event ids first, then ids of bundles whose recordFamily matches, in each
     * catalogue's own order. Duplicates are not removed, and a family with no entries yields an
     * empty list.
     */
    private static List<String> idsForFamily(BeatFamily family) {
        List<String> ids = new ArrayList<>();
        for (HerobrineEvent event : EventCatalogue.all()) {
            if (event.family() == family) {
                ids.add(event.id());
            }
        }
        for (BeatBundle bundle : BundleCatalogue.all()) {
            if (bundle.recordFamily() == family) {
                ids.add(bundle.id());
            }
        }
        return ids;
    }

    /**
     * The label is the family name lowercased. It is reused in the hint "/herobrine <label> <id>",
     * which matches the literals register passes for the four families built with familyGroup.
     */
    private static int listFamily(CommandSourceStack source, BeatFamily family) {
        List<String> ids = idsForFamily(family);
        String label = family.name().toLowerCase();
        // No registered beats is still a success (1), with a message saying so rather than a
        // failure.
        if (ids.isEmpty()) {
            source.sendSuccess(() -> Component.literal("[Herobrine] no " + label + " beats registered"), false);
            return 1;
        }
        source.sendSuccess(() -> Component.literal(String.format(
                "[Herobrine] %s beats: %s  (force with /herobrine %s <id>)",
                label, String.join(", ", ids), label)), false);
        return 1;
    }

    private static int forceFamily(
            CommandContext<CommandSourceStack> context, BeatFamily family, ServerPlayer explicitTarget) {
        // Resolves the id against events before bundles, so an id found in both catalogues is
        // handled as an event and the bundle path is never reached.
        CommandSourceStack source = context.getSource();
        ServerPlayer target = explicitTarget != null ? explicitTarget : requirePlayer(source);
        if (target == null) {
            return 0;
        }
        String id = StringArgumentType.getString(context, "id");
        HerobrineWorldState state = HerobrineWorldState.get(source.getServer());

        Optional<HerobrineEvent> beat = EventCatalogue.findById(id);
        if (beat.isPresent()) {
            // An event from a different family is refused, and the message suggests the right
            // subcommand. For example, forcing an ambient id under sighting suggests "/herobrine
            // ambient <id>".
            if (beat.get().family() != family) {
                source.sendFailure(Component.literal(String.format(
                        "'%s' is a %s beat, not %s — try /herobrine %s %s",
                        id, beat.get().family().name().toLowerCase(), family.name().toLowerCase(),
                        beat.get().family().name().toLowerCase(), id)));
                return 0;
            }
            // Event forcing shares reportForce for its output and exit code; only the bundle path
            // below reports on its own.
            return reportForce(source, target, id, EventSelector.force(state, target, id, true));
        }

        Optional<BeatBundle> bundle = BundleCatalogue.findById(id);
        if (bundle.isPresent()) {
            // Bundles are matched on recordFamily, not on the families of the beats they contain,
            // so a bundle is forced under the family it records as.
            if (bundle.get().recordFamily() != family) {
                source.sendFailure(Component.literal(String.format(
                        "bundle '%s' records as %s, not %s",
                        id, bundle.get().recordFamily().name().toLowerCase(), family.name().toLowerCase())));
                return 0;
            }
            // forceBundle returns only a boolean, so a refusal cannot list reasons the way single
            // beats do.
            boolean started = EventSelector.forceBundle(state, target, bundle.get());
            if (!started) {
                source.sendFailure(Component.literal("Bundle '" + id + "' could not start (canRun refused)"));
                return 0;
            }
            ServerPlayer finalTarget = target;
            source.sendSuccess(() -> Component.literal(String.format(
                    "[Herobrine] started bundle '%s' for %s", id, finalTarget.getScoreboardName())), false);
            return 1;
        }

        // The id was in neither catalogue. The message names the family the operator used.
        source.sendFailure(Component.literal("Unknown " + family.name().toLowerCase() + " id: " + id));
        return 0;
    }

    /**
     * Shared reporter for forced beats. On failure it prints a headline plus every reason or a
     * placeholder and returns 0. On success it prints the reasons as notes, logs the operator's
     * text name and returns 1.
     */
    private static int reportForce(CommandSourceStack source, ServerPlayer target, String id,
                                   EventSelector.ForceResult result) {
        if (!result.success()) {
            source.sendFailure(Component.literal(String.format(
                    "Beat '%s' did not run for %s", id, target.getScoreboardName())));
            if (result.reasons().isEmpty()) {
                source.sendFailure(Component.literal("  (beat gave no reason)"));
            } else {
                for (String reason : result.reasons()) {
                    source.sendFailure(Component.literal("  " + reason));
                }
            }
            return 0;
        }
        source.sendSuccess(() -> Component.literal(String.format(
                "[Herobrine] forced beat '%s' for %s", id, target.getScoreboardName())), false);
        for (String note : result.reasons()) {
            source.sendSuccess(() -> Component.literal("  " + note), false);
        }
        QuaraRenRemoved.LOGGER.info("Forced beat {} for {} (op={})",
                id, target.getScoreboardName(), source.getTextName());
        return 1;
    }

    // --- Memory, isolation and regions ---------------------------------------

    private static int memory(CommandContext<CommandSourceStack> context) {
        // Prints the executing player's memory summary, then one line per stored region with its
        // kind, centre chunk, radius, score and dimension.
        CommandSourceStack source = context.getSource();
        ServerPlayer player = requirePlayer(source);
        if (player == null) {
            return 0;
        }
        HerobrineWorldState state = HerobrineWorldState.get(source.getServer());
        PlayerMemory memory = state.getOrCreate(player.getUUID());
        source.sendSuccess(() -> Component.literal(String.format(
                "[Herobrine] memory %s uuid=%s tension=%.3f",
                player.getScoreboardName(), player.getUUID(), memory.tension())), false);
        source.sendSuccess(() -> Component.literal(String.format(
                "  sightings offered=%d observed=%d missed=%d",
                memory.sightingsOffered(), memory.sightingsObserved(), memory.sightingsMissed())), false);
        source.sendSuccess(() -> Component.literal(String.format(
                "  activityChunks=%d regions=%d pinned=%s",
                memory.activity().size(), memory.regions().size(), memory.regionsPinned())), false);
        // With no regions, the hint names both ways to get one: pinning by command or waiting for
        // automatic classification from the heatmap.
        if (memory.regions().isEmpty()) {
            source.sendSuccess(() -> Component.literal("  (no regions yet — /herobrine regions set home, or wait for heatmap classification)"), false);
        } else {
            for (ActivityRegion region : memory.regions()) {
                source.sendSuccess(() -> Component.literal(String.format(
                        "  region %s @ [%d,%d] r=%d score=%.1f dim=%s",
                        region.kind(), region.center().x(), region.center().z(),
                        region.radiusChunks(), region.score(), region.dimension().identifier())), false);
            }
        }
        return 1;
    }

    /**
     * Recomputes the isolation inputs on the spot and prints them next to the director context's
     * own isolated and nearbyPlayers values, so any disagreement between the two shows up.
     */
    private static int isolation(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        ServerPlayer player = requirePlayer(source);
        if (player == null) {
            return 0;
        }
        HerobrineWorldState state = HerobrineWorldState.get(source.getServer());
        PlayerMemory memory = state.getOrCreate(player.getUUID());
        long gameTime = player.level().getGameTime();
        // DirectorContext.from is built for the same player, memory and tick, and only its
        // isolated and nearbyPlayers fields are printed below.
        DirectorContext director = DirectorContext.from(player, memory, gameTime);

        int nearby = IsolationTracker.countNearbyPlayers(player);
        boolean isolated = IsolationTracker.isIsolated(player);
        // countPotentialObservers needs a ServerLevel. If the player's level is not one, observers
        // falls back to 0.
        ServerLevel level = player.level() instanceof ServerLevel serverLevel ? serverLevel : null;
        int observers = level != null ? IsolationTracker.countPotentialObservers(level, player.position()) : 0;
        boolean shared = MultiplayerDefaults.sharedSightingsEnabled;
        // The observer limit depends on the sharedSightingsEnabled flag that manifestationsShared
        // toggles: one constant when shared sightings are on, another when they are off.
        int maxObservers = shared ? MultiplayerDefaults.MAX_OBSERVERS_FOR_SHARED_SIGHTING : MultiplayerDefaults.MAX_OBSERVERS_FOR_AMBIGUOUS_SIGHTING;
        // The comparison is strict. For example, with a limit of 1, two observers report
        // sightingSuppressed=true, while exactly one reports false. A missing ServerLevel counts
        // as suppressed no matter how many observers there are.
        boolean suppress = level == null || observers > maxObservers;
        // Both group checks look up global regions by the player's current dimension and chunk, so
        // they report on wherever the operator is standing.
        int groupNear = GlobalActivityRegions.groupPlayerCountNear(
                state, player.level().dimension(), player.chunkPosition());
        boolean congregation = GlobalActivityRegions.isGroupCongregationNear(
                state, player.level().dimension(), player.chunkPosition());

        source.sendSuccess(() -> Component.literal(String.format(
                "[Herobrine] isolation %s isolated=%s nearby=%d observers=%d sightingSuppressed=%s",
                player.getScoreboardName(), isolated, nearby, observers, suppress)), false);
        source.sendSuccess(() -> Component.literal(String.format(
                "  gate: mode=%s maxObservers=%d | ranges: isolation=%.0f observer=%.0f",
                shared ? "shared sightings" : "solo-only (M8 ambiguity)",
                maxObservers,
                MultiplayerDefaults.ISOLATION_RANGE_BLOCKS,
                MultiplayerDefaults.POTENTIAL_OBSERVER_RANGE_BLOCKS)), false);
        source.sendSuccess(() -> Component.literal(String.format(
                "  director.isolated=%s nearbyPlayers=%d", director.isolated(), director.nearbyPlayers())), false);
        source.sendSuccess(() -> Component.literal(String.format(
                "  groupNear contributors=%d congregation=%s (globalRegions=%d)",
                groupNear, congregation, state.globalRegions().size())), false);
        return 1;
    }

    /**
     * Lists the executing player's personal regions and every global group region, each section
     * with an empty-state hint.
     */
    private static int regions(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        ServerPlayer player = requirePlayer(source);
        if (player == null) {
            return 0;
        }
        HerobrineWorldState state = HerobrineWorldState.get(source.getServer());
        PlayerMemory memory = state.getOrCreate(player.getUUID());
        source.sendSuccess(() -> Component.literal(String.format(
                "[Herobrine] regions %s personal=%d global=%d pinned=%s",
                player.getScoreboardName(), memory.regions().size(),
                state.globalRegions().size(), memory.regionsPinned())), false);

        if (memory.regions().isEmpty()) {
            source.sendSuccess(() -> Component.literal("  personal: (none — /herobrine regions set home to pin one)"), false);
        } else {
            for (ActivityRegion region : memory.regions()) {
                source.sendSuccess(() -> Component.literal(String.format(
                        "  personal %s @ [%d,%d] r=%d score=%.1f",
                        region.kind(), region.center().x(), region.center().z(),
                        region.radiusChunks(), region.score())), false);
            }
        }

        // Global regions are read from the world state as a whole, so this section is the same for
        // every player who runs the command.
        if (state.globalRegions().isEmpty()) {
            source.sendSuccess(() -> Component.literal("  global: (none — need multiple player regions, then wait ~60s)"), false);
        } else {
            for (GroupActivityRegion region : state.globalRegions()) {
                source.sendSuccess(() -> Component.literal(String.format(
                        "  global %s @ [%d,%d] r=%d score=%.1f contributors=%d dim=%s",
                        region.kind(), region.center().x(), region.center().z(),
                        region.radiusChunks(), region.score(),
                        region.contributorCount(), region.dimension().identifier())), false);
            }
        }
        return 1;
    }

    /**
     * Pins an operator-chosen region of the given type centred on the executing player's current
     * chunk, then prints follow-up hints.
     */
    private static int regionsSet(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        ServerPlayer player = requirePlayer(source);
        if (player == null) {
            return 0;
        }
        // parseRegionKind returns null for anything it cannot map. That becomes a failure listing
        // the canonical names.
        ActivityRegion.RegionKind kind = parseRegionKind(StringArgumentType.getString(context, "type"));
        if (kind == null) {
            source.sendFailure(Component.literal("Unknown region type — try "
                    + String.join(", ", REGION_KIND_SUGGESTIONS)));
            return 0;
        }
        HerobrineWorldState state = HerobrineWorldState.get(source.getServer());
        PlayerMemory memory = state.getOrCreate(player.getUUID());
        long gameTime = player.level().getGameTime();
        // The region uses the operator defaults for radius and score rather than heatmap data, and
        // is stamped with the current game time.
        ActivityRegion region = new ActivityRegion(
                kind,
                player.level().dimension(),
                player.chunkPosition(),
                MemoryDefaults.OPERATOR_REGION_RADIUS_CHUNKS,
                MemoryDefaults.OPERATOR_REGION_SCORE,
                gameTime);
        // upsertRegion adds the region to the player's list. Setting the pinned flag afterwards is
        // what keeps automatic detection from replacing it.
        memory.upsertRegion(region);
        // Pin so the detector does not replace this with its own classification.
        memory.setRegionsPinned(true);
        source.sendSuccess(() -> Component.literal(String.format(
                "[Herobrine] pinned %s at chunk [%d,%d] r=%d score=%.1f for %s (detector will not overwrite)",
                kind.name().toLowerCase(Locale.ROOT),
                region.center().x(), region.center().z(),
                region.radiusChunks(), region.score(),
                player.getScoreboardName())), false);
        // Only HOME gets the extra hint. The suggested walking range is the region radius plus the
        // house-examining outer pad. For example, a radius of 2 and a pad of 3 give "walk 1–5
        // chunks".
        if (kind == ActivityRegion.RegionKind.HOME) {
            source.sendSuccess(() -> Component.literal(String.format(
                    "  you are inside this HOME — walk 1–%d chunks away, then /herobrine phenomenon house_examining",
                    region.radiusChunks() + SightingConfig.HOUSE_EXAMINING_OUTER_PAD_CHUNKS)), false);
        }
        source.sendSuccess(() -> Component.literal("  /herobrine regions clear resumes automatic detection"), false);
        return 1;
    }

    /**
     * Unpins the player and immediately replaces the whole region list with a fresh detector run
     * over the player's activity heatmap. This discards every operator-pinned region, not just one
     * kind.
     */
    private static int regionsClearAll(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        ServerPlayer player = requirePlayer(source);
        if (player == null) {
            return 0;
        }
        HerobrineWorldState state = HerobrineWorldState.get(source.getServer());
        PlayerMemory memory = state.getOrCreate(player.getUUID());
        memory.setRegionsPinned(false);
        List<ActivityRegion> detected = List.of();
        // The detector needs a ServerLevel. Otherwise detected stays the empty list, and
        // setRegions leaves the player with no regions.
        if (player.level() instanceof ServerLevel level) {
            detected = ActivityRegionDetector.detect(
                    memory.activity(), level, player.level().getGameTime(), player.blockPosition());
        }
        memory.setRegions(detected);
        int count = detected.size();
        // The plural suffix is chosen from the count: "1 region" and "0 regions".
        source.sendSuccess(() -> Component.literal(String.format(
                "[Herobrine] unpinned %s — detector resumed (%d region%s)",
                player.getScoreboardName(), count, count == 1 ? "" : "s")), false);
        return 1;
    }

    /**
     * Removes only regions of one kind in the player's current dimension, and unpins only if no
     * regions remain. Any other pinned regions therefore stay protected from the detector.
     */
    private static int regionsClearKind(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        ServerPlayer player = requirePlayer(source);
        if (player == null) {
            return 0;
        }
        ActivityRegion.RegionKind kind = parseRegionKind(StringArgumentType.getString(context, "type"));
        if (kind == null) {
            source.sendFailure(Component.literal("Unknown region type — try "
                    + String.join(", ", REGION_KIND_SUGGESTIONS)));
            return 0;
        }
        HerobrineWorldState state = HerobrineWorldState.get(source.getServer());
        PlayerMemory memory = state.getOrCreate(player.getUUID());
        int removed = memory.removeRegionsOfKind(kind, player.level().dimension());
        if (memory.regions().isEmpty()) {
            memory.setRegionsPinned(false);
        }
        String kindName = kind.name().toLowerCase(Locale.ROOT);
        // Finding nothing to remove is reported as success (1), not as a failure.
        if (removed == 0) {
            source.sendSuccess(() -> Component.literal(String.format(
                    "[Herobrine] no %s region in this dimension for %s", kindName, player.getScoreboardName())), false);
            return 1;
        }
        source.sendSuccess(() -> Component.literal(String.format(
                "[Herobrine] cleared %s for %s (%d left, pinned=%s)",
                kindName, player.getScoreboardName(), memory.regions().size(), memory.regionsPinned())), false);
        return 1;
    }

    /**
     * Normalises the input by trimming, lowercasing and turning hyphens into underscores, then
     * maps canonical names and aliases. For example, "Secondary-Base" becomes "secondary_base",
     * which maps to SECONDARY_BASE. Anything else falls back to an exact enum-constant lookup on
     * the uppercased key, and null means no match.
     */
    private static ActivityRegion.RegionKind parseRegionKind(String raw) {
        String key = raw.trim().toLowerCase(Locale.ROOT).replace('-', '_');
        return switch (key) {
            case "home" -> ActivityRegion.RegionKind.HOME;
            case "mine" -> ActivityRegion.RegionKind.MINE;
            case "farm" -> ActivityRegion.RegionKind.FARM;
            case "secondary_base", "secondary", "base" -> ActivityRegion.RegionKind.SECONDARY_BASE;
            case "current_exploration_area", "exploration", "explore" ->
                    ActivityRegion.RegionKind.CURRENT_EXPLORATION_AREA;
            case "unknown_high_activity_region", "unknown" ->
                    ActivityRegion.RegionKind.UNKNOWN_HIGH_ACTIVITY_REGION;
            default -> {
                try {
                    // valueOf throws IllegalArgumentException for a name that is not a constant.
                    // It is caught so that unknown input yields null rather than a command
                    // exception.
                    yield ActivityRegion.RegionKind.valueOf(key.toUpperCase(Locale.ROOT));
                } catch (IllegalArgumentException ignored) {
                    yield null;
                }
            }
        };
    }

    /**
     * Returns the executing player, or null after sending "This command requires a player" when
     * the source is the console or a command block. Callers therefore only need to return 0 on
     * null.
     */
    private static ServerPlayer requirePlayer(CommandSourceStack source) {
        ServerPlayer player = source.getPlayer();
        if (player == null) {
            source.sendFailure(Component.literal("This command requires a player"));
        }
        return player;
    }

    /**
     * A negative tick means the event never happened. Zero and positive ticks print as plain
     * numbers, so tick 0 prints as "0".
     */
    private static String formatTick(long tick) {
        return tick < 0L ? "never" : Long.toString(tick);
    }

    /**
     * Zero or negative remaining time prints as "ready". Otherwise the tick count gets a "t"
     * suffix, so 240 prints as "240t".
     */
    private static String formatCooldown(long remainingTicks) {
        return remainingTicks <= 0L ? "ready" : remainingTicks + "t";
    }
}
