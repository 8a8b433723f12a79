/*
 * Rates a candidate feet position from 0 to 1 by how noticeable a body there would be. Three world
 * samples (openness, sky exposure, prominence) are combined with a score taken from an earlier
 * visibility test. Each component is mapped into [0, 1] on its own, then blended with fixed
 * weights 0.34, 0.28, 0.18 and 0.20, which sum to 1. The returned record carries the blend and
 * each component.
 */
package com.quararen.removed.client.placement;

import com.quararen.removed.config.SightingConfig;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * Scores how *noticeable* a candidate position is from its surroundings and its visibility.
 */
public final class NoticeabilityScorer {
    /**
     * Weighted blend of:
     * - openness: local free space around the feet.
     * - sky/light: open sky or sky light above the head.
     * - prominence: height difference from the surrounding ground.
     * - silhouette: how much of the body the visibility test saw.
     */
    public Result score(Level level, Vec3 feetPos, VisibilityTester.Result visibility) {
        BlockPos feet = BlockPos.containing(feetPos);
        double openness = sampleOpenness(level, feet);
        double sky = sampleSkyExposure(level, feet);
        double prominence = sampleProminence(level, feet);
        double silhouette = scoreSilhouette(visibility);
        // Example: openness 0.5, sky 1.0, prominence 0.28 and silhouette 0.0 give 0.17 + 0.28 +
        // 0.0504 + 0 = 0.5004.
        double score = clamp01(0.34 * openness + 0.28 * sky + 0.18 * prominence + 0.20 * silhouette);
        return new Result(score, openness, sky, prominence, silhouette);
    }

    private static double sampleOpenness(Level level, BlockPos feet) {
        int radius = SightingConfig.NOTICEABILITY_SAMPLE_RADIUS;
        int clear = 0;
        int samples = 0;
        // Samples a disc of the configured radius at the feet level and the two levels above. With
        // radius 2 that is 13 columns times 3 levels, or 39 samples.
        for (int dx = -radius; dx <= radius; ++dx) {
            for (int dz = -radius; dz <= radius; ++dz) {
                int horiz2 = dx * dx + dz * dz;
                if (horiz2 > radius * radius) {
                    continue;
                }
                for (int dy = 0; dy <= 2; ++dy) {
                    ++samples;
                    BlockPos sample = feet.offset(dx, dy, dz);
                    // Unloaded samples still count toward the total but never as clear, so
                    // unloaded areas lower openness.
                    if (!level.isLoaded(sample)) {
                        continue;
                    }
                    BlockState state = level.getBlockState(sample);
                    // A block counts as clear only if it neither blocks motion nor occludes.
                    if (!state.blocksMotion() && !state.canOcclude()) {
                        ++clear;
                    }
                }
            }
        }
        if (samples == 0) {
            return 0.0;
        }
        return clamp01((double) clear / samples);
    }

    private static double sampleSkyExposure(Level level, BlockPos feet) {
        BlockPos head = feet.above(2);
        if (!level.isLoaded(head)) {
            return 0.0;
        }
        if (level.canSeeSkyFromBelowWater(head)) {
            return 1.0;
        }
        int skyLight = level.getBrightness(LightLayer.SKY, head);
        // Without open sky, exposure is capped at 0.55. Sky light 15 under a roof gives 0.55, and
        // light 6 gives 0.4.
        return Mth.clamp(skyLight / 15.0, 0.0, 0.55);
    }

    private static double sampleProminence(Level level, BlockPos feet) {
        int samples = 0;
        double heightSum = 0.0;
        int radius = SightingConfig.NOTICEABILITY_SAMPLE_RADIUS;
        for (int dx = -radius; dx <= radius; ++dx) {
            for (int dz = -radius; dz <= radius; ++dz) {
                if (dx == 0 && dz == 0) {
                    continue;
                }
                int horiz2 = dx * dx + dz * dz;
                if (horiz2 > radius * radius) {
                    continue;
                }
                int sx = feet.getX() + dx;
                int sz = feet.getZ() + dz;
                BlockPos columnPos = new BlockPos(sx, feet.getY(), sz);
                if (!level.isLoaded(columnPos)) {
                    continue;
                }
                ++samples;
                // Surface height of each loaded neighbouring column in the disc, with the centre
                // column left out.
                heightSum += level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, sx, sz);
            }
        }
        if (samples == 0) {
            // With no loaded neighbour, prominence falls back to 0.35.
            return 0.35;
        }
        double avgGround = heightSum / samples;
        double delta = Math.abs(feet.getY() - avgGround);
        // Feet within one block of the average ground give 0.28, below the 0.35 base used for
        // larger differences. Example: feet at 70 over an average of 66 give 0.35 + 0.4 = 0.75.
        if (delta < 1.0) {
            return 0.28;
        }
        return clamp01(0.35 + delta / 10.0);
    }

    private static double scoreSilhouette(VisibilityTester.Result visibility) {
        // Partial visibility without the head or upper torso scores 0.08. With either of them,
        // three or more visible points score 0.72 and fewer score 0.45.
        return switch (visibility.classification()) {
            case VISIBLE -> 1.0;
            case PARTIALLY_VISIBLE -> {
                boolean upper = visibility.headVisible() || visibility.upperTorsoVisible();
                if (!upper) {
                    yield 0.08;
                }
                int points = visibility.visiblePointCount();
                yield points >= 3 ? 0.72 : 0.45;
            }
            case OCCLUDED -> 0.0;
        };
    }

    private static double clamp01(double value) {
        return Mth.clamp(value, 0.0, 1.0);
    }

    /** Final score plus its component values. */
    public record Result(
            double score, double openness, double skyExposure, double prominence, double silhouette) {}
}
