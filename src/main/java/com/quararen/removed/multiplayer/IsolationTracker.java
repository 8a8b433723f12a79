package com.quararen.removed.multiplayer;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The shared isolation rule: a player is isolated while no other player is
 * near. Also exposes the witness check used to keep a sighting from being
 * attributed to one specific player when several could have seen it.
 */
public final class IsolationTracker {
    private IsolationTracker() {
    }

    /** True when no non-spectator player other than {@code player} is within {@link MultiplayerDefaults#ISOLATION_RANGE_BLOCKS}. */
    public static boolean isIsolated(final ServerPlayer player) {
        return countNearbyPlayers(player) == 0;
    }

    /** Count of non-spectator players within {@link MultiplayerDefaults#ISOLATION_RANGE_BLOCKS}, excluding {@code player}. */
    public static int countNearbyPlayers(final ServerPlayer player) {
        Objects.requireNonNull(player, "player");
        // Without a server level nobody is counted, so isIsolated returns true in that case.
        if (!(player.level() instanceof ServerLevel level)) {
            return 0;
        }
        // The player is excluded by UUID so they never count as their own company.
        return countPlayersNear(level, player.position(), MultiplayerDefaults.ISOLATION_RANGE_BLOCKS, player.getUUID());
    }

    /**
     * Count of non-spectator players who could witness something at
     * {@code location}: those within
     * {@link MultiplayerDefaults#POTENTIAL_OBSERVER_RANGE_BLOCKS}.
     */
    public static int countPotentialObservers(final ServerLevel level, final Vec3 location, @Nullable final UUID exclude) {
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(location, "location");
        return countPlayersNear(level, location, MultiplayerDefaults.POTENTIAL_OBSERVER_RANGE_BLOCKS, exclude);
    }

    public static int countPotentialObservers(final ServerLevel level, final Vec3 location) {
        return countPotentialObservers(level, location, null);
    }

    public static int countPotentialObservers(final ServerLevel level, final BlockPos location, @Nullable final UUID exclude) {
        Objects.requireNonNull(location, "location");
        // Measured from the block centre, which is 0.5 off the block corner on each axis.
        return countPotentialObservers(level, Vec3.atCenterOf(location), exclude);
    }

    /**
     * True when a sighting at {@code location} should be attributed to no one
     * specific: more than {@link MultiplayerDefaults#MAX_OBSERVERS_FOR_AMBIGUOUS_SIGHTING}
     * players could have seen it.
     */
    public static boolean shouldSuppressAmbiguousSighting(final ServerLevel level, final Vec3 location) {
        // Nobody is excluded here, so a player at the spot counts too. With a limit of 1, two or
        // more players in range suppress the sighting.
        return countPotentialObservers(level, location) > MultiplayerDefaults.MAX_OBSERVERS_FOR_AMBIGUOUS_SIGHTING;
    }

    public static boolean shouldSuppressAmbiguousSightingAround(final ServerPlayer target) {
        Objects.requireNonNull(target, "target");
        if (!(target.level() instanceof ServerLevel level)) {
            return true; // no server level: suppress rather than risk a wrong attribution.
        }
        return shouldSuppressAmbiguousSighting(level, target.position());
    }

    private static int countPlayersNear(final ServerLevel level, final Vec3 location, final double rangeBlocks, @Nullable final UUID exclude) {
        // Squared distances avoid a square root. The boundary is inclusive, so a player exactly at
        // the range counts.
        final double rangeSq = rangeBlocks * rangeBlocks;
        int count = 0;
        // Only players in this level are scanned; players in other dimensions never count.
        for (final ServerPlayer other : level.players()) {
            if (other.isSpectator()) continue;
            if (exclude != null && other.getUUID().equals(exclude)) continue;
            if (other.distanceToSqr(location) <= rangeSq) {
                count++;
            }
        }
        return count;
    }
}
