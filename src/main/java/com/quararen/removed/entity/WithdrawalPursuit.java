/*
 * Ramps a speed from 1.36 toward 2.35 while chasing() keeps reporting pursuit, and decays it twice
 * as fast once pursuit stops.
 */
package com.quararen.removed.entity;

import net.minecraft.world.phys.Vec3;

public final class WithdrawalPursuit {
    private static final double APPROACH_RANGE = 48.0D;

    private int ticks;

    public void reset() {
        this.ticks = 0;
    }

    public void tick(boolean chasing) {
        this.ticks = chasing ? Math.min(400, this.ticks + 1) : Math.max(0, this.ticks - 2);
    }

    public double speed() {
        // At 200 ticks this gives 1.36 + 0.99 * 0.5, about 1.86.
        return 1.36D + 0.99D * this.ticks / 400.0D;
    }

    public static boolean chasing(Vec3 previous, Vec3 viewer, Vec3 figure) {
        if (previous == null || viewer.distanceTo(figure) > APPROACH_RANGE) {
            return false;
        }
        Vec3 movement = viewer.subtract(previous).multiply(1.0D, 0.0D, 1.0D);
        Vec3 direction = figure.subtract(viewer).multiply(1.0D, 0.0D, 1.0D).normalize();
        // Requires a horizontal step under two blocks with at least 0.16 of it toward the figure.
        return movement.lengthSqr() < 4.0D && movement.dot(direction) >= 0.16D;
    }
}
