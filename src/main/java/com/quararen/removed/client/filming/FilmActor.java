/*
 * Drives one actor in a filmed shot. On each tick the actor either holds still and turns toward
 * the player's eye, or turns toward its next route waypoint and steps along the route once its
 * heading is close enough. tick reads the world: it sets failed when a living, pushable entity
 * other than the player overlaps the body box, then hands over to perform. perform takes the step
 * function as a parameter, so movement can be driven without a level. Nothing happens while
 * rolling is false, and depart sets it. depart also swaps in the exit route and ends every stop
 * window except arrival.
 */
package com.quararen.removed.client.filming;

import com.quararen.removed.client.manifestation.HerobrineManifestation;
import com.quararen.removed.client.manifestation.ManifestationState;
import com.quararen.removed.client.manifestation.behaviour.BehaviourContext;
import com.quararen.removed.client.manifestation.behaviour.PoseSupport;
import com.quararen.removed.client.manifestation.behaviour.SightingBehaviour;
import com.quararen.removed.world.GroundSnap;
import com.quararen.removed.world.TreeCrossingMotion;
import com.quararen.removed.world.TreeCrossingRoute;

import java.util.List;
import java.util.function.BiFunction;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * An actor for a filmed sequence. It walks a fixed route and stops to look at the player during
 * set beats, or for the whole shot when it only stares.
 */
final class FilmActor implements SightingBehaviour {
    /**
     * Not final because depart replaces it with the exit route.
     */
    private TreeCrossingRoute route;
    private final boolean stare;
    /**
     * Counts only the ticks that perform runs while rolling and not failed. The fixed beat window
     * and noticeUntil are measured against this count.
     */
    private int ticks;
    private int headingIndex;
    private int noticeUntil;
    /**
     * perform does nothing until this is true, and depart sets it.
     */
    boolean rolling;
    /**
     * Set by an overlapping entity or by a failed route advance. Once set, the actor freezes with
     * zero walk speed.
     */
    boolean failed;
    /**
     * While true, staring, the fixed beat and the notice window no longer stop the actor; only
     * arrival does.
     */
    private boolean departing;
    private boolean brisk;

    /** Switches to the faster film pacing. */
    void filmPace() {
        brisk = true;
    }

    FilmActor(Vec3 start, List<Vec3> walk, Vec3 focus, boolean stare) {
        // An empty walk is replaced by the start point alone.
        this.route = new TreeCrossingRoute(start,
                walk.isEmpty() ? List.of(start) : walk);
        this.stare = stare;
    }

    /** Makes the actor stop and look at the player for a short beat. */
    void noticePlayer() { noticeUntil = ticks + (brisk ? 24 : 100); }

    void depart(Vec3 from, List<Vec3> path) {
        // An empty path is ignored, so the actor keeps its old route and its rolling flag.
        if (path.isEmpty()) {
            return;
        }
        // Rebuild the route from the actor's current position.
        this.route = new TreeCrossingRoute(from, path);
        // Restart waypoint selection from the start of the new path.
        this.headingIndex = 0;
        departing = true;
        rolling = true;
    }

    @Override public ManifestationState state() { return stare ? ManifestationState.WATCHING : ManifestationState.CROSSING; }

    @Override
    public TickResult tick(BehaviourContext ctx) {
        HerobrineManifestation body = ctx.manifestation();
        body.setState(state());
        if (!ctx.level().getEntities(ctx.player(), GroundSnap.bodyBox(body.x(), body.y(), body.z()),
                e -> e.isAlive() && e.isPushable()).isEmpty()) failed = true;
        return perform(body, ctx.player().getEyePosition(),
                (from, next) -> TreeCrossingMotion.step(ctx.level(), from, next));
    }

    TickResult perform(HerobrineManifestation body, Vec3 playerEye,
                       BiFunction<Vec3, Vec3, Vec3> step) {
        // The walk speed is zeroed so the legs stop animating while the actor is held.
        if (!rolling || failed) { body.setWalkAnimationSpeed(0F); return TickResult.stay(this); }

        ticks++;
        Vec3 before = body.position();
        // The actor holds while not departing and any of these apply: it stares, ticks is in
        // 22..112 (22..26 brisk), or the notice window is open. It also holds once the route has
        // arrived. For example, at normal pace ticks 50 holds and ticks 113 walks unless noticed.
        if ((!departing && (stare || ticks >= 22 && ticks <= (brisk ? 26 : 112) || ticks <= noticeUntil))
                || route.arrived()) {
            PoseSupport.updateWalkAnimationFromDelta(body, 0.0);
            Vec3 look = playerEye;
            PoseSupport.steer(body, PoseSupport.yawTowards(body.position(), look), look, 2F, 3F);
            return TickResult.stay(this);
        }

        List<Vec3> points = route.waypoints();
        // Skips waypoints already within about 0.14 blocks (the square root of 0.02). It stops at
        // the last index, so next is always a valid entry.
        while (headingIndex < points.size() - 1
                && before.distanceToSqr(points.get(headingIndex)) < 0.02) {
            headingIndex++;
        }
        Vec3 next = points.get(headingIndex);
        float heading = PoseSupport.yawTowards(before, next);
        // The gaze point lies 6 blocks ahead at eye height 1.62. Zeroing y keeps the gaze level on
        // slopes.
        Vec3 look = before.add(next.subtract(before).multiply(1, 0, 1).normalize().scale(6)).add(0, 1.62, 0);
        // Faster turn rates apply only to a brisk staring actor that is departing.
        PoseSupport.steer(body, heading, look, brisk && stare && departing ? 6F : 3F,
                brisk && stare && departing ? 6F : 4F);
        // The actor turns in place until it faces within 10 degrees of the waypoint, so it never
        // walks sideways.
        if (Math.abs(Mth.wrapDegrees(heading - body.yaw())) > 10F) {
            PoseSupport.updateWalkAnimationFromDelta(body, 0.0);
            return TickResult.stay(this);
        }
        // The step is 0.16 blocks a tick when brisk and 0.12 otherwise. A false result from
        // advance counts as failure.
        if (!route.advance(brisk ? 0.16 : 0.12, step)) failed = true;
        Vec3 after = route.position();
        body.setPosition(after.x, after.y, after.z);
        // Animation speed follows the distance actually moved, which may be shorter than the
        // requested step.
        PoseSupport.updateWalkAnimationFromDelta(body, before.distanceTo(after));
        return TickResult.stay(this);
    }
}
