/*
 * Tracks one sighting of a manifestation for a target player. It holds identity, the last synced
 * position, per-tick counters advanced by callers and an audio helper owned by each instance.
 * autoDepartureTicks is fixed at construction and is at least 1. visibleTicks and ageTicks only
 * grow. unseenTicks can be reset, and the look-away, lost-sight and streak counters are set
 * directly by callers.
 */
package com.quararen.removed.client.manifestation;

import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Mutable per-target sighting state.
 */
public final class ActiveSighting {
    private final UUID targetPlayer;
    private final int manifestationId;
    private final int autoDepartureTicks;
    private double x;
    private double y;
    private double z;
    private boolean likelyObserved;
    private int visibleTicks;
    private int unseenTicks;
    private int ageTicks;
    private int lookAwayTicks;
    private int losLostTicks;
    private int observationStreak;

    /**
     * One audio helper per sighting, exposed only within the package.
     */
    private final NearbySightingAudio audio = new NearbySightingAudio();

    NearbySightingAudio audio() {
        return audio;
    }

    public ActiveSighting(UUID targetPlayer, int manifestationId, double x, double y, double z) {
        // Random auto-departure delay of 600 to 1200 ticks.
        this(targetPlayer, manifestationId, x, y, z,
                ThreadLocalRandom.current().nextInt(600, 1201));
    }

    public ActiveSighting(UUID targetPlayer, int manifestationId, double x, double y, double z,
                          int autoDepartureTicks) {
        this.targetPlayer = targetPlayer;
        this.manifestationId = manifestationId;
        this.x = x;
        this.y = y;
        this.z = z;
        // Zero or negative values are clamped to 1.
        this.autoDepartureTicks = Math.max(1, autoDepartureTicks);
    }

    public UUID targetPlayer() {
        return targetPlayer;
    }

    public int manifestationId() {
        return manifestationId;
    }

    public int autoDepartureTicks() {
        return autoDepartureTicks;
    }

    public double x() {
        return x;
    }

    public double y() {
        return y;
    }

    public double z() {
        return z;
    }

    public boolean likelyObserved() {
        return likelyObserved;
    }

    public void setLikelyObserved(boolean likelyObserved) {
        this.likelyObserved = likelyObserved;
    }

    public int visibleTicks() {
        return visibleTicks;
    }

    public int unseenTicks() {
        return unseenTicks;
    }

    public int ageTicks() {
        return ageTicks;
    }

    public int lookAwayTicks() {
        return lookAwayTicks;
    }

    public int losLostTicks() {
        return losLostTicks;
    }

    public int observationStreak() {
        return observationStreak;
    }

    public void setObservationStreak(int observationStreak) {
        this.observationStreak = observationStreak;
    }

    public void setLookAwayTicks(int lookAwayTicks) {
        this.lookAwayTicks = lookAwayTicks;
    }

    public void setLosLostTicks(int losLostTicks) {
        this.losLostTicks = losLostTicks;
    }

    public void tickAge() {
        ageTicks++;
    }

    /**
     * This count is cumulative and has no reset, unlike unseenTicks.
     */
    public void markVisibleThisTick() {
        visibleTicks++;
    }

    public void clearUnseen() {
        unseenTicks = 0;
    }

    public void markUnseenThisTick() {
        unseenTicks++;
    }

    /**
     * Position changes after construction only through this method.
     */
    public void syncPosition(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
