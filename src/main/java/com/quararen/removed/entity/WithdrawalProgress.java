package com.quararen.removed.entity;

import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Tracks the withdrawal's forward progress so a wedged body fails fast.
 */
final class WithdrawalProgress {
    private @Nullable Vec3 target;
    private double bestDistance;
    private int idleTicks;

    void reset() {
        this.target = null;
        this.idleTicks = 0;
    }

    boolean stalled(Vec3 nextTarget, double distance) {
        // Stalled after 30 ticks without getting closer to the same target.
        if (this.target == null || this.target.distanceToSqr(nextTarget) > 0.01D) {
            this.target = nextTarget;
            this.bestDistance = distance;
            this.idleTicks = 0;
        } else if (distance < this.bestDistance - 0.08D) {
            this.bestDistance = distance;
            this.idleTicks = 0;
        } else {
            this.idleTicks++;
        }
        return this.idleTicks >= 30;
    }
}
