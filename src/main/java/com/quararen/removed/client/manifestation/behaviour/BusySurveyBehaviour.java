/*
 * Drives a figure that holds a vista's pose and, where the ground allows, paces slowly along a
 * short line across the view heading. enter snaps the pose and probes the pace line once. Each
 * tick then records the observation on the live sighting and asks BusySightingPolicy what to do:
 * end quietly, hand over to a LandWithdrawalBehaviour, or take a pace step and re-aim the body and
 * head. origin and tangent are set only in enter, so enter must run before the first tick.
 */
package com.quararen.removed.client.manifestation.behaviour;

import com.quararen.removed.client.manifestation.ActiveSighting;
import com.quararen.removed.client.manifestation.ClientManifestationManager;
import com.quararen.removed.client.manifestation.HerobrineManifestation;
import com.quararen.removed.client.manifestation.ManifestationState;
import com.quararen.removed.config.BusySightingPolicy;
import com.quararen.removed.world.GroundSnap;

import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * The figure surveys a vista while staying busy: it holds the view's pose and, where the ground
 * allows, paces slowly back and forth along a short line across the view heading. The
 * {@link BusySightingPolicy} decides each tick whether it keeps surveying, ends quietly or
 * withdraws over land.
 */
public final class BusySurveyBehaviour implements SightingBehaviour {
    private final VistaFinder.View view;
    /**
     * Hold budget in ticks, from 240 to 480 inclusive, drawn once per instance and passed to the
     * policy on every tick.
     */
    private final int hold = ThreadLocalRandom.current().nextInt(240, 481);
    private Vec3 origin;
    private Vec3 tangent;
    private float bodyHeading;
    private boolean canPace;
    private int ticks;
    /**
     * Counts only the ticks on which the sighting is marked likely observed; nothing here resets
     * it.
     */
    private int sinceObserved;
    /**
     * Cycles modulo 3 through three targets: +0.6 along the tangent, then -0.6, then back to the
     * origin.
     */
    private int paceLeg;
    /**
     * Tick count at which the next pace leg may start; the first wait is drawn the same way as
     * later pauses.
     */
    private int nextPace = pause();

    public BusySurveyBehaviour(VistaFinder.View view) {
        this.view = view;
    }

    private static int pause() {
        // nextInt excludes its upper bound, so pauses run from 240 to 600 ticks inclusive.
        return ThreadLocalRandom.current().nextInt(240, 601);
    }

    @Override
    public void enter(BehaviourContext ctx) {
        HerobrineManifestation body = ctx.manifestation();
        body.setState(ManifestationState.WATCHING);
        if (!body.behaviourReady()) {
            PoseSupport.initialise(body, ctx.minecraft());
        }
        this.bodyHeading = this.view.heading();
        body.snapPose(this.bodyHeading, this.bodyHeading, this.view.pitch());
        body.setWalkAnimationSpeed(0.0F);
        this.origin = body.position();
        double angle = Math.toRadians(this.view.heading());
        // (cos, 0, sin) is perpendicular to Minecraft's yaw facing vector (-sin, 0, cos), so
        // pacing runs sideways across the view; a heading of 90 gives (0, 0, 1).
        this.tangent = new Vec3(Math.cos(angle), 0.0, Math.sin(angle));
        this.canPace = true;
        // Probes the pace line at 0.15-block spacing once; any unsafe point turns pacing off for
        // the rest of this behaviour's life.
        for (double d = -0.6; d <= 0.6; d += 0.15) {
            if (!safeStep(ctx.level(), this.origin.add(this.tangent.scale(d)))) {
                this.canPace = false;
                break;
            }
        }
    }

    @Override
    public ManifestationState state() {
        return ManifestationState.WATCHING;
    }

    @Override
    public TickResult tick(BehaviourContext ctx) {
        HerobrineManifestation body = ctx.manifestation();
        this.ticks++;
        ActiveSighting sighting = ctx.sighting();
        if (sighting != null) {
            WatchingBehaviour.recordObservation(sighting, ctx.observation());
        }
        boolean observed = sighting != null && sighting.likelyObserved();
        if (observed) {
            this.sinceObserved++;
        }
        BusySightingPolicy.Action action = BusySightingPolicy.decide(
                observed, ctx.observation().seen(), ctx.distance(),
                this.ticks, this.sinceObserved, this.hold);
        if (action == BusySightingPolicy.Action.QUIET_END) {
            // The first argument reports whether the sighting was likely observed when it ended.
            return TickResult.end(observed, "busy_unseen_timeout_or_scene_exit");
        }
        if (action == BusySightingPolicy.Action.WITHDRAW) {
            // Being seen at the moment of withdrawal counts as an observation.
            if (sighting != null && ctx.observation().seen()) {
                sighting.setLikelyObserved(true);
            }
            return TickResult.become(new LandWithdrawalBehaviour());
        }
        double moved = 0.0;
        float wantedBody = this.view.heading();
        if (this.canPace && this.ticks >= this.nextPace) {
            double offset;
            switch (this.paceLeg % 3) {
                case 0 -> offset = 0.6;
                case 1 -> offset = -0.6;
                default -> offset = 0.0;
            }
            Vec3 target = this.origin.add(this.tangent.scale(offset));
            Vec3 delta = target.subtract(body.position());
            // Arriving within 0.01 of the target moves on to the next leg and schedules a fresh
            // pause, so the figure rests between legs.
            if (delta.length() < 0.01) {
                this.paceLeg++;
                this.nextPace = this.ticks + pause();
            } else {
                // Each step is capped at 0.035 blocks, so a 0.6-block leg takes about 18 ticks of
                // walking.
                Vec3 next = body.position().add(delta.normalize().scale(Math.min(delta.length(), 0.035)));
                // An unsafe or entity-blocked step stops pacing for good.
                if (safeStep(ctx.level(), next) && !CrossingPathFinder.entityBlocked(
                        ctx.level(), next.x, next.y, next.z, ctx.player())) {
                    // While walking the body turns partly away from the view heading; the head
                    // keeps looking at the view focus.
                    wantedBody = this.view.heading() + (delta.dot(this.tangent) > 0.0 ? -65 : 65);
                    this.bodyHeading = Mth.approachDegrees(this.bodyHeading, wantedBody, 2.0F);
                    // The body only moves once it is within 8 degrees of the walking heading, so
                    // it first turns in place; a 65-degree turn takes many ticks.
                    if (Math.abs(Mth.wrapDegrees(wantedBody - this.bodyHeading)) < 8.0F) {
                        moved = next.distanceTo(body.position());
                        body.setPosition(next.x, next.y, next.z);
                    }
                } else {
                    this.canPace = false;
                }
            }
        }
        // This runs on every tick, so while walking the heading can turn up to 4 degrees per tick;
        // when not walking it drifts back toward the view heading.
        this.bodyHeading = Mth.approachDegrees(this.bodyHeading, wantedBody, 2.0F);
        body.setBodyYaw(this.bodyHeading);
        // Adds a sway of up to 9 degrees; sin(ticks / 100) repeats about every 628 ticks.
        float gaze = PoseSupport.yawTowards(PoseSupport.eyePosition(body), this.view.focus())
                + (float) Math.sin(this.ticks / 100.0F) * 9.0F;
        // Keeps the head within 70 degrees of the body's heading.
        body.setHeadYaw(this.bodyHeading + Mth.clamp(Mth.wrapDegrees(gaze - this.bodyHeading), -70.0F, 70.0F));
        body.setHeadPitch(this.view.pitch() + (float) Math.sin(this.ticks / 160.0) * 3.0F);
        // Eases the walk animation speed by 0.04 per tick toward four times the distance moved,
        // for example 0.14 for a full 0.035 step.
        body.setWalkAnimationSpeed(Mth.approach(body.walkAnimationSpeed(), (float) (moved * 4.0), 0.04F));
        if (moved > 0.0) {
            body.advanceWalkAnimation((float) (moved * 4.0));
        }
        return TickResult.stay(this);
    }

    /**
     * Safety for a pace step: every footprint corner is loaded, dry and on ground level with the
     * feet, the body has standing room, and the spot gives no anti-comedy reason.
     */
    private static boolean safeStep(Level level, Vec3 feet) {
        // Checks the four corners of a 0.6-wide footprint around the feet.
        for (double x : new double[]{-0.3, 0.3}) {
            for (double z : new double[]{-0.3, 0.3}) {
                BlockPos p = BlockPos.containing(feet.add(x, 0.0, z));
                if (!level.isLoaded(p) || !level.getFluidState(p).isEmpty()) {
                    return false;
                }
                double floor = GroundSnap.snapNearest(level, feet.x + x, feet.y, feet.z + z, 0.1, 0.1);
                // Each corner's floor must lie within 0.05 of the feet height, which rules out
                // steps up or down.
                if (!GroundSnap.found(floor) || Math.abs(floor - feet.y) > 0.05) {
                    return false;
                }
            }
        }
        return GroundSnap.hasStandingRoom(level, feet.x, feet.y, feet.z)
                && ClientManifestationManager.antiComedyReasonAt(level, feet.x, feet.y, feet.z) == null;
    }
}
