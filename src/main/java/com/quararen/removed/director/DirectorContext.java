package com.quararen.removed.director;

import com.quararen.removed.memory.ActivityRegion;
import com.quararen.removed.memory.PlayerMemory;
import com.quararen.removed.memory.place.MineLearning;
import com.quararen.removed.multiplayer.IsolationTracker;

import java.util.List;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;

/**
 * Immutable snapshot of a player's current scene and memory state, used to
 * decide which event families are eligible.
 *
 * <p>The helper predicates {@code caveEventsEligible()},
 * {@code stalkingEvidenceEligible()} and {@code distantSightingEligible()} are
 * surfaced here so eligibility rules live alongside the signals they depend on.
 */
public record DirectorContext(
        ServerPlayer player,
        PlayerMemory memory,
        long gameTime,
        /** True when the isolation tracker reports the player as isolated. */
        boolean isolated,
        /** True when the player is near an exploration region or far from home. */
        boolean exploring,
        /** True when the player's feet receive no sky light. */
        boolean underground,
        /** True when the player appears to be returning home. */
        boolean returningHome,
        /** True when the level reports it is dark outside. */
        boolean night,
        /** True when the level reports thunder (heightened tension). */
        boolean storm,
        /** Count of nearby players. */
        int nearbyPlayers,
        /** True when any event fired recently or a sighting within its cooldown. */
        boolean recentMajorEvent
) {
    /**
     * These null checks also cover direct construction, not only from().
     */
    public DirectorContext {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(memory, "memory");
    }

    /**
     * Captures a snapshot of the player's current scene.
     */
    public static DirectorContext from(ServerPlayer player, PlayerMemory memory, long gameTime) {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(memory, "memory");

        final ServerLevel level = player.level();
        final BlockPos feetBlock = player.blockPosition();
        final ChunkPos currentChunk = player.chunkPosition();

        // The nearby count and the isolation flag both come from IsolationTracker.
        final int nearby = IsolationTracker.countNearbyPlayers(player);
        final boolean isolated = IsolationTracker.isIsolated(player);

        final boolean night = level.isDarkOutside();
        final boolean storm = level.isThundering();

        final boolean underground = isUnderground(level, feetBlock);

        final boolean nearExploration =
                nearKind(memory.regions(), level.dimension(), currentChunk,
                        ActivityRegion.RegionKind.CURRENT_EXPLORATION_AREA);
        final boolean farFromHome =
                farFromKind(memory.regions(), level.dimension(), currentChunk,
                        ActivityRegion.RegionKind.HOME, DirectorDefaults.EXPLORING_HOME_MIN_CHUNK_DISTANCE);

        // exploring is true near the current exploration area, or at least 8 chunks past the edge
        // of every HOME region. With no HOME region in this dimension, farFromHome is false.
        final boolean exploring = nearExploration || farFromHome;

        final boolean returningHome = MineLearning.returningHome(player, gameTime);

        // 900 and 36000 match CooldownTracker's global floor and sighting duration. Change them
        // together.
        final boolean recentMajor = isRecentMajorEvent(memory, gameTime);

        return new DirectorContext(player, memory, gameTime,
                isolated, exploring, underground, returningHome,
                night, storm, nearby, recentMajor);
    }

    /** Eligibility predicate for the cave-structure event family. */
    public boolean caveEventsEligible() {
        return underground;
    }

    /** Eligibility predicate for stalking evidence — player returning home. */
    public boolean stalkingEvidenceEligible() {
        return returningHome;
    }

    /** Eligibility predicate for distant-sighting events: out exploring. */
    public boolean distantSightingEligible() {
        return exploring;
    }

    // ---- helpers ----------------------------------------------------------

    private static boolean isUnderground(ServerLevel level, BlockPos feet) {
        // Underground = sky-light at zero. Caves, mineshafts, deep-dark all
        // qualify. Generic interior structures may also qualify.
        return level.getBrightness(LightLayer.SKY, feet) == 0;
    }

    /**
     * Returns true for the first matching region in range.
     */
    private static boolean nearKind(List<ActivityRegion> regions,
                                    ResourceKey<Level> dimension,
                                    ChunkPos playerChunk,
                                    ActivityRegion.RegionKind kind) {
        for (ActivityRegion region : regions) {
            if (region.kind() != kind) continue;
            if (!region.dimension().equals(dimension)) continue;
            // With one chunk of padding, a region of radius 3 centred at chunk (0,0) counts a
            // player at (4,-2) as near, since 4 <= 3 + 1.
            final int padding = 1;
            if (chebyshev(region.center(), playerChunk) <= region.radiusChunks() + padding) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true when at least one region of the given kind exists in the same
     * dimension and the player is at least {@code minChunkDistance} away from
     * every such region. Returns false when no region of that kind exists.
     * {@code minChunkDistance} is measured between the player's current chunk
     * and the region's radius edge.
     */
    private static boolean farFromKind(List<ActivityRegion> regions,
                                       ResourceKey<Level> dimension,
                                       ChunkPos playerChunk,
                                       ActivityRegion.RegionKind kind,
                                       int minChunkDistance) {
        boolean sawKind = false;
        for (ActivityRegion region : regions) {
            if (region.kind() != kind) continue;
            if (!region.dimension().equals(dimension)) continue;
            sawKind = true;
            // dist is negative inside a region, which always fails the test. For example, centre
            // (0,0), radius 2 and player (12,3) gives 12 - 2 = 10, which is at least 8.
            final int dist = chebyshev(region.center(), playerChunk) - region.radiusChunks();
            if (dist < minChunkDistance) return false;
        }
        // false when no region of the kind exists in this dimension.
        return sawKind;
    }

    private static boolean isRecentMajorEvent(PlayerMemory memory, long gameTime) {
        final long lastAny = memory.lastAnyEventTick();
        // A negative stamp means no event has been recorded.
        if (lastAny >= 0L && (gameTime - lastAny) < DirectorDefaults.COOLDOWN_ANY_EVENT_TICKS) {
            return true;
        }
        final long lastSighting = memory.lastSightingTick();
        return lastSighting >= 0L && (gameTime - lastSighting) < DirectorDefaults.COOLDOWN_SIGHTING_TICKS;
    }

    private static int chebyshev(ChunkPos a, ChunkPos b) {
        // Chebyshev distance uses the larger axis gap, so regions act as squares in chunk space.
        return Math.max(Math.abs(a.x() - b.x()), Math.abs(a.z() - b.z()));
    }
}
