package com.quararen.removed.world;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Snap a fractional XZ to a standable collision surface near a given altitude. Fluids have no
 * collision shape and are scanned past here; water surfaces are handled by {@code WaterSurface}.
 *
 * <p>“Standable” means a body fits above the surface. A candidate without that room is a ceiling
 * viewed from below, so the scan steps past it and keeps going downward.</p>
 */
public final class GroundSnap {
    /** Body half-width used for clearance probes (a 0.6 by 1.8 column). */
    private static final double BODY_HALF_WIDTH = 0.3D;
    private static final double BODY_HEIGHT = 1.8D;
    /** Feet may rest a hair above the measured surface so the floor itself is not a collision. */
    private static final double FOOT_EPSILON = 0.02D;

    /**
     * Default scan window above and below the probe altitude, metres, used by
     * {@link #snap(Level, double, double, double)}.
     */
    public static final double DEFAULT_SEARCH_UP = 3.0D;
    public static final double DEFAULT_SEARCH_DOWN = 8.0D;

    private GroundSnap() {
    }

    /** True when a snap found a surface. */
    public static boolean found(double feetY) {
        return !Double.isNaN(feetY);
    }

    /** Topmost standable collision surface within the default search window, or NaN when none qualifies. */
    public static double snap(Level level, double x, double approxY, double z) {
        return GroundSnap.snap(level, x, approxY, z, DEFAULT_SEARCH_UP, DEFAULT_SEARCH_DOWN);
    }

    /**
     * Topmost standable surface between {@code searchDown} below and {@code searchUp} above
     * {@code approxY}, or NaN when none qualifies.
     */
    public static double snap(Level level, double x, double approxY, double z, double searchUp, double searchDown) {
        int blockX = Mth.floor(x);
        int blockZ = Mth.floor(z);
        double cap = approxY + searchUp;
        double floor = approxY - searchDown;
        int startY = Mth.floor(cap);
        int endY = Mth.floor(floor);
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();

        // The scan runs top-down and returns the first standable top, so the highest qualifying
        // surface wins.
        for (int y = startY; y >= endY; y--) {
            cursor.set(blockX, y, blockZ);
            // Unloaded blocks are skipped, not treated as solid.
            if (!level.isLoaded(cursor)) {
                continue;
            }

            BlockState state = level.getBlockState(cursor);
            VoxelShape shape = state.getCollisionShape(level, cursor);
            if (shape.isEmpty()) {
                continue;
            }

            double candidate = y + shape.max(Direction.Axis.Y);
            // A shape's top can stick out above the cap, as with a full block in the cap row. The
            // 0.001 slack keeps a surface lying exactly on the lower limit.
            if (candidate > cap || candidate < floor - 0.001D) {
                continue;
            }
            // A surface without room for a body above it is a ceiling, not ground.
            if (GroundSnap.hasStandingRoom(level, x, candidate, z)) {
                return candidate;
            }
        }

        return Double.NaN;
    }

    /**
     * Standable surface in the search window closest to {@code approxY}, or NaN when none qualifies.
     */
    public static double snapNearest(Level level, double x, double approxY, double z, double searchUp, double searchDown) {
        int blockX = Mth.floor(x);
        int blockZ = Mth.floor(z);
        double cap = approxY + searchUp;
        double floor = approxY - searchDown;
        int startY = Mth.floor(cap);
        int endY = Mth.floor(floor);
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();

        double best = Double.NaN;
        double bestDelta = Double.POSITIVE_INFINITY;
        // Every row is scanned, not just until the first hit, because the closest surface may lie
        // below a higher one. Example: approxY 64.5 with a 1.25 up and 3 down window scans rows 65
        // down to 61 and accepts tops in 61.5 to 65.75.
        for (int y = startY; y >= endY; y--) {
            cursor.set(blockX, y, blockZ);
            if (!level.isLoaded(cursor)) {
                continue;
            }

            BlockState state = level.getBlockState(cursor);
            VoxelShape shape = state.getCollisionShape(level, cursor);
            if (shape.isEmpty()) {
                continue;
            }

            double candidate = y + shape.max(Direction.Axis.Y);
            if (candidate > cap || candidate < floor - 0.001D) {
                continue;
            }
            if (!GroundSnap.hasStandingRoom(level, x, candidate, z)) {
                continue;
            }

            double delta = Math.abs(candidate - approxY);
            // Strict less-than keeps the first candidate on a tie, which is the higher one because
            // the scan runs downward.
            if (delta < bestDelta) {
                bestDelta = delta;
                best = candidate;
            }
        }

        return best;
    }

    /**
     * True when the body box with feet at {@code feetY} collides with nothing. The box starts just
     * above the floor plane so the floor itself does not count.
     */
    public static boolean hasStandingRoom(Level level, double x, double feetY, double z) {
        return level.noCollision(GroundSnap.bodyBox(x, feetY, z));
    }

    public static AABB bodyBox(double x, double feetY, double z) {
        return new AABB(x - BODY_HALF_WIDTH, feetY + FOOT_EPSILON, z - BODY_HALF_WIDTH,
                x + BODY_HALF_WIDTH, feetY + BODY_HEIGHT, z + BODY_HALF_WIDTH);
    }

    /** The block directly under the feet. */
    public static BlockPos supportPos(double x, double feetY, double z) {
        // Going 0.05 below the feet lands in the block supplying the floor, even when the feet sit
        // exactly on a block boundary.
        return BlockPos.containing(x, feetY - 0.05D, z);
    }

    /** The block the feet occupy. */
    public static BlockPos feetPos(double x, double feetY, double z) {
        // Going 0.1 above the feet lands in the block the feet occupy rather than the one beneath.
        return BlockPos.containing(x, feetY + 0.1D, z);
    }
}
