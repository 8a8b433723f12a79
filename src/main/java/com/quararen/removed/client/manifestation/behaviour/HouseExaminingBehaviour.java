/*
 * Keeps a standing figure turning between points of a nearby build, using BuildFocusFinder for
 * gaze targets and PoseSupport for initialisation and steering. Two timers run each tick: the hold
 * and gap counters in this class decide when to pick a new build point, while the glance delay and
 * glance-back counts stored on the manifestation swing the look to the player for 12 ticks. Focus
 * changes pause during a glance. Observations are recorded into the active sighting, whose age and
 * unseen counts decide when to end or to hand over to LandWithdrawalBehaviour.
 */
package com.quararen.removed.client.manifestation.behaviour;

import com.quararen.removed.QuaraRenRemoved;
import com.quararen.removed.client.manifestation.ActiveSighting;
import com.quararen.removed.client.manifestation.HerobrineManifestation;
import com.quararen.removed.client.manifestation.ManifestationState;

import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Stands still and examines a build: holds its gaze on points of the build, shifting focus from
 * time to time and periodically glancing back at the player. Withdraws when the player comes
 * close or the sighting runs long.
 */
public final class HouseExaminingBehaviour implements SightingBehaviour {

    /**
     * Optional position passed to BuildFocusFinder on every search; may be null.
     */
    private final @Nullable Vec3 homeHint;
    /**
     * Ticks to keep the current focus before the gap starts; reset to 40 after each change.
     */
    private int focusHoldTicks;
    /**
     * Extra wait after the hold, drawn from 60 to 159, so outside glances a new point is picked
     * 101 to 200 ticks after the last; the first change after entry comes after 41 ticks because
     * this starts at 0.
     */
    private int focusGapTicks;
    /**
     * Initial glance delay, copied to the manifestation in enter; later delays are drawn straight
     * onto the manifestation.
     */
    private int glanceGapTicks;

    public HouseExaminingBehaviour(final @Nullable Vec3 homeHint) {
        this.homeHint = homeHint;
    }

    @Override
    public ManifestationState state() {
        return ManifestationState.WATCHING;
    }

    @Override
    public void enter(final BehaviourContext ctx) {
        HerobrineManifestation manifestation = ctx.manifestation();
        manifestation.setState(ManifestationState.WATCHING);
        // tick repeats this check and, until the manifestation reports ready, spends each tick
        // only on initialising and re-locking the focus.
        if (!manifestation.behaviourReady()) {
            PoseSupport.initialise(manifestation, ctx.minecraft());
        }
        lockBuildFocus(ctx);
        focusHoldTicks = 40;
        focusGapTicks = 0;
        glanceGapTicks = randomGlanceGap();
        manifestation.setGlanceDelayTicks(glanceGapTicks);
    }

    @Override
    public TickResult tick(final BehaviourContext ctx) {
        HerobrineManifestation manifestation = ctx.manifestation();
        if (!manifestation.behaviourReady()) {
            PoseSupport.initialise(manifestation, ctx.minecraft());
            lockBuildFocus(ctx);
            return TickResult.stay(this);
        }

        PoseSupport.tickShared(manifestation, ctx.player());
        tickFocus(ctx);
        tickExaminingPose(manifestation, ctx);

        // Any of these conditions hands over to a land withdrawal; the player coming within 16
        // blocks is already enough.
        if (ctx.distance() < 16.0
                || ctx.distance() < 3.5
                || PoseSupport.shouldWithdraw(manifestation, ctx.player())) {
            if (ctx.tracked()) {
                QuaraRenRemoved.LOGGER.debug("House examining {} leaving: player closed to {}",
                        ctx.sighting().manifestationId(), String.format("%.1f", ctx.distance()));
            }
            return TickResult.become(new LandWithdrawalBehaviour());
        }

        ActiveSighting sighting = ctx.sighting();
        // Without an active sighting there is no age or observation record, so the figure keeps
        // examining.
        if (sighting == null) {
            return TickResult.stay(this);
        }
        WatchingBehaviour.recordObservation(sighting, ctx.observation());
        // A sighting the player probably never noticed is dropped after 500 unseen ticks and
        // reported as not observed.
        if (!sighting.likelyObserved() && sighting.unseenTicks() >= 500) {
            return TickResult.end(false, "missed");
        }
        // Leaves at the sighting's own departure time or at 2400 ticks, two minutes at 20 ticks
        // per second, whichever comes first.
        if (sighting.ageTicks() >= sighting.autoDepartureTicks() || sighting.ageTicks() >= 2400) {
            return TickResult.become(new LandWithdrawalBehaviour());
        }
        return TickResult.stay(this);
    }

    private void lockBuildFocus(final BehaviourContext ctx) {
        HerobrineManifestation manifestation = ctx.manifestation();
        Vec3 focus = BuildFocusFinder.findFocus(ctx.level(), PoseSupport.eyePosition(manifestation), homeHint);
        // With no focus found the gaze mode and pose stay as they were.
        if (focus == null) {
            return;
        }
        manifestation.setGazeMode(HerobrineManifestation.GazeMode.AT_BUILD);
        manifestation.setGazeTarget(focus);
        Vec3 eye = PoseSupport.eyePosition(manifestation);
        float yaw = PoseSupport.yawTowards(eye, focus);
        // Snapping, rather than steering, makes the figure start already facing the build, passing
        // the same yaw twice with a clamped pitch.
        manifestation.snapPose(yaw, yaw, PoseSupport.clampedPitch(eye, focus));
    }

    private void tickFocus(final BehaviourContext ctx) {
        HerobrineManifestation manifestation = ctx.manifestation();
        // Focus timers freeze while glancing back, so a glance lengthens the current hold or gap
        // rather than using it up.
        if (manifestation.glanceBackTicks() > 0) {
            return;
        }
        if (focusHoldTicks > 0) {
            focusHoldTicks--;
            return;
        }
        if (focusGapTicks > 0) {
            focusGapTicks--;
            return;
        }

        // On a null result the old target is kept, yet the timers still restart, so the next try
        // waits a full cycle.
        Vec3 next = BuildFocusFinder.nextFocus(ctx.level(), PoseSupport.eyePosition(manifestation), homeHint, manifestation.gazeTarget());
        if (next != null) {
            manifestation.setGazeMode(HerobrineManifestation.GazeMode.AT_BUILD);
            manifestation.setGazeTarget(next);
        }
        focusHoldTicks = 40;
        focusGapTicks = ThreadLocalRandom.current().nextInt(60, 160);
    }

    private void tickExaminingPose(final HerobrineManifestation manifestation, final BehaviourContext ctx) {
        // The delay counts down only while not glancing; at zero a 12-tick glance starts and a new
        // delay is drawn.
        if (manifestation.glanceBackTicks() <= 0) {
            if (manifestation.glanceDelayTicks() > 0) {
                manifestation.setGlanceDelayTicks(manifestation.glanceDelayTicks() - 1);
            } else {
                manifestation.setGlanceBackTicks(12);
                manifestation.setGlanceDelayTicks(randomGlanceGap());
            }
        }

        PoseSupport.tickMicroLook(manifestation);

        Vec3 eye = PoseSupport.eyePosition(manifestation);
        Vec3 lookTarget;
        // During a glance the look goes to the player's eyes; otherwise to the build point, or the
        // player if none was ever set.
        if (manifestation.glanceBackTicks() > 0) {
            lookTarget = ctx.player().getEyePosition();
        } else {
            Vec3 gaze = manifestation.gazeTarget();
            lookTarget = gaze != null ? gaze : ctx.player().getEyePosition();
        }

        // Body yaw follows the look target, so during a glance the body turns toward the player as
        // well.
        Float bodyYaw = PoseSupport.yawTowards(eye, lookTarget);
        if (manifestation.glanceBackTicks() <= 0 && manifestation.gazeTarget() != null) {
            bodyYaw = PoseSupport.yawTowards(eye, manifestation.gazeTarget());
        }

        // Stands in place; only the body and head turn.
        PoseSupport.steer(manifestation, bodyYaw, lookTarget, 5.85F, 14.0F);
        manifestation.setWalkAnimationSpeed(0.0F);
    }

    private static int randomGlanceGap() {
        // Upper bound is exclusive: 120 to 279 ticks between glances.
        return ThreadLocalRandom.current().nextInt(120, 280);
    }
}
