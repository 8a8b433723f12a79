package com.quararen.removed.client.manifestation.behaviour;

import com.quararen.removed.structure.StructureSafety;

import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Finds a player-built block near the figure's eye for it to look at, preferring close blocks,
 * blocks toward a given point and blocks roughly at eye level. Only loaded positions are searched.
 */
public final class BuildFocusFinder {

    private BuildFocusFinder() {
    }

    /**
     * Finds a build focus near the eye, preferring focuses roughly toward {@code toward} when
     * given. Returns {@code null} when no player-built block is within range.
     */
    public static @Nullable Vec3 findFocus(Level level, Vec3 eye, @Nullable Vec3 toward) {
        BlockPos origin = BlockPos.containing(eye);
        Vec3 best = null;
        double bestScore = Double.NEGATIVE_INFINITY;
        // Searches a cylinder 10 blocks in radius and 4 blocks above and below the eye's block.
        int radius = 10;
        int vertical = 4;
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                // Drops columns outside the circle, leaving 317 columns of 9 positions each.
                if (dx * dx + dz * dz > radius * radius) {
                    continue;
                }
                for (int dy = -vertical; dy <= vertical; dy++) {
                    BlockPos pos = origin.offset(dx, dy, dz);
                    if (!level.isLoaded(pos)) {
                        continue;
                    }
                    BlockState state = level.getBlockState(pos);
                    if (!StructureSafety.looksPlayerBuilt(state)) {
                        continue;
                    }
                    Vec3 focus = Vec3.atCenterOf(pos);
                    double dist = focus.distanceTo(eye);
                    // Skips blocks too close to the eye to look at, and corner positions past the
                    // radius.
                    if (dist < 1.2 || dist > radius + 1.0) {
                        continue;
                    }
                    // Nearness alone scores 1/2.6 ≈ 0.38 at 2 blocks and 1/10.6 ≈ 0.09 at 10
                    // blocks. A direction bonus of up to 0.55 therefore lets a distant block
                    // straight ahead win.
                    double score = 1.0 / (0.6 + dist);
                    if (toward != null) {
                        Vec3 toFocus = focus.subtract(eye).normalize();
                        Vec3 toToward = toward.subtract(eye);
                        double towardLen = toToward.length();
                        // Avoids normalising a zero vector when toward coincides with the eye;
                        // that case gets no direction bonus.
                        if (towardLen > 0.0001) {
                            // Only alignment toward the point adds score; blocks behind are not
                            // penalised.
                            score += 0.55 * Math.max(0.0, toFocus.dot(toToward.scale(1.0 / towardLen)));
                        }
                    }
                    if (focus.y >= eye.y - 0.4 && focus.y <= eye.y + 1.4) {
                        score += 0.2; // prefer roughly eye-level blocks
                    }
                    // Strict comparison: on ties the first position scanned is kept.
                    if (score > bestScore) {
                        bestScore = score;
                        best = focus;
                    }
                }
            }
        }
        return best;
    }

    /**
     * Returns a focus distinct from {@code previous}: when the first candidate is close to the
     * previous one, re-searches from a randomly nudged eye and falls back to the first candidate.
     */
    public static @Nullable Vec3 nextFocus(Level level, Vec3 eye, @Nullable Vec3 toward, @Nullable Vec3 previous) {
        Vec3 found = findFocus(level, eye, toward);
        if (found == null || previous == null) {
            return found;
        }
        // Squared distance, so "close" means within about 1.22 blocks.
        if (found.distanceToSqr(previous) > 1.5) {
            return found;
        }
        double jitter = ThreadLocalRandom.current().nextDouble(2.0 * Math.PI);
        // Shifts the eye 2 blocks horizontally in a random direction. The re-search may still
        // return the same block.
        Vec3 nudgedEye = eye.add(-Math.sin(jitter) * 2.0, 0.0, Math.cos(jitter) * 2.0);
        Vec3 alternate = findFocus(level, nudgedEye, toward);
        return alternate != null ? alternate : found;
    }
}
