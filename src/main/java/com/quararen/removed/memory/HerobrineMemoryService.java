/*
 * Drives per-tick memory upkeep on the server: after each server tick it flushes pending structure
 * work, then, while players are online, samples each player's chunk into their heatmap, recomputes
 * their regions, runs place learning for a few players in round-robin order, prunes heatmaps,
 * refreshes global regions and maintains place traces. Each job is throttled by its own last-run
 * tick, kept in static maps or fields that live only in memory and are reset by clearSession when
 * the server stops. All timing uses the overworld's game time.
 */
package com.quararen.removed.memory;

import com.quararen.removed.filming.FilmSession;
import com.quararen.removed.memory.place.PlaceDefaults;
import com.quararen.removed.memory.place.PlaceLearningService;
import com.quararen.removed.multiplayer.GlobalActivityRegions;
import com.quararen.removed.structure.StructureServices;
import com.quararen.removed.test.TestRunner;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Server tick integration for Herobrine memory: {@link ActivityHeatmap} samples, region detection, place learning,
 * periodic heatmap pruning, global regions and place-trace maintenance.
 */
public final class HerobrineMemoryService {
    /**
     * Per-player last-run ticks for heatmap sampling, region recompute and place learning; entries
     * are never removed for offline players, only cleared together in clearSession.
     */
    private static final Map<java.util.UUID, Long> LAST_SAMPLE_TICK = new HashMap<>();
    private static final Map<java.util.UUID, Long> LAST_REGION_TICK = new HashMap<>();
    private static final Map<java.util.UUID, Long> LAST_PLACE_TICK = new HashMap<>();

    /**
     * Long.MIN_VALUE / 2 means never run: gameTime minus it stays positive without overflowing, so
     * the first interval check after start or reset always passes.
     */
    private static long lastBulkPruneTick = Long.MIN_VALUE / 2;
    private static long lastGlobalRegionTick = Long.MIN_VALUE / 2;
    private static long lastTraceTick = Long.MIN_VALUE / 2;
    /**
     * Round-robin position into the player list for place learning; it carries over between ticks.
     */
    private static int placeCursor;

    private HerobrineMemoryService() {
    }

    public static void register() {
        PlaceLearningService.register();
        ServerTickEvents.END_SERVER_TICK.register(HerobrineMemoryService::onEndServerTick);
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> clearSession());
    }

    private static void onEndServerTick(MinecraftServer server) {
        // Flushed before the empty-server check so pending structure work still drains with nobody
        // online.
        StructureServices.flushPending();
        if (server.getPlayerList().getPlayers().isEmpty()) {
            return;
        }
        HerobrineWorldState state = HerobrineWorldState.get(server);
        long gameTime = server.overworld().getGameTime();
        Set<java.util.UUID> online = new HashSet<>();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            online.add(player.getUUID());
            tickPlayer(state, player, gameTime);
        }
        int placeBudget = PlaceDefaults.PLAYERS_PER_TICK;
        List<ServerPlayer> players = server.getPlayerList().getPlayers();
        for (int inspected = 0; inspected < players.size() && placeBudget > 0; inspected++) {
            // floorMod keeps the index within range even after the int cursor wraps negative; with
            // three players and the cursor at 5 this picks index 2. The loop inspects each player
            // at most once per tick and stops once PLAYERS_PER_TICK samples are spent.
            ServerPlayer candidate = players.get(Math.floorMod(placeCursor++, players.size()));
            long lastPlace = LAST_PLACE_TICK.getOrDefault(candidate.getUUID(), Long.MIN_VALUE / 2);
            if (gameTime - lastPlace < PlaceDefaults.SAMPLE_INTERVAL) {
                continue;
            }
            PlaceLearningService.sample(candidate, state.getOrCreate(candidate.getUUID()), gameTime);
            LAST_PLACE_TICK.put(candidate.getUUID(), gameTime);
            placeBudget--;
        }
        state.evictColdPlayers(online);
        // All players are tested against the same starting tick, so either every online heatmap is
        // pruned this tick or none is; the shared tick is advanced only after the loop.
        long beforePrune = lastBulkPruneTick;
        boolean marked = false;
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            PlayerMemory memory = state.getOrCreate(player.getUUID());
            ActivityHeatmap heatmap = memory.activity();
            long after = HeatmapDecay.maybePeriodicPrune(heatmap, gameTime, beforePrune);
            if (after != beforePrune) {
                marked = true;
            }
        }
        if (marked) {
            lastBulkPruneTick = gameTime;
            state.markChanged();
        }
        maybeRefreshGlobalRegions(state, gameTime, server);
        // Heavy trace maintenance runs every 5s (~100 ticks).
        if (gameTime - lastTraceTick < 100L) {
            return;
        }
        // Skipped while a film session or test run is active; lastTraceTick is left unchanged, so
        // maintenance retries on the next tick.
        if (FilmSession.isActive() || TestRunner.isBusy()) {
            return;
        }
        state.placeTraces().maintain(server, gameTime);
        lastTraceTick = gameTime;
    }

    private static void tickPlayer(HerobrineWorldState state, ServerPlayer player, long gameTime) {
        UUID id = player.getUUID();
        PlayerMemory memory = state.getOrCreate(id);
        long lastSample = LAST_SAMPLE_TICK.getOrDefault(id, Long.MIN_VALUE / 2);
        if (gameTime - lastSample >= MemoryDefaults.HEATMAP_SAMPLE_INTERVAL_TICKS) {
            memory.touch(gameTime);
            ActivityHeatmap heatmap = memory.activity();
            heatmap.increment(player.level().dimension(), player.chunkPosition(), gameTime);
            LAST_SAMPLE_TICK.put(id, gameTime);
            state.markChanged();
        }
        long lastRegion = LAST_REGION_TICK.getOrDefault(id, Long.MIN_VALUE / 2);
        // Players with pinned regions keep them untouched; the region tick is stamped only when
        // the player is in a ServerLevel, so otherwise detection is retried next tick.
        if (!memory.regionsPinned() && gameTime - lastRegion >= MemoryDefaults.REGION_RECOMPUTE_INTERVAL_TICKS) {
            if (player.level() instanceof ServerLevel level) {
                List<ActivityRegion> regions = ActivityRegionDetector.detect(memory.activity(), level, gameTime, player.blockPosition());
                memory.setRegions(regions);
                LAST_REGION_TICK.put(id, gameTime);
            }
        }
    }

    private static void maybeRefreshGlobalRegions(HerobrineWorldState state, long gameTime, MinecraftServer server) {
        if (gameTime - lastGlobalRegionTick < MemoryDefaults.REGION_RECOMPUTE_INTERVAL_TICKS) {
            return;
        }
        lastGlobalRegionTick = gameTime;
        // Only online players' memories feed the aggregate, and the result replaces the stored
        // global regions wholesale.
        Map<UUID, PlayerMemory> present = new HashMap<>();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            present.put(player.getUUID(), state.getOrCreate(player.getUUID()));
        }
        List<GroupActivityRegion> global = GlobalActivityRegions.aggregate(present, gameTime);
        state.setGlobalRegions(global);
    }

    /** Clears in-memory throttles (e.g. on server stop). */
    public static void clearSession() {
        LAST_SAMPLE_TICK.clear();
        LAST_REGION_TICK.clear();
        LAST_PLACE_TICK.clear();
        PlaceLearningService.clearSession();
        lastBulkPruneTick = Long.MIN_VALUE / 2;
        lastGlobalRegionTick = Long.MIN_VALUE / 2;
        lastTraceTick = Long.MIN_VALUE / 2;
        placeCursor = 0;
    }
}
