/*
 * Decides whether the logs of one trunk column hide a body from an eye. isHiddenByTrunk collects
 * the world-space collision boxes of the loaded log blocks from 12 below to 16 above the trunk
 * position, then hidesBody requires the sight line to every sample point on the body to be cut by
 * one of them.
 */
package com.quararen.removed.world;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Cover checks against the log column of a single tree trunk. Only logs in that column may hide
 * the body; other blocks on the line of sight are not considered.
 */
public final class TreeCrossingCover {
    private TreeCrossingCover() {
    }

    public static boolean isHiddenByTrunk(Level level, Vec3 eye, Vec3 feet, BlockPos trunk, Entity viewer) {
        List<AABB> logs = new ArrayList<>();
        for (int dy = -12; dy <= 16; dy++) {
            BlockPos pos = trunk.offset(0, dy, 0);
            if (!level.isLoaded(pos)) {
                continue;
            }

            BlockState state = level.getBlockState(pos);
            if (!state.is(BlockTags.LOGS)) {
                continue;
            }

            // Collision boxes are block-local, so each one is moved by the block position before
            // use.
            for (AABB box : state.getCollisionShape(level, pos).toAabbs()) {
                logs.add(box.move(pos.getX(), pos.getY(), pos.getZ()));
            }
        }

        return hidesBody(eye, feet, logs);
    }

    public static boolean hidesBody(Vec3 eye, Vec3 feet, List<AABB> cover) {
        // 36 samples: four heights from feet to head times a 3 by 3 grid of ±0.48 around the feet;
        // one unblocked sample makes the body visible.
        for (double y : new double[]{0.06D, 0.6D, 1.2D, 1.8D}) {
            for (double x : new double[]{-0.48D, 0.0D, 0.48D}) {
                for (double z : new double[]{-0.48D, 0.0D, 0.48D}) {
                    Vec3 sample = feet.add(x, y, z);
                    boolean blocked = false;
                    for (AABB box : cover) {
                        Optional<Vec3> hit = box.clip(eye, sample);
                        // A box around the eye is ignored, and the hit must be strictly nearer
                        // than the sample, so a box that only touches the sample point does not
                        // hide it.
                        if (!box.contains(eye) && hit.isPresent()
                                && hit.get().distanceToSqr(eye) < sample.distanceToSqr(eye) - 1.0E-6D) {
                            blocked = true;
                            break;
                        }
                    }
                    if (!blocked) {
                        return false;
                    }
                }
            }
        }

        // Reaching here means every sample was blocked; an empty list never gets here, since its
        // first sample is never blocked.
        return !cover.isEmpty();
    }
}
