package com.quararen.removed.director;

import com.quararen.removed.event.BeatFamily;
import com.quararen.removed.event.EventContext;
import com.quararen.removed.memory.EventRecord;

import java.util.Objects;
import java.util.UUID;

/**
 * <b>Suppression model</b>: a soft multiplicative penalty on candidate
 * scoring based on <em>perceived</em> repetition of the same family — different
 * from {@link RepetitionPenalty} (which tracks raw repetition of the same event,
 * location, or player), this asks "did something like this just happen?" using
 * each record's {@code category} plus a pairwise
 * {@linkplain #strength similarity matrix}. Higher tension shortens the exposure
 * half-life, weakening the effect.
 *
 * <p>Later candidates are <b>dampened, never discarded</b>: the multiplicative
 * form plus a hard floor make exclusion impossible no matter how many
 * suppressors stack up.
 *
 * <p>Each exposure decays by half per working half-life and is ignored entirely
 * once it is older than six base half-lives.
 */
public final class SuppressionModel {
    private SuppressionModel() {
    }

    /**
     * Family weight for where the candidate sits in the escalation catalog.
     * All families are currently weighted equally.
     */
    static double familyWeight(BeatFamily family) {
        // This switch expression has no default, so a new BeatFamily constant fails to compile
        // until it is listed here.
        return switch (family) {
            case AMBIENT -> DirectorDefaults.FAMILY_WEIGHT_AMBIENT;
            case SIGHTING -> DirectorDefaults.FAMILY_WEIGHT_SIGHTING;
            case PHENOMENON -> DirectorDefaults.FAMILY_WEIGHT_PHENOMENON;
            case EVIDENCE -> DirectorDefaults.FAMILY_WEIGHT_EVIDENCE;
        };
    }

    /**
     * Suppression factor for {@code candidate} given {@code ctx}'s history for the
     * same target player. Lower = heavier suppression.
     * Clamped to {@code FACTOR_FLOOR} so no candidate is ever hard-blocked.
     */
    public static double factor(EventContext ctx, BeatFamily candidate) {
        Objects.requireNonNull(ctx, "context");
        Objects.requireNonNull(candidate, "candidate");
        long now = ctx.gameTime();
        double tension = PacingMath.clamp(ctx.memory().tension());
        // Higher tension = shorter exposure half-life = suppressors fade
        // faster = escalation stays dense rather than suppressing itself.
        double halfLife = Math.max(1.0, HALF_LIFE_TICKS * (1.0 - TENSION_HALF_LIFE_SCALE * tension));

        UUID targetId = ctx.target().getUUID();
        double factor = 1.0;
        for (EventRecord record : ctx.worldState().eventHistory().recent()) {
            if (!record.targetPlayer().equals(targetId)) {
                continue;
            }
            long ago = now - record.gameTime();
            // The age cutoff always uses the base half-life (72,000 ticks), whatever the tension.
            // Records stamped in the future are skipped.
            if (ago < 0 || ago > HALF_LIFE_TICKS * 6) {
                continue;
            }
            double strength = strength(record.category(), candidate);
            if (strength <= 0.0) {
                continue;
            }
            // A 0.95-strength exposure one working half-life old contributes 1 − 0.475 = 0.525.
            // Two such exposures give about 0.276. No strength reaches 1, so each term stays
            // positive before the floor is applied.
            factor *= 1.0 - strength * Math.pow(0.5, ago / halfLife);
        }
        return Math.max(factor, FACTOR_FLOOR);
    }

    /**
     * Strength S(c<sub>i</sub>, c<sub>j</sub>) — 0 (no perceived repetition)
     * through 1 (near-duplicate sensation) — keyed on the manifestation-slot
     * boundary, with evidence and ambient handled separately.
     */
    static double strength(BeatFamily from, BeatFamily to) {
        // The matrix is not symmetric. On-screen followed by evidence is 0.5, but evidence
        // followed by on-screen is 0.4.
        boolean fromOnScreen = from.usesManifestationSlot();
        boolean toOnScreen = to.usesManifestationSlot();
        if (fromOnScreen) {
            if (toOnScreen) {
                return DirectorDefaults.SUPPRESS_ONSCREEN_ONSCREEN;
            }
            return to == BeatFamily.EVIDENCE ? DirectorDefaults.SUPPRESS_ONSCREEN_EVIDENCE : DirectorDefaults.SUPPRESS_ONSCREEN_AMBIENT;
        }
        if (from == BeatFamily.EVIDENCE) {
            if (to == BeatFamily.EVIDENCE) {
                return DirectorDefaults.SUPPRESS_EVIDENCE_EVIDENCE;
            }
            return toOnScreen ? DirectorDefaults.SUPPRESS_EVIDENCE_ONSCREEN : DirectorDefaults.SUPPRESS_EVIDENCE_AMBIENT;
        }
        // This branch covers every family that is neither on-screen nor evidence.
        return to == BeatFamily.AMBIENT ? DirectorDefaults.SUPPRESS_AMBIENT_AMBIENT : DirectorDefaults.SUPPRESS_AMBIENT_OTHER;
    }

    /** Base exposure half-life: ten minutes of game time. */
    static final double HALF_LIFE_TICKS = DirectorDefaults.SUPPRESSION_RECOVERY_HALF_LIFE_TICKS;
    /** At tension 1.0 the working half-life drops to 65% of {@link #HALF_LIFE_TICKS}. */
    static final double TENSION_HALF_LIFE_SCALE = DirectorDefaults.SUPPRESSION_RECOVERY_TENSION_FACTOR;
    /**
     * Floor — soft dampening only, never a hard block: every candidate stays
     * possible, just proportionally less favorable than a fresh one.
     */
    static final double FACTOR_FLOOR = DirectorDefaults.SUPPRESSION_MIN_FACTOR;
}
