package com.quararen.removed.entity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Chooses how a withdrawing entity leaves the viewer: cover, a cliff drop or an opening found by
 * the survey are scored by path cost; a tunnel, pillar or dig is used in emergencies, and a tunnel
 * may also replace a plain path-around.
 */
final class WithdrawalExitPlanner {
    enum ExitType { COVER, CLIFF_DROP, PILLAR, DIG, TUNNEL, PATH_AROUND }

    record ExitPlan(ExitType type, @Nullable Vec3 goal, @Nullable Vec3 approach,
                    WithdrawalEscapeActions.@Nullable Kind escape) {
        ExitPlan(ExitType type, @Nullable Vec3 goal, WithdrawalEscapeActions.@Nullable Kind escape) {
            this(type, goal, null, escape);
        }
    }

    private WithdrawalExitPlanner() {}

    static ExitPlan choose(ServerLevel level, ServerPlayer viewer, HerobrinePathingEntity entity, double closingRate) {
        WithdrawalGoalPlanner.Survey survey = WithdrawalGoalPlanner.survey(level, viewer, entity.position(),
                entity.failedWithdrawalGoal());
        double distance = viewer.distanceTo(entity);
        boolean emergency = shouldAbandonForEmergency(distance, closingRate);

        double bestScore = Double.NEGATIVE_INFINITY;
        ExitPlan best = null;
        if (survey.cover() != null) {
            // Cover scores range from 2 to 4. For example, a cost of 7 gives closeness 0.5 and a
            // score of 3.
            bestScore = 2.0D + 2.0D * closeness(survey.coverCost(), 14.0D);
            best = new ExitPlan(ExitType.COVER, survey.cover(), null);
        }
        // A cliff replaces cover only when it is cheaper. Both use the same formula, so the
        // replacement never scores lower.
        if (survey.cliffEdge() != null && survey.cliffCost() < survey.coverCost()) {
            bestScore = 2.0D + 2.0D * closeness(survey.cliffCost(), 14.0D);
            best = new ExitPlan(ExitType.CLIFF_DROP, survey.cliffEdge(), survey.cliffLip(), null);
        }
        if (survey.opening() != null) {
            // Openings score 0.85 to 1.25, always below the cover or cliff minimum of 2. A
            // path-around wins only when neither exists. For example, a cost of 6 scores 1.05.
            double score = 0.85D + closeness(survey.openingCost(), 12.0D) * 0.40D;
            best = consider(best, score, bestScore, new ExitPlan(ExitType.PATH_AROUND, survey.opening(), null));
            bestScore = Math.max(bestScore, score);
        }

        // Emergency escapes return at once and bypass every scored plan. They are tried in order:
        // tunnel, pillar, dig.
        if (emergency && Math.min(survey.coverCost(), survey.cliffCost()) > 2.0D) {
            // In an emergency with no nearby cover or cliff, try a tunnel first.
            if (WithdrawalTunnel.plan(entity, level, viewer) != null) {
                return new ExitPlan(ExitType.TUNNEL, null, null);
            }
            // Then a pillar, then a dig.
            if (WithdrawalEscapeActions.canPillar(entity, level, viewer, true)) {
                return new ExitPlan(ExitType.PILLAR, null, WithdrawalEscapeActions.Kind.PILLAR);
            }
            if (WithdrawalEscapeActions.canDig(entity, level, viewer, true)) {
                return new ExitPlan(ExitType.DIG, null, WithdrawalEscapeActions.Kind.DIG);
            }
        }
        // A tunnel replaces a missing plan or a plain path-around.
        if ((best == null || best.type() == ExitType.PATH_AROUND)
                && WithdrawalTunnel.plan(entity, level, viewer) != null) {
            return new ExitPlan(ExitType.TUNNEL, null, null);
        }

        if (best != null) return best;
        // This is reached only when the survey found no cover, cliff or opening and no tunnel
        // could be planned.
        return new ExitPlan(ExitType.PATH_AROUND, survey.awayFallback(), null);
    }

    /** The viewer counts as chasing when closing in at 0.12 or more per tick. */
    static boolean isChase(double closingRate) {
        return closingRate >= 0.12D;
    }

    static double ticksToCatch(double distance, double closingRate) {
        // Rates below 0.0001, including receding viewers, mean no catch is predicted, which also
        // avoids dividing by zero.
        if (closingRate < 0.0001D) return Double.POSITIVE_INFINITY;
        // A 3.5-block margin is kept. For example, distance 10 at 0.5 per tick gives 13 ticks.
        return Math.max(0.0D, distance - 3.5D) / closingRate;
    }

    static boolean willCatch(double distance, double closingRate) {
        // For example, distance 4.5 at 0.125 per tick gives 8 ticks, which counts as a catch.
        return isChase(closingRate) && ticksToCatch(distance, closingRate) <= 8.0D;
    }

    static boolean shouldAbandonForEmergency(double distance, double closingRate) {
        return distance <= 12.0D
                || ticksToCatch(distance, closingRate) <= 45.0D
                || isChase(closingRate) && distance <= 22.0D;
    }

    /**
     * Teleport when the viewer is within 3.5 blocks, or earlier when a catch is predicted and
     * the state is at least six ticks old with at least two confirmed ticks.
     */
    static boolean shouldTeleport(double distance, double closingRate, int age, int confirmedTicks) {
        return distance <= 3.5D
                || willCatch(distance, closingRate) && age >= 6 && confirmedTicks >= 2;
    }

    private static ExitPlan consider(@Nullable ExitPlan current, double score, double bestScore, ExitPlan candidate) {
        // A tie keeps the current plan.
        return score > bestScore ? candidate : current;
    }

    private static double closeness(double cost, double span) {
        // An infinite or NaN cost gives 0. Costs at or beyond the span clamp to 0, and negative
        // costs clamp to 1.
        if (!Double.isFinite(cost)) return 0.0D;
        return clamp(1.0D - cost / span, 0.0D, 1.0D);
    }

    private static double clamp(double value, double min, double max) {
        return value < min ? min : Math.min(value, max);
    }
}
