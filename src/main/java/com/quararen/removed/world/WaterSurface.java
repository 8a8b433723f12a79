package com.quararen.removed.world;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.FluidState;

/**
 * Water surface and depth probes.
 */
public final class WaterSurface {
    private WaterSurface() {
    }

    /**
     * True when a water surface is found near the feet, the feet are within 0.35 of it, and at
     * least {@code minDepth} contiguous source blocks lie beneath it.
     */
    public static boolean isStandingOnDeepWater(Level level, double x, double feetY, double z, int minDepth) {
        double surfaceY = WaterSurface.findSurfaceY(level, x, feetY, z);
        if (Double.isNaN(surfaceY)) {
            return false;
        }
        // A 0.35 tolerance accepts feet slightly above or below the surface.
        if (Math.abs(surfaceY - feetY) > 0.35D) {
            return false;
        }

        return WaterSurface.waterDepthBelow(level, x, surfaceY, z) >= minDepth;
    }

    /** Top of the highest water near {@code approxY} (8 blocks up to 24 down), or NaN when none is found. */
    public static double findSurfaceY(Level level, double x, double approxY, double z) {
        int blockX = Mth.floor(x);
        int blockZ = Mth.floor(z);
        int startY = Mth.floor(approxY);
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();

        int topWater = Integer.MIN_VALUE;
        // All 33 rows, 8 up to 24 down, are scanned and the highest water is kept; unloaded rows
        // are skipped.
        for (int dy = 8; dy >= -24; dy--) {
            int y = startY + dy;
            cursor.set(blockX, y, blockZ);
            if (!level.isLoaded(cursor)) {
                continue;
            }

            FluidState fluid = level.getFluidState(cursor);
            if (fluid.is(FluidTags.WATER) && !fluid.isEmpty() && y > topWater) {
                topWater = y;
            }
        }

        if (topWater == Integer.MIN_VALUE) {
            return Double.NaN;
        }

        cursor.set(blockX, topWater, blockZ);
        FluidState surfaceFluid = level.getFluidState(cursor);

        // Fluid height is fractional, so a water block at row 62 gives a surface between 62 and
        // 63.
        return topWater + surfaceFluid.getHeight(level, cursor);
    }

    /**
     * Number of contiguous water source blocks directly beneath the surface; flowing water or an
     * unloaded block ends the count.
     */
    public static int waterDepthBelow(Level level, double x, double surfaceY, double z) {
        int blockX = Mth.floor(x);
        int blockZ = Mth.floor(z);
        // The 0.001 offset makes a surface exactly on a block boundary count from the block below
        // it, not the one above.
        int startY = Mth.floor(surfaceY - 0.001D);

        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        int depth = 0;
        // The count stops at the world bottom and grows only while source water continues.
        for (int y = startY; y >= level.getMinY(); y--) {
            cursor.set(blockX, y, blockZ);
            if (!level.isLoaded(cursor)) {
                break;
            }

            FluidState fluid = level.getFluidState(cursor);
            if (fluid.is(FluidTags.WATER) && !fluid.isEmpty() && fluid.isSource()) {
                depth++;
            } else {
                break;
            }
        }
        return depth;
    }

    public static boolean isWaterAtFeet(Level level, double x, double feetY, double z) {
        BlockPos feet = GroundSnap.feetPos(x, feetY, z);
        if (!level.isLoaded(feet)) {
            // Unloaded feet blocks are reported as not water.
            return false;
        }

        return level.getFluidState(feet).is(FluidTags.WATER);
    }
}
