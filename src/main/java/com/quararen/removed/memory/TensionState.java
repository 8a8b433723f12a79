/*
 * Holds one player's persisted tension values: play time, update and advancement-poll ticks,
 * reward credits, the current spike window, a calm deadline and a panic flag. It is decoded
 * through CODEC or built with createDefault, and its getters and mutators are then used directly.
 * Every mutator that changes a value runs the optional dirty callback, so an owner that registers
 * one learns when the state needs saving. The callback is not part of CODEC, so it has to be set
 * again after each decode.
 */
package com.quararen.removed.memory;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

/**
 * Persisted per-player tension state. Tracks playtime, spike state, calm and panic flags, and non-negative reward
 * credits.
 */
public final class TensionState {

    /**
     * Every key is optional, so older or partial data still decodes; a missing key takes the same
     * default that createDefault uses, for example -1 for the tick fields and 0 for playTicks and
     * the credits.
     */
    public static final Codec<TensionState> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.LONG.optionalFieldOf("playTicks", 0L).forGetter(TensionState::playTicks),
            Codec.LONG.optionalFieldOf("lastUpdateTick", -1L).forGetter(TensionState::lastUpdateTick),
            Codec.LONG.optionalFieldOf("cyclePhaseOffsetTicks", -1L)
        .forGetter(TensionState::cyclePhaseOffsetTicks),
            Codec.DOUBLE.optionalFieldOf("explorationCredit", 0.0D).forGetter(TensionState::explorationCredit),
            Codec.DOUBLE.optionalFieldOf("progressCredit", 0.0D).forGetter(TensionState::progressCredit),
            Codec.INT.optionalFieldOf("advancementsCounted", -1).forGetter(TensionState::advancementsCounted),
            Codec.LONG.optionalFieldOf("lastAdvancementPollTick", -1L)
        .forGetter(TensionState::lastAdvancementPollTick),
            Codec.DOUBLE.optionalFieldOf("spikeMagnitude", 0.0D).forGetter(TensionState::spikeMagnitude),
            Codec.LONG.optionalFieldOf("spikeStartedPlayTicks", -1L).forGetter(TensionState::spikeStartedPlayTicks),
            Codec.LONG.optionalFieldOf("spikeEndsPlayTicks", -1L).forGetter(TensionState::spikeEndsPlayTicks),
            Codec.LONG.optionalFieldOf("calmUntilTick", -1L).forGetter(TensionState::calmUntilTick),
            Codec.BOOL.optionalFieldOf("panicActive", false).forGetter(TensionState::panicActive)
    ).apply(instance, TensionState::new));

    private long playTicks;
    private long lastUpdateTick;
    private long cyclePhaseOffsetTicks;
    private double explorationCredit;
    private double progressCredit;
    private int advancementsCounted;
    private long lastAdvancementPollTick;
    private double spikeMagnitude;
    private long spikeStartedPlayTicks;
    private long spikeEndsPlayTicks;
    private long calmUntilTick;
    private boolean panicActive;
    /**
     * Not serialized and null until setDirtyCallback is called, so changes made before then are
     * not reported.
     */
    private Runnable dirtyCallback;

    private TensionState(
            long playTicks,
            long lastUpdateTick,
            long cyclePhaseOffsetTicks,
            double explorationCredit,
            double progressCredit,
            int advancementsCounted,
            long lastAdvancementPollTick,
            double spikeMagnitude,
            long spikeStartedPlayTicks,
            long spikeEndsPlayTicks,
            long calmUntilTick,
            boolean panicActive
    ) {
        this.playTicks = playTicks;
        this.lastUpdateTick = lastUpdateTick;
        this.cyclePhaseOffsetTicks = cyclePhaseOffsetTicks;
        this.explorationCredit = explorationCredit;
        this.progressCredit = progressCredit;
        this.advancementsCounted = advancementsCounted;
        this.lastAdvancementPollTick = lastAdvancementPollTick;
        this.spikeMagnitude = spikeMagnitude;
        this.spikeStartedPlayTicks = spikeStartedPlayTicks;
        this.spikeEndsPlayTicks = spikeEndsPlayTicks;
        this.calmUntilTick = calmUntilTick;
        this.panicActive = panicActive;
    }

    public static TensionState createDefault() {
        // Arguments follow the constructor's order, which matches the CODEC defaults field by
        // field.
        return new TensionState(0L, -1L, -1L, 0.0D, 0.0D, -1, -1L, 0.0D, -1L, -1L, -1L, false);
    }

    public void setDirtyCallback(Runnable dirtyCallback) {
        this.dirtyCallback = dirtyCallback;
    }

    /**
     * A null callback is skipped, so the state can be changed before an owner attaches.
     */
    private void markDirty() {
        if (this.dirtyCallback != null) {
            this.dirtyCallback.run();
        }
    }

    public long playTicks() {
        return this.playTicks;
    }

    public void addPlayTicks(long delta) {
        // Zero or negative deltas are ignored and do not mark the state dirty, so playTicks never
        // decreases through this method.
        if (delta <= 0L) {
            return;
        }

        this.playTicks += delta;
        this.markDirty();
    }

    public long lastUpdateTick() {
        return this.lastUpdateTick;
    }

    public void setLastUpdateTick(long tick) {
        // This setter and the other plain setters mark dirty even when the new value equals the
        // old one.
        this.lastUpdateTick = tick;
        this.markDirty();
    }

    public long cyclePhaseOffsetTicks() {
        return this.cyclePhaseOffsetTicks;
    }

    public void setCyclePhaseOffsetTicks(long ticks) {
        this.cyclePhaseOffsetTicks = ticks;
        this.markDirty();
    }

    public double explorationCredit() {
        return this.explorationCredit;
    }

    public void setExplorationCredit(double credit) {
        // Negative credit is stored as 0, for example setExplorationCredit(-3.5) leaves 0.0;
        // setProgressCredit clamps the same way.
        this.explorationCredit = Math.max(0.0D, credit);
        this.markDirty();
    }

    public double progressCredit() {
        return this.progressCredit;
    }

    public void setProgressCredit(double credit) {
        this.progressCredit = Math.max(0.0D, credit);
        this.markDirty();
    }

    public int advancementsCounted() {
        return this.advancementsCounted;
    }

    public void setAdvancementsCounted(int count) {
        this.advancementsCounted = count;
        this.markDirty();
    }

    public long lastAdvancementPollTick() {
        return this.lastAdvancementPollTick;
    }

    public void setLastAdvancementPollTick(long tick) {
        this.lastAdvancementPollTick = tick;
        this.markDirty();
    }

    public double spikeMagnitude() {
        return this.spikeMagnitude;
    }

    public long spikeStartedPlayTicks() {
        return this.spikeStartedPlayTicks;
    }

    public long spikeEndsPlayTicks() {
        return this.spikeEndsPlayTicks;
    }

    public void beginSpike(double magnitude, long startPlayTicks, long endPlayTicks) {
        // The only way to change the three spike fields, so they are always replaced together; the
        // magnitude is clamped at 0, but the start and end ticks are stored without any ordering
        // check.
        this.spikeMagnitude = Math.max(0.0D, magnitude);
        this.spikeStartedPlayTicks = startPlayTicks;
        this.spikeEndsPlayTicks = endPlayTicks;
        this.markDirty();
    }

    public long calmUntilTick() {
        return this.calmUntilTick;
    }

    public void setCalmUntilTick(long tick) {
        this.calmUntilTick = tick;
        this.markDirty();
    }

    public boolean panicActive() {
        return this.panicActive;
    }

    public void setPanicActive(boolean active) {
        // Unlike the other setters, this one returns early when the flag already has the requested
        // value, so repeated calls do not mark the state dirty.
        if (this.panicActive == active) {
            return;
        }

        this.panicActive = active;
        this.markDirty();
    }
}
