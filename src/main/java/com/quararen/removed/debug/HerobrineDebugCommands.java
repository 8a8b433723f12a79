/*
 * Provides the Brigadier command handlers behind the candidates, heatmap and beacon debug
 * overlays. Each handler resolves the source's player. Nearly all of them send a failure and
 * return 0 when the source has none, and return 1 on success. Toggle handlers ask the matching
 * overlay service whether the player is subscribed, then route either to the off handler or to
 * enable at ESSENTIAL detail. Enable handlers call the service first and then describe the
 * resulting state to the caller in chat.
 */
package com.quararen.removed.debug;

import com.quararen.removed.QuaraRenRemoved;
import com.quararen.removed.config.SightingConfig;
import com.quararen.removed.network.payload.HeatmapOverlayPayload;
import com.mojang.brigadier.context.CommandContext;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class HerobrineDebugCommands {
    private HerobrineDebugCommands() {
    }

    public static int toggleCandidates(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        var player = source.getPlayer();
        if (player == null) {
            // With no player to draw for, only the shared logging flag is flipped; the next
            // CandidateOverlayService subscription change recomputes it from its subscribers.
            boolean enabled = !SightingConfig.debugLoggingEnabled;
            SightingConfig.debugLoggingEnabled = enabled;
            source.sendSuccess(
                    () -> Component.literal("[Herobrine] candidate debug logging: " + (enabled ? "ON" : "OFF")
                            + " (logging only — no player to draw for)"),
                    false);
            return 1;
        }
        if (CandidateOverlayService.isEnabled(player)) {
            // When the overlay is already on, the bare command turns it off whatever detail level
            // is active.
            return candidatesOff(context);
        }
        return enableCandidates(source, player, OverlayDetail.ESSENTIAL);
    }

    public static int candidatesViable(CommandContext<CommandSourceStack> context) {
        return setCandidates(context, OverlayDetail.ESSENTIAL);
    }

    public static int candidatesAll(CommandContext<CommandSourceStack> context) {
        return setCandidates(context, OverlayDetail.VERBOSE);
    }

    public static int candidatesOff(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        var player = source.getPlayer();
        if (player == null) {
            source.sendFailure(Component.literal("This command requires a player"));
            return 0;
        }

        CandidateOverlayService.disable(player);
        source.sendSuccess(() -> Component.literal("[Herobrine] sighting candidates: OFF"), false);
        QuaraRenRemoved.LOGGER.info("Candidate overlay disabled by {}", source.getTextName());
        return 1;
    }

    public static int candidatesRefresh(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        var player = source.getPlayer();
        if (player == null) {
            source.sendFailure(Component.literal("This command requires a player"));
            return 0;
        }
        if (!CandidateOverlayService.isEnabled(player)) {
            source.sendFailure(Component.literal("Candidate overlay is off — run /herobrine candidates first"));
            return 0;
        }
        // Re-enabling with the stored detail keeps the subscriber entry unchanged but resends the
        // on toggle payload to the client.
        CandidateOverlayService.enable(player, CandidateOverlayService.detail(player));
        return 1;
    }

    private static int setCandidates(CommandContext<CommandSourceStack> context, OverlayDetail detail) {
        CommandSourceStack source = context.getSource();
        var player = source.getPlayer();
        if (player == null) {
            source.sendFailure(Component.literal("This command requires a player"));
            return 0;
        }
        return enableCandidates(source, player, detail);
    }

    private static int enableCandidates(CommandSourceStack source, ServerPlayer player, OverlayDetail detail) {
        CandidateOverlayService.enable(player, detail);
        // With ESSENTIAL and a 40-tick interval this reads "sighting candidates: ON (viable spots
        // only) — auto-refresh every 40 ticks …".
        source.sendSuccess(() -> Component.literal(String.format(
                "[Herobrine] sighting candidates: ON (%s) — auto-refresh every %d ticks (or /herobrine candidates refresh)",
                detail.isVerbose() ? "viable spots + rejections" : "viable spots only",
                DebugOverlayDefaults.CANDIDATE_AUTO_REFRESH_TICKS
        )), false);
        source.sendSuccess(() -> Component.literal(
                "  big tiles + beacons are where the next sighting could spawn; the labelled ones are the shortlist; white PICK is the dry-run best (live sightings use weighted top-N)"), false);
        // The hint about "all" appears only in essential mode, since verbose mode already includes
        // the rejected samples.
        if (!detail.isVerbose()) {
            source.sendSuccess(() -> Component.literal(
                    "  /herobrine candidates all adds the rejected samples, /herobrine candidates refresh re-scans now"), false);
        }
        QuaraRenRemoved.LOGGER.info("Candidate overlay enabled ({}) by {}", detail, source.getTextName());
        return 1;
    }

    public static int toggleHeatmapOverlay(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        var player = source.getPlayer();
        if (player == null) {
            source.sendFailure(Component.literal("This command requires a player"));
            return 0;
        }

        // Same toggle pattern as the candidates command: on goes to off, and off enables at
        // ESSENTIAL.
        if (HeatmapOverlayService.isEnabled(player)) {
            return heatmapOverlayOff(context);
        }

        return enableHeatmapOverlay(source, player, OverlayDetail.ESSENTIAL);
    }

    public static int heatmapOverlayAll(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        var player = source.getPlayer();
        if (player == null) {
            source.sendFailure(Component.literal("This command requires a player"));
            return 0;
        }
        return enableHeatmapOverlay(source, player, OverlayDetail.VERBOSE);
    }

    public static int heatmapOverlayOff(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        var player = source.getPlayer();
        if (player == null) {
            source.sendFailure(Component.literal("This command requires a player"));
            return 0;
        }

        HeatmapOverlayService.disable(player);
        source.sendSuccess(() -> Component.literal("[Herobrine] heatmap overlay: OFF"), false);
        return 1;
    }

    private static int enableHeatmapOverlay(CommandSourceStack source, ServerPlayer player, OverlayDetail detail) {
        // Enable already synced and returned the snapshot; stored counts all cells in the
        // dimension, so "12/30" means 12 cells were in range with positive heat out of 30 stored.
        HeatmapOverlayPayload payload = HeatmapOverlayService.enable(player, detail);
        int stored = HeatmapOverlayService.storedCellsInDimension(player);
        source.sendSuccess(() -> Component.literal(String.format(
                "[Herobrine] heatmap overlay: ON (%s) — %d/%d chunk(s) in range, hottest eff=%.2f",
                detail.isVerbose() ? "all labels" : "hottest labelled",
                payload.cells().size(),
                stored,
                payload.maxScore()
        )), false);
        // With radius 24 this reports 24 * 16 = 384 blocks alongside the 192-cell cap and the
        // 40-tick refresh.
        source.sendSuccess(() -> Component.literal(String.format(
                "  radius %d chunks (%d blocks), cap %d cells, refresh every %dt",
                DebugOverlayDefaults.HEATMAP_SYNC_CHUNK_RADIUS,
                DebugOverlayDefaults.HEATMAP_SYNC_CHUNK_RADIUS * 16,
                DebugOverlayDefaults.HEATMAP_SYNC_MAX_CELLS,
                DebugOverlayDefaults.HEATMAP_SYNC_INTERVAL_TICKS
        )), false);
        // An empty payload can mean no stored heat, heat only beyond the radius, or heat decayed
        // to zero; the hint covers the usual first case.
        if (payload.cells().isEmpty()) {
            source.sendSuccess(() -> Component.literal(
                    "  (nothing recorded nearby yet — activity is sampled every 100t, so walk around a while)"), false);
        } else {
            source.sendSuccess(() -> Component.literal(
                    "  blue = barely visited, green/yellow = frequent, red = most visited; beacons mark the hottest chunks"),
                    false);
        }
        return 1;
    }

    public static int toggleBeacon(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        var player = source.getPlayer();
        if (player == null) {
            source.sendFailure(Component.literal("This command requires a player"));
            return 0;
        }

        // Beacon state has no detail level, so toggling only switches between on and off.
        if (ManifestationBeaconOverlayService.isEnabled(player)) {
            return beaconOff(context);
        }

        return enableBeacon(source, player);
    }

    public static int beaconOff(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        var player = source.getPlayer();
        if (player == null) {
            source.sendFailure(Component.literal("This command requires a player"));
            return 0;
        }

        ManifestationBeaconOverlayService.disable(player);
        source.sendSuccess(() -> Component.literal("[Herobrine] manifestation beacon: OFF"), false);
        QuaraRenRemoved.LOGGER.info("Manifestation beacon overlay disabled by {}", source.getTextName());
        return 1;
    }

    private static int enableBeacon(CommandSourceStack source, ServerPlayer player) {
        // Enable sends the client its on toggle before the confirmation text goes out.
        ManifestationBeaconOverlayService.enable(player);
        source.sendSuccess(
                () -> Component.literal("[Herobrine] manifestation beacon: ON — full-height beam + recipe label on live sightings"),
                false);
        QuaraRenRemoved.LOGGER.info("Manifestation beacon overlay enabled by {}", source.getTextName());
        return 1;
    }
}
