/*
 * Manages the gamemaster heatmap overlay: per-player subscriptions with a detail level, and the
 * heat snapshots pushed to their clients. Enable records the player, sends an on toggle, and
 * immediately syncs one snapshot. After that, an end-of-tick hook re-syncs every subscriber once
 * per HEATMAP_SYNC_INTERVAL_TICKS, using one throttle shared by all subscribers. Snapshot reads
 * the player's own activity memory from HerobrineWorldState. It keeps cells in the current
 * dimension that lie within the chunk radius and have positive decayed score, then sorts them
 * hottest first and caps the count.
 */
package com.quararen.removed.debug;

import com.quararen.removed.QuaraRenRemoved;
import com.quararen.removed.memory.ActivityHeatmap;
import com.quararen.removed.memory.HerobrineWorldState;
import com.quararen.removed.network.payload.DebugOverlayTogglePayload;
import com.quararen.removed.network.payload.HeatmapOverlayPayload;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.level.ChunkPos;

/**
 * Server-authoritative heatmap overlay: gamemaster subscription, sync state, stale-safe disconnects.
 */
public final class HeatmapOverlayService {
    private static final Map<UUID, OverlayDetail> SUBSCRIBERS = new HashMap<>();
    /**
     * The Long.MIN_VALUE / 2 sentinel makes tick - lastSyncTick a huge positive number instead of
     * overflowing, so the first eligible tick always syncs; with Long.MIN_VALUE itself, tick 0
     * minus it would wrap negative and never pass.
     */
    private static long lastSyncTick = Long.MIN_VALUE / 2;

    private HeatmapOverlayService() {
    }

    public static void register() {
        ServerTickEvents.END_SERVER_TICK.register(HeatmapOverlayService::onEndServerTick);
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> clearSession());
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            var player = handler.getPlayer();
            if (player != null) {
                SUBSCRIBERS.remove(player.getUUID());
            }
        });
    }

    public static boolean isEnabled(ServerPlayer player) {
        return SUBSCRIBERS.containsKey(player.getUUID());
    }

    public static OverlayDetail detail(ServerPlayer player) {
        return SUBSCRIBERS.getOrDefault(player.getUUID(), OverlayDetail.ESSENTIAL);
    }

    public static HeatmapOverlayPayload enable(ServerPlayer player, OverlayDetail detail) {
        SUBSCRIBERS.put(player.getUUID(), detail);
        ServerPlayNetworking.send(
                player,
                new DebugOverlayTogglePayload(DebugOverlayKind.HEATMAP, true, detail));
        // Returns the sent payload so the command can report cell counts and the hottest score.
        return sync(player);
    }

    public static void disable(ServerPlayer player) {
        SUBSCRIBERS.remove(player.getUUID());
        ServerPlayNetworking.send(player, DebugOverlayTogglePayload.off(DebugOverlayKind.HEATMAP));
    }

    public static HeatmapOverlayPayload sync(ServerPlayer player) {
        HeatmapOverlayPayload payload = snapshot(player);
        ServerPlayNetworking.send(player, payload);
        return payload;
    }

    /**
     * Nearby decayed heat for the player's current dimension (hottest first, server-capped).
     */
    public static HeatmapOverlayPayload snapshot(ServerPlayer player) {
        var server = player.level().getServer();
        var level = player.level();
        if (server == null) {
            // Without a server there is no memory to read, so the client receives an empty payload
            // with maxScore 0.
            return new HeatmapOverlayPayload(level.dimension(), 0f, List.of());
        }

        var memory = HerobrineWorldState.get(server)
                .getOrCreate(player.getUUID());
        var heatmap = memory.activity();
        long now = level.getGameTime();
        ChunkPos center = player.chunkPosition();

        List<HeatmapOverlayPayload.Cell> cells = new ArrayList<>();
        for (var entry : heatmap.snapshotEntries()) {
            if (!entry.dimension().equals(level.dimension())) {
                continue;
            }
            // Chessboard distance makes the region a square, 49 by 49 chunks at radius 24: from
            // center (0,0), a cell at (24,-10) is kept and one at (25,0) is skipped.
            if (center.getChessboardDistance(entry.pos().x(), entry.pos().z())
                    > DebugOverlayDefaults.HEATMAP_SYNC_CHUNK_RADIUS) {
                continue;
            }
            double eff = ActivityHeatmap.effectiveScore(entry, now);
            // Cells whose heat has decayed to zero or below are left out rather than sent as zero.
            if (eff <= 0.0) {
                continue;
            }
            cells.add(new HeatmapOverlayPayload.Cell(entry.pos(), (float) eff));
        }

        // Sorting descending puts the hottest cells first, so truncation keeps the top ones and
        // index 0 holds the maximum.
        cells.sort(Comparator.comparingDouble(HeatmapOverlayPayload.Cell::score).reversed());
        if (cells.size() > DebugOverlayDefaults.HEATMAP_SYNC_MAX_CELLS) {
            // With the cap of 192, a scan that finds 300 eligible cells sends only its 192
            // hottest.
            cells = new ArrayList<>(cells.subList(0, DebugOverlayDefaults.HEATMAP_SYNC_MAX_CELLS));
        }

        // Relies on the descending sort above; an empty list reports 0.
        float maxScore = cells.isEmpty() ? 0f : cells.get(0).score();
        return new HeatmapOverlayPayload(level.dimension(), maxScore, List.copyOf(cells));
    }

    /** Stored heat cells in the player's dimension (full memory, before radius/cap trimming). */
    public static int storedCellsInDimension(ServerPlayer player) {
        var server = player.level().getServer();
        if (server == null) {
            return 0;
        }
        var memory = HerobrineWorldState.get(server)
                .getOrCreate(player.getUUID());
        int n = 0;
        // Counts every stored cell in this dimension, regardless of distance or decayed score, so
        // it can exceed the snapshot size.
        for (var entry : memory.activity().snapshotEntries()) {
            if (entry.dimension().equals(player.level().dimension())) {
                n++;
            }
        }
        return n;
    }

    public static void clearSession() {
        SUBSCRIBERS.clear();
        // Resetting to the sentinel makes the first tick of the next session sync at once.
        lastSyncTick = Long.MIN_VALUE / 2;
    }

    private static void onEndServerTick(MinecraftServer server) {
        if (SUBSCRIBERS.isEmpty()) {
            return;
        }

        // Overworld game time serves as one clock for the throttle, whatever dimension each
        // subscriber is in.
        long tick = server.overworld().getGameTime();
        if (tick - lastSyncTick < DebugOverlayDefaults.HEATMAP_SYNC_INTERVAL_TICKS) {
            return;
        }
        lastSyncTick = tick;

        // Iterates over a copy because the loop removes entries from SUBSCRIBERS.
        for (UUID id : List.copyOf(SUBSCRIBERS.keySet())) {
            var player = server.getPlayerList().getPlayer(id);
            if (player == null) {
                SUBSCRIBERS.remove(id);
                continue;
            }
            if (!player.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER)) {
                SUBSCRIBERS.remove(id);
                // The client is told to switch off, so it does not keep drawing a map that will no
                // longer refresh.
                ServerPlayNetworking.send(player, DebugOverlayTogglePayload.off(DebugOverlayKind.HEATMAP));
                QuaraRenRemoved.LOGGER.debug(
                        "Heatmap overlay disabled for {}: no longer an operator",
                        player.getScoreboardName());
                continue;
            }
            sync(player);
        }
    }
}
