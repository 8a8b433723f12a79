package com.quararen.removed.director;

import com.quararen.removed.debug.DirectorNotifications;
import com.quararen.removed.event.BeatBundle;
import com.quararen.removed.event.EventContext;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/**
 * Per-player sequential runner for multi-step bundles.
 *
 * <p>Each turn:
 * <ol>
 *   <li>Re-checks the activation guard. If the player has moved dimensions, is
 *       asleep/spectator, or drifted too far from the bundle's origin the
 *       bundle is cancelled instead of running.</li>
 *   <li>Runs the current step once its scheduled tick is reached.</li>
 *   <li>Unless the step reports {@code ABORT}, schedules the next step's
 *       earliest tick ({@code now + nextStep.delayTicks()}). If {@code ABORT},
 *       clears the session entirely (and emits the quiet admin notice).</li>
 *   <li>If there is no next step, clears the session and records the bundle
 *       as fired.</li>
 * </ol>
 */
public final class BundleRunner {

    /**
     * stepIndex is the next step to run and nextStepTick is its earliest tick. dimension and
     * origin are captured at start and never updated, so drift is measured from where the bundle
     * began.
     */
    private record Active(
            BeatBundle bundle,
            int stepIndex,
            long nextStepTick,
            ResourceKey<Level> dimension,
            BlockPos origin) {}

    /**
     * Each player has at most one session. Calling start again replaces any running one.
     */
    private static final Map<UUID, Active> ACTIVE = new HashMap<>();

    private BundleRunner() {}

    /** True for any player with a bundle currently mid-run. */
    public static boolean isActive(UUID player) {
        return ACTIVE.containsKey(player);
    }

    /**
     * Starts the given bundle for the player in {@code ctx}. Does not consult
     * the activation guard before starting. Schedules the first step and
     * immediately tries to advance.
     */
    static void start(EventContext ctx, BeatBundle bundle) {
        final List<BeatBundle.BundleStep> steps = bundle.steps();
        if (steps.isEmpty()) {
            // Refuse a no-step bundle.
            return;
        }
        // The first step's delay counts from the tick the bundle starts.
        final long first = ctx.gameTime() + steps.get(0).delayTicks();
        DirectorNotifications.announce(ctx.target(), bundle.id(), "starting bundle");
        ACTIVE.put(ctx.target().getUUID(), new Active(
                bundle, 0, first,
                ctx.target().level().dimension(),
                ctx.target().blockPosition()));
        // Run step 0 immediately if its delay is 0.
        advance(ctx);
    }

    /**
     * Pulls the next step (or finishes the bundle).
     *
     * @return true if this turn was consumed by the bundle runner; false if
     *         there is no live session.
     */
    static boolean advance(EventContext ctx) {
        final java.util.UUID player = ctx.target().getUUID();
        final Active active = ACTIVE.get(player);
        if (active == null) return false;

        final long now = ctx.gameTime();

        // Activation guard — cancel the bundle on any scene-change.
        if (!active.dimension().equals(ctx.target().level().dimension())
                || active.origin().distSqr(ctx.target().blockPosition()) > 64 * 64
                || ctx.target().isSleeping()
                || ctx.target().isSpectator()) {
            // distSqr is squared, so 64 * 64 cancels the session once the player is more than 64
            // blocks from the origin. A cancelled bundle is not recorded as fired.
            ACTIVE.remove(player);
            DirectorNotifications.announce(ctx.target(), active.bundle().id(),
                    "cancelled after scene changed:");
            return true;
        }

        // Returning true while waiting keeps the player's turn reserved for this bundle.
        if (now < active.nextStepTick()) {
            // Timer not yet ready; do not pick another event for this player.
            return true;
        }

        final BeatBundle bundle = active.bundle();
        final List<BeatBundle.BundleStep> steps = bundle.steps();
        final int idx = active.stepIndex();
        final BeatBundle.BundleStep step = steps.get(idx);
        // The session is updated only after run returns, so if run throws, the same step is tried
        // again on the next turn.
        final BeatBundle.StepOutcome outcome = step.run(ctx);

        // An aborted bundle is not recorded as fired.
        if (outcome == BeatBundle.StepOutcome.ABORT) {
            DirectorNotifications.announce(ctx.target(), bundle.id(), "quiet abort:");
            ACTIVE.remove(player);
            return true;
        }

        final int nextIdx = idx + 1;
        if (nextIdx >= steps.size()) {
            // Final step done — clear and let the bundle count as fired.
            ACTIVE.remove(player);
            // Only a bundle whose last step completes counts as fired.
            EventSelector.recordBundleUnit(ctx, bundle);
            return true;
        }

        // Each delay counts from the tick the previous step actually ran, so any lateness carries
        // forward.
        final long schedule = now + steps.get(nextIdx).delayTicks();
        // The original dimension and origin are carried over for later guard checks.
        ACTIVE.put(player, new Active(bundle, nextIdx, schedule,
                active.dimension(), active.origin()));
        return true;
    }

    /** Wipes all per-session state. */
    public static void clearSession() {
        ACTIVE.clear();
    }
}
