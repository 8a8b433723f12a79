/*
 * Detects whether a player is steadily closing in on a home position by comparing successive
 * samples. Each sample that moves at least HOME_APPROACH_PROGRESS closer increments a streak, and
 * once the streak is long enough inside three quarters of the home radius, active stays true until
 * a deadline tick.
 */
package com.quararen.removed.memory.place;

import net.minecraft.core.BlockPos;

/** Per-player trend in distance to a home destination. */
public final class HomeApproach {
    private BlockPos previous;
    private BlockPos home;
    private double previousDistance;
    private int approaching;
    private long until = Long.MIN_VALUE;

    public boolean active(long now) {
        return now < until;
    }

    public void sample(BlockPos pos, BlockPos destination, long now) {
        // A null or changed destination, a first sample, or a jump of more than 32 blocks since
        // the last sample (squared distance 1024) starts tracking over with no streak and no
        // active window.
        if (destination == null || !destination.equals(this.home) || this.previous == null
                || this.previous.distSqr(pos) > 1024D) {
            this.home = destination;
            this.approaching = 0;
            this.until = Long.MIN_VALUE;
            this.previous = pos.immutable();
            this.previousDistance = this.home == null ? 0 : Math.sqrt(pos.distSqr(this.home));
            return;
        }

        double distance = Math.sqrt(pos.distSqr(this.home));
        if (this.previousDistance - distance >= PlaceDefaults.HOME_APPROACH_PROGRESS) {
            // With HOME_RADIUS at 64 the player must be within 48 blocks of home; each later
            // qualifying sample pushes the deadline forward again.
            if (++this.approaching >= PlaceDefaults.HOME_APPROACH_SAMPLES && distance <= MineDefaults.HOME_RADIUS * .75D) {
                this.until = now + PlaceDefaults.HOME_ARRIVAL_TICKS;
            }
        } else {
            this.approaching = 0;
            // A sample with too little progress only ends the streak, but moving at least 2 blocks
            // farther away also ends the active window at once.
            if (distance - this.previousDistance >= 2D) {
                this.until = Long.MIN_VALUE;
            }
        }
        this.previous = pos.immutable();
        this.previousDistance = distance;
    }
}
