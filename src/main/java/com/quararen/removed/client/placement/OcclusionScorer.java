/*
 * Rates how well a standing spot hides a figure, combining a visibility result with the blocks
 * around the feet. score samples cover once and passes that value into both the occlusion score
 * and the obviousness penalty, so the two always agree on the surroundings. Fully hidden spots
 * score zero on both. A partially visible spot always gets a higher occlusion score than a fully
 * visible one.
 */
package com.quararen.removed.client.placement;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public final class OcclusionScorer {
    private static final int COVER_RADIUS = 3;
    private static final int COVER_HEIGHT = 2;

    public Result score(final Level level, final Vec3 feetPos, final VisibilityTester.Result visibility) {
        // The cover ratio comes from the block containing the feet, so fractional positions inside
        // one block share a value.
        final double coverScore = sampleCover(level, BlockPos.containing(feetPos));
        final double occlusionScore = scoreOcclusion(visibility, coverScore);
        final double obviousnessPenalty = scoreObviousness(level, feetPos, visibility, coverScore);
        return new Result(occlusionScore, coverScore, obviousnessPenalty);
    }

    private static double scoreOcclusion(final VisibilityTester.Result visibility, final double coverScore) {
        return switch (visibility.classification()) {
            case PARTIALLY_VISIBLE -> {
                // Two visible points is the ideal partial view and scores 1.0. Counts 1 and 3–5
                // score 0.92, and any other count, such as 0 or 6 and above, scores 0.75.
                final double partialBody = switch (visibility.visiblePointCount()) {
                    case 2 -> 1.0;
                    case 1, 3, 4, 5 -> 0.92;
                    default -> 0.75;
                };
                // Example: with two points and cover 0.6, the score is 0.75 × 1.0 + 0.25 × 0.6 =
                // 0.90.
                yield Mth.clamp(0.75 * partialBody + 0.25 * coverScore, 0.0, 1.0);
            }
            // The lowest partial score is 0.5625 (body 0.75 with no cover). The cap of 0.55 keeps
            // every visible spot below it, and even full cover only reaches 0.53.
            case VISIBLE -> Mth.clamp(0.18 + 0.35 * coverScore, 0.0, 0.55);
            case OCCLUDED -> 0.0;
        };
    }

    private static double scoreObviousness(
        final Level level,
        final Vec3 feetPos,
        final VisibilityTester.Result visibility,
        final double coverScore
    ) {
        // The head block is taken 1.62 above the feet, the same eye height the renderer gives the
        // figure.
        final BlockPos headPos = BlockPos.containing(feetPos.x, feetPos.y + 1.62, feetPos.z);
        final boolean openSky = level.canSeeSkyFromBelowWater(headPos);
        return switch (visibility.classification()) {
            // A partial view is penalised only under open sky with at least three visible points,
            // by at most 0.20 when there is no cover.
            case PARTIALLY_VISIBLE ->
                openSky && visibility.visiblePointCount() >= 3 ? Mth.clamp(0.20 * (1.0 - coverScore), 0.0, 1.0) : 0.0;
            // A visible spot under open sky gets a penalty between 0.75 and 1.0, for example 0.95
            // at cover 0.2. Under a roof the penalty stays between 0 and 0.35.
            case VISIBLE -> openSky
                ? Mth.clamp(0.75 + 0.25 * (1.0 - coverScore), 0.0, 1.0)
                : Mth.clamp(0.35 * (1.0 - coverScore), 0.0, 1.0);
            case OCCLUDED -> 0.0;
        };
    }

    /**
     * Checks a disc of 28 columns within radius 3, leaving out the centre column, across three
     * layers from the feet upward. That gives 84 samples.
     */
    private static double sampleCover(final Level level, final BlockPos feetPos) {
        int solids = 0;
        int samples = 0;
        for (int dx = -COVER_RADIUS; dx <= COVER_RADIUS; dx++) {
            for (int dz = -COVER_RADIUS; dz <= COVER_RADIUS; dz++) {
                final int horizSq = dx * dx + dz * dz;
                if (horizSq == 0 || horizSq > COVER_RADIUS * COVER_RADIUS) {
                    continue;
                }
                for (int dy = 0; dy <= COVER_HEIGHT; dy++) {
                    samples++;
                    final BlockPos sample = feetPos.offset(dx, dy, dz);
                    // Unloaded blocks still count toward samples but never toward solids, so they
                    // pull the ratio down.
                    if (!level.isLoaded(sample)) {
                        continue;
                    }
                    final BlockState state = level.getBlockState(sample);
                    if (state.blocksMotion() || state.canOcclude()) {
                        solids++;
                    }
                }
            }
        }
        if (samples == 0) {
            return 0.0;
        }

        final double ratio = (double) solids / samples;
        // Nearly open ground (3 of 84 is about 0.036) gets a flat 0.08.
        if (ratio < 0.04) {
            return 0.08;
        }
        // Mostly enclosed space (64 or more of 84) gets a flat 0.30.
        if (ratio > 0.75) {
            return 0.30;
        }

        // In between, the score is a tent that peaks at ratio 0.28 and falls by the longer side,
        // 0.72. For example, ratio 0.5 gives 1 − 0.22 / 0.72 ≈ 0.69.
        final double peak = 0.28;
        final double dist = Math.abs(ratio - peak);
        final double score = 1.0 - dist / Math.max(peak, 1.0 - peak);
        return Mth.clamp(score, 0.0, 1.0);
    }

    public record Result(double occlusionScore, double coverScore, double obviousnessPenalty) {
    }
}
