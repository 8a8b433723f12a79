package com.quararen.removed.director;

/**
 * Pure pacing math — no Minecraft types, so it is unit-testable without a
 * server.
 */
public final class PacingMath {
    private PacingMath() {
    }

    /**
     * Reference session length, in director evaluation windows. "Expected events
     * per session" figures are quoted against this length.
     */
    public static int evaluationsPerReferenceSession() {
        return 4800;
    }

    /**
     * Expected event count for a session of
     * {@link #evaluationsPerReferenceSession()} evaluation windows.
     *
     * <p>Each evaluation is treated as firing with probability {@code w / (4000 + w)}.
     * This is a closed form, not a Monte Carlo.
     */
    public static double expectedEventsPerSession(double avgTotalContextWeight) {
        // With avgTotalContextWeight 4000 each window fires with probability 0.5, giving 2400
        // expected events. A weight of 0 gives 0. A weight of -4000 or lower returns 0 instead of
        // dividing by zero or flipping sign.
        double denom = DirectorDefaults.NO_EVENT_BASE_WEIGHT + avgTotalContextWeight;
        if (denom <= 0.0) {
            return 0.0;
        }
        return evaluationsPerReferenceSession()
                * (avgTotalContextWeight / denom);
    }

    /**
     * Eligibility multiplier on the on-screen sighting category: the steep
     * {@link #sightingCurve}, raised by 1.6 while the panic band is latched and
     * otherwise halved at or below tension 0.35.
     */
    public static double sightingEligibility(double tension, boolean panicBandLatched) {
        double t = clamp(tension);
        double curve = sightingCurve(t);
        // The panic check comes first, so a latched panic at low tension gets the 1.6 lift and not
        // the 0.5 cut. At tension 0.3 the floor 0.01 becomes 0.005 unlatched and 0.016 latched.
        if (panicBandLatched) {
            // Panic makes a sighting more likely.
            curve *= DirectorDefaults.TENSION_PANIC_SIGHTING_BONUS;
        } else if (t <= DirectorDefaults.TENSION_CALM_BAND_MAX) {
            // Very low tension is quieter still than the curve's floor.
            curve *= DirectorDefaults.TENSION_CALM_SIGHTING_DAMP;
        }
        return curve;
    }

    /**
     * Sighting eligibility for a player who has not been offered a sighting yet.
     *
     * <p>Once play time passes 144,000 ticks with no sighting offered, a floor
     * ramps from 0 up to 12 over the following 144,000 ticks; the ordinary
     * eligibility wins whenever it is higher.
     */
    public static double introductionSightingEligibility(long playTicks, int sightingsOffered,
                                                         double ordinarySightingEligibility) {
        if (sightingsOffered <= 0 && playTicks > DirectorDefaults.INTRODUCTION_START_PLAY_TICKS) {
            // The floor starts only after 144,000 ticks. At 216,000 ticks ramp is 0.5 and the floor
            // is 6. From 288,000 ticks the clamp holds it at 12. A negative sightingsOffered
            // counts as none offered.
            double ramp = clamp((playTicks - DirectorDefaults.INTRODUCTION_START_PLAY_TICKS) / 144_000.0);
            return Math.max(ordinarySightingEligibility, ramp * DirectorDefaults.INTRODUCTION_SIGHTING_ELIGIBILITY);
        }
        return ordinarySightingEligibility;
    }

    /**
     * Phenomena are blocked below tension 0.5 and otherwise follow the sighting
     * eligibility.
     */
    public static double phenomenonEligibility(double tension, boolean panicBandLatched) {
        double t = clamp(tension);
        // The 0.35 halving in sightingEligibility never applies here because t is at least 0.5. At
        // t = 0.5 the cubic is below the floor, so the result is 0.01, or 0.016 while latched.
        if (t < DirectorDefaults.TENSION_PHENOMENON_GATE) {
            return DirectorDefaults.TENSION_PHENOMENON_ELIGIBILITY_FLOOR;
        }
        return sightingEligibility(t, panicBandLatched);
    }

    /**
     * Ambient beats follow the generic curve, lifted by 1.25 while the panic band
     * is latched.
     */
    public static double ambientEligibility(double tension, boolean panicBandLatched) {
        double base = genericEligibility(tension);
        if (panicBandLatched) {
            base *= DirectorDefaults.TENSION_PANIC_AMBIENT_BONUS;
        }
        return base;
    }

    /** Generic linear tension curve for non-sighting categories: 0.25 at rest up to 1.0. */
    public static double genericEligibility(double tension) {
        double t = clamp(tension);
        // Tension 0 gives 0.25, 0.5 gives 0.625, and 1 gives 1.0.
        return 0.25 + t * 0.75;
    }

    /**
     * The sighting-occurrence curve. Non-linear: a flat floor of 0.01 up to the
     * knee at 0.45, then a cubic ramp to 1 at max tension.
     */
    public static double sightingCurve(double tension) {
        final double sightingCurveStart = DirectorDefaults.TENSION_SIGHTING_KNEE;
        final double sightingCurveFloor = DirectorDefaults.TENSION_SIGHTING_ELIGIBILITY_FLOOR;

        double t = clamp(tension);
        if (t <= sightingCurveStart) {
            return sightingCurveFloor;
        }
        // u lies in (0,1]. The 1e-6 guard keeps the division finite if the knee were set to 1. At
        // t = 0.725, u = 0.5 and the curve is 0.125. The cube only passes the 0.01 floor once u is
        // about 0.215, which is t of about 0.568.
        double u = (t - sightingCurveStart) / Math.max(1.0e-6, 1.0 - sightingCurveStart);
        double smooth = Math.pow(u, DirectorDefaults.TENSION_SIGHTING_EXPONENT);
        return Math.max(sightingCurveFloor, DirectorDefaults.TENSION_SIGHTING_ELIGIBILITY_MAX * smooth);
    }

    /**
     * Nighttime slightly raises sighting eligibility.
     */
    public static double nightSightingFactor(boolean night) {
        return night ? DirectorDefaults.CTX_NIGHT_SIGHTING : 1.0;
    }

    // --- cycle wave ---

    /**
     * Composite long-run tension offset, in play ticks. The cycle is a sum of two
     * non-harmonic waves so the tension trace never repeats on a fixed grid: a slow
     * swell ({@code 0.62 · wave(p_long)}, 6,480,000-tick period) plus a faster
     * wobble ({@code 0.10 · wave(p_short)}, 936,000-tick period), both shifted by
     * the player's cycle phase offset.
     */
    public static double cycleOffset(long playTicks, long cyclePhaseOffsetTicks) {
        final long p_long = DirectorDefaults.TENSION_CYCLE_PERIOD_TICKS;
        final long p_short = DirectorDefaults.TENSION_CYCLE_SUB_PERIOD_TICKS;
        final double a_long = DirectorDefaults.TENSION_CYCLE_AMPLITUDE;
        final double a_short = DirectorDefaults.TENSION_CYCLE_SUB_AMPLITUDE;
        // A negative offset means "not yet set" and is treated as 0. Both waves peaking together
        // give at most 0.62 + 0.10 = 0.72.
        long phase = playTicks + Math.max(0L, cyclePhaseOffsetTicks);
        return a_long * shapedCycle(phase, p_long)
                + a_short * shapedCycle(phase, p_short);
    }

    /**
     * One swell, in [0,1], arcing calm → spike → calm across {@code periodTicks}.
     * The p=2.2 shaping keeps most of the period near the low floor with a single
     * ramp into the peak.
     */
    public static double shapedCycle(long playTicks, long periodTicks) {
        if (periodTicks <= 0) {
            return 0.0;
        }
        // floorMod keeps the phase in [0,1) even for negative tick counts. Phase 0.5 gives wave 1
        // and result 1. Phase 0.25 gives wave 0.5 and result 0.5^2.2, about 0.218.
        double phase = Math.floorMod(playTicks, periodTicks) / (double) periodTicks;
        double wave = 0.5 * (1.0 - Math.cos(2.0 * Math.PI * phase)); // 0 calm -> 1 spike
        return Math.pow(wave, DirectorDefaults.TENSION_CYCLE_SHARPNESS);
    }

    // --- player-state-driven stimulus ---

    /**
     * Tension added on top of the cycle by what the player is actually <i>doing</i>:
     * exploration credit and progression credit.
     *
     * <p>Both saturate — {@code X / (X + K)} — so stimulus approaches but never
     * exceeds {@code amp_stimulus} (0.18). A player who gains no credit simply
     * coasts to the cycle.
     */
    public static double stimulusOffset(double explorationCredit, double progressCredit) {
        double s = explorationCredit + progressCredit;
        if (s <= 0.0) {
            return 0.0;
        }
        final double amp_stimulus = DirectorDefaults.TENSION_STIMULUS_MAX;
        final double k_stimulus = DirectorDefaults.TENSION_STIMULUS_HALF_CREDIT;
        // A credit sum of 3 (equal to K) gives half the amplitude, 0.09. A zero or negative sum
        // adds nothing.
        return amp_stimulus * s / (s + k_stimulus);
    }

    /**
     * Full tension target: baseline + cycle + stimulus + spike carry, then the
     * calm-window and post-spike-refractory holdbacks cap it. This is the one
     * formula {@link TensionModel#tick} and {@link TensionModel#targetTension} share.
     */
    public static double assembleTarget(long playTicks, long cyclePhaseOffsetTicks,
                                        double explorationCredit, double progressCredit,
                                        boolean spikeActive, double spikeMagnitude,
                                        boolean calmWindowActive, boolean postSpikeRefractory) {
        final double baseline = DirectorDefaults.TENSION_TARGET_FLOOR;
        final double enterSpikeCalmTarget = DirectorDefaults.TENSION_CALM_CEILING;
        final double postSpikeCalmTarget = DirectorDefaults.TENSION_SPIKE_REFRACTORY_CEILING;

        double target = baseline
                + cycleOffset(playTicks, cyclePhaseOffsetTicks)
                + stimulusOffset(explorationCredit, progressCredit);
        if (spikeActive) {
            target += spikeMagnitude;
        }
        // The calm caps are applied after the spike carry, so a calm window or refractory period
        // overrides an active spike. Without a spike the sum is at most 0.06 + 0.72 + just under
        // 0.18, which is below 0.96.
        if (calmWindowActive) {
            target = Math.min(target, enterSpikeCalmTarget);
        }
        if (postSpikeRefractory) {
            target = Math.min(target, postSpikeCalmTarget);
        }
        return clamp(target);
    }

    /**
     * Moves {@code current} toward {@code target} by a fraction {@code 1 - 0.5^(Δt/halfLife)}
     * over play-time {@code playDelta} with the given half-life, then clamps to [0,1].
     * A non-positive half-life settles instantly.
     */
    public static double relaxToward(double current, double target, long playDelta, double halfLifeTicks) {
        if (halfLifeTicks <= 0.0) {
            return clamp(target);
        }
        // A playDelta equal to the half-life moves exactly halfway. A 200-tick step at a
        // 24,000-tick half-life moves about 0.58% of the gap.
        double toward = 1.0 - Math.pow(0.5, playDelta / halfLifeTicks);
        return clamp(current + (target - current) * toward);
    }

    public static double clamp(double d) {
        // NaN fails both comparisons and is returned unchanged.
        return d < 0 ? 0 : (d > 1 ? 1 : d);
    }
}
