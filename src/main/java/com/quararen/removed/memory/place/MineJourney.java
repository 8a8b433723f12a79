/*
 * Follows one player's trip out of a mine through the phases NONE, IN_MINE, LEAVING_MINE and
 * TOWARD_HOME. Each sample either refreshes the last in-mine position, time and home distance, or
 * counts conclusive outside samples. Once enough of them are far enough from the last mine
 * position, the phase advances, and it advances to TOWARD_HOME when the distance to the same home
 * has dropped.
 */
package com.quararen.removed.memory.place;

import net.minecraft.core.BlockPos;

/** Tracks a trip out of a mine: inside it, shortly outside, then measurable progress toward home. */
public final class MineJourney {
    public enum Phase { NONE, IN_MINE, LEAVING_MINE, TOWARD_HOME }

    private Phase phase = Phase.NONE;
    private BlockPos previous, lastMine, home;
    private long lastMineTime;
    private int outside;
    private double homeDistance = Double.NaN;

    public Phase phase() { return this.phase; }

    public void sample(BlockPos pos, long now, boolean inMine, boolean conclusive, BlockPos homeTarget) {
        // A jump of more than 32 blocks between samples drops all progress, but the current
        // position still becomes the new previous sample.
        if (this.previous != null && this.previous.distSqr(pos) > 1024D) reset();
        this.previous = pos.immutable();
        if (inMine) {
            this.phase = Phase.IN_MINE;
            this.lastMine = pos.immutable();
            this.lastMineTime = now;
            this.outside = 0;
            this.home = homeTarget;
            this.homeDistance = this.home == null ? Double.NaN : Math.sqrt(pos.distSqr(this.home));
            return;
        }
        // No mine has been seen since the last reset, so outside samples are ignored.
        if (this.lastMine == null) return;
        // More than JOURNEY_TICKS (2,400) since the last in-mine sample ends the trip.
        if (now - this.lastMineTime > MineDefaults.JOURNEY_TICKS) { reset(); return; }
        // An inconclusive sample breaks the run of outside samples without changing the phase.
        if (!conclusive) { this.outside = 0; return; }
        if (this.home == null && homeTarget != null) {
            this.home = homeTarget;
            this.homeDistance = Math.sqrt(pos.distSqr(this.home));
        }
        // The phase stays IN_MINE until 3 conclusive samples in a row are at least 12 blocks from
        // the last mine position (squared distance 144).
        if (++this.outside >= MineDefaults.EXIT_SAMPLES && pos.distSqr(this.lastMine) >= (double) MineDefaults.EXIT_DISTANCE * MineDefaults.EXIT_DISTANCE) {
            this.phase = Phase.LEAVING_MINE;
            if (this.home != null && this.home.equals(homeTarget)
                    && Math.sqrt(pos.distSqr(this.home)) <= this.homeDistance - MineDefaults.HOME_PROGRESS) {
                this.phase = Phase.TOWARD_HOME;
            }
        }
    }

    private void reset() {
        this.phase = Phase.NONE;
        this.lastMine = null;
        this.home = null;
        this.outside = 0;
        this.homeDistance = Double.NaN;
    }
}
