/*
 * Casts six rays from an eye position to points on a standing figure whose feet are at feetPos,
 * and counts how many arrive unblocked. The points are the head, upper torso, lower torso and
 * feet, plus two arm points set sideways from the line of sight. All six clear gives VISIBLE, none
 * gives OCCLUDED, and any other count gives PARTIALLY_VISIBLE.
 */
package com.quararen.removed.client.placement;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class VisibilityTester {
    private static final double HEAD_Y = 1.62D;
    private static final double UPPER_TORSO_Y = 1.20D;
    private static final double LOWER_TORSO_Y = 0.70D;
    private static final double FEET_Y = 0.10D;
    private static final double SHOULDER_OFFSET = 0.28D;

    public Result test(Level level, Vec3 eyePos, Vec3 feetPos, Entity viewer) {
        Vec3 shoulderRight = shoulderRight(eyePos, feetPos);
        // The arm points lie 0.28 to either side of feetPos along the sideways vector, and are
        // then raised to upper-torso height.
        Vec3 shoulderLeft = feetPos.add(shoulderRight.scale(-SHOULDER_OFFSET));
        Vec3 shoulderRightPos = feetPos.add(shoulderRight.scale(SHOULDER_OFFSET));

        boolean head = isClear(level, eyePos, feetPos.add(0.0D, HEAD_Y, 0.0D), viewer);
        boolean upperTorso = isClear(level, eyePos, feetPos.add(0.0D, UPPER_TORSO_Y, 0.0D), viewer);
        boolean lowerTorso = isClear(level, eyePos, feetPos.add(0.0D, LOWER_TORSO_Y, 0.0D), viewer);
        boolean feet = isClear(level, eyePos, feetPos.add(0.0D, FEET_Y, 0.0D), viewer);
        boolean leftArm = isClear(level, eyePos, shoulderLeft.add(0.0D, UPPER_TORSO_Y, 0.0D), viewer);
        boolean rightArm = isClear(level, eyePos, shoulderRightPos.add(0.0D, UPPER_TORSO_Y, 0.0D), viewer);

        // The count runs from 0 to 6, and the arm rays add to it even though Result keeps no flag
        // for them.
        int visibleCount = (head ? 1 : 0)
            + (upperTorso ? 1 : 0)
            + (lowerTorso ? 1 : 0)
            + (feet ? 1 : 0)
            + (leftArm ? 1 : 0)
            + (rightArm ? 1 : 0);

        VisibilityClass classification;
        if (visibleCount == 6) {
            classification = VisibilityClass.VISIBLE;
        } else if (visibleCount == 0) {
            classification = VisibilityClass.OCCLUDED;
        } else {
            classification = VisibilityClass.PARTIALLY_VISIBLE;
        }

        return new Result(classification, visibleCount, head, upperTorso, lowerTorso, feet);
    }

    // Horizontal unit vector perpendicular to the line of sight; falls back to +X when looking straight down/up.
    private static Vec3 shoulderRight(Vec3 eyePos, Vec3 feetPos) {
        // Feet at (0, y, 3) from an eye at the origin give dx=0, dz=3, horiz=3, so the result is
        // (1, 0, 0), which has a zero dot product with (dx, dz).
        double dx = feetPos.x - eyePos.x;
        double dz = feetPos.z - eyePos.z;
        double horiz = Math.sqrt((dx * dx) + (dz * dz));
        if (horiz < 0.0001D) {
            return new Vec3(1.0D, 0.0D, 0.0D);
        }
        return new Vec3(dz / horiz, 0.0D, -dx / horiz);
    }

    private static boolean isClear(Level level, Vec3 from, Vec3 to, Entity viewer) {
        // Rays test visual block shapes, ignore fluids, and use the viewer as the collision
        // context.
        HitResult hit = level.clip(new ClipContext(from, to, ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, viewer));
        if (hit.getType() == HitResult.Type.MISS) {
            return true;
        }
        // A hit within a small tolerance of the target still counts as clear.
        double reachSq = from.distanceToSqr(to);
        double hitSq = from.distanceToSqr(hit.getLocation());
        // The 0.05 margin is applied to squared distances, so at reach 10 a hit counts as clear
        // only from about 9.999875 on.
        return hitSq >= reachSq - Mth.square(0.05D);
    }

    public record Result(
        VisibilityClass classification,
        int visiblePointCount,
        boolean headVisible,
        boolean upperTorsoVisible,
        boolean lowerTorsoVisible,
        boolean feetVisible
    ) {
    }
}
