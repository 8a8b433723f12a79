/*
 * Moves the manifestation along a crossing route, from the route's start through its waypoints,
 * one tick at a time, and decides how the crossing ends. enter sets a tick budget from the route
 * length and turns the body toward the first waypoint that is away from its current spot. Each
 * tick then advances the route in small sub-steps, checks each one against the world, and copies
 * the route position onto the body. The crossing ends early if the player looks away after seeing
 * it, comes within 3.5 blocks, or the walk runs over budget or stalls. On arrival, finishAtB waits
 * for the body to be hidden behind the destination trunk, tries one extra tuck route, and
 * otherwise hands over to land withdrawal.
 */
package com.quararen.removed.client.manifestation.behaviour;

import com.quararen.removed.client.manifestation.HerobrineManifestation;
import com.quararen.removed.client.manifestation.ManifestationState;
import com.quararen.removed.world.TreeCrossingMotion;
import com.quararen.removed.world.TreeCrossingRoute;

import java.util.List;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/** Walks a traversable route between the two crossable landmark trees. */
public final class TreeCrossingBehaviour implements SightingBehaviour {
    /**
     * The crossing's start, waypoints and end trunk never change, while route may be swapped for a
     * tuck route in finishAtB.
     */
    private final CrossingPathFinder.Crossing crossing;
    private TreeCrossingRoute route;
    /**
     * Counts ticks that got past the spotted and proximity checks; it is compared against
     * maxWalkTicks.
     */
    private int walkTicks;
    private int maxWalkTicks;
    /**
     * Consecutive ticks in which no sub-step was accepted and the route had not arrived.
     */
    private int stuckTicks;
    private int hiddenTicks;
    /**
     * Sticky: once any tick reports the body as seen, this stays true.
     */
    private boolean spotted;
    private int lookAwayTicks;
    private boolean reachedDestination;
    /**
     * Ensures the tuck route is tried at most once.
     */
    private boolean adjustedBehindB;

    public TreeCrossingBehaviour(CrossingPathFinder.Crossing crossing) {
        this.crossing = crossing;
        this.route = new TreeCrossingRoute(crossing.start(), crossing.waypoints());
    }

    public CrossingPathFinder.Crossing crossing() {
        return this.crossing;
    }

    public boolean reachedDestination() {
        return this.reachedDestination;
    }

    public List<Vec3> activeWaypoints() {
        return this.route.waypoints();
    }

    @Override
    public ManifestationState state() {
        return ManifestationState.CROSSING;
    }

    @Override
    public boolean isDeparting() {
        return this.reachedDestination;
    }

    @Override
    public void enter(BehaviourContext ctx) {
        HerobrineManifestation body = ctx.manifestation();
        body.setState(ManifestationState.CROSSING);
        body.setWalkAnimationSpeed(0.0F);
        double distance = 0.0;
        Vec3 previous = this.crossing.start();
        for (Vec3 waypoint : this.crossing.waypoints()) {
            distance += previous.distanceTo(waypoint);
            previous = waypoint;
        }
        // The budget is 1.5 times the ticks needed at the slower 0.12-per-tick speed, with a floor
        // of 160; a 12-block route needs about 150 ticks, so the floor applies.
        this.maxWalkTicks = Math.max(160, (int) Math.ceil(distance / 0.12D * 1.5D));
        for (Vec3 waypoint : this.crossing.waypoints()) {
            // Waypoints within 0.001 blocks of the body are skipped because they give no usable
            // direction; if every waypoint is that close, the yaw is left unchanged.
            if (waypoint.distanceToSqr(body.position()) > 1.0E-6D) {
                float yaw = PoseSupport.yawTowards(body.position(), waypoint);
                body.setBodyYaw(yaw);
                body.setHeadYaw(yaw);
                break;
            }
        }
    }

    @Override
    public TickResult tick(BehaviourContext ctx) {
        HerobrineManifestation body = ctx.manifestation();
        PoseSupport.tickShared(body, ctx.player());
        if (ctx.sighting() != null) {
            WatchingBehaviour.recordObservation(ctx.sighting(), ctx.observation());
        }
        this.spotted |= ctx.observation().seen();
        // Counts consecutive off-screen ticks only after the body has been spotted; any on-screen
        // tick resets it.
        this.lookAwayTicks = this.spotted && !ctx.observation().onScreen() ? this.lookAwayTicks + 1 : 0;
        if (this.lookAwayTicks >= 4) return TickResult.end(true, "spotted_then_looked_away");
        if (ctx.distance() <= 3.5D) return TickResult.become(new LandWithdrawalBehaviour());
        this.walkTicks++;
        if (this.walkTicks > this.maxWalkTicks) return TickResult.become(new LandWithdrawalBehaviour());
        // Once arrived, each later tick goes straight to finishAtB without moving.
        if (this.route.arrived()) return finishAtB(ctx);

        Vec3 previous = body.position();
        boolean calmCrossing = ctx.distance() < 14.0D;
        // The body walks faster when the player is within 14 blocks.
        double speed = calmCrossing ? 0.22D : 0.12D;
        boolean moved = false;
        while (speed > 1.0E-6D && !this.route.arrived()) {
            // Movement is split into sub-steps of at most 0.06, so a speed of 0.22 is taken as
            // 0.06, 0.06, 0.06 and about 0.04, and each part is validated separately.
            double subStep = Math.min(speed, 0.06D);
            if (!this.route.advance(subStep, (from, to) -> {
                Vec3 safe = TreeCrossingMotion.step(ctx.level(), from, to);
                // A sub-step is rejected when the motion step yields null or the resulting spot is
                // blocked by an entity; a rejected sub-step ends movement for this tick.
                return safe != null && !CrossingPathFinder.entityBlocked(ctx.level(), safe.x, safe.y, safe.z, ctx.player()) ? safe : null;
            })) break;
            moved = true;
            speed -= subStep;
        }
        Vec3 current = this.route.position();
        body.setPosition(current.x, current.y, current.z);
        // Only horizontal displacement drives the walk animation and heading.
        double step = Math.hypot(current.x - previous.x, current.z - previous.z);
        PoseSupport.updateWalkAnimationFromDelta(body, step);
        if (step > 1.0E-6D) {
            double dirX = (current.x - previous.x) / step;
            double dirZ = (current.z - previous.z) / step;
            // The heading uses atan2(-dirX, dirZ) converted to degrees, and the gaze target is 4
            // blocks ahead of the eyes in the walking direction.
            PoseSupport.steer(body, (float) (Mth.atan2(-dirX, dirZ) * 57.2957763671875D), PoseSupport.eyePosition(body).add(dirX * 4.0D, 0.0D, dirZ * 4.0D), 34.0F, 75.0F);
        }
        // Ten consecutive ticks without progress count as stuck and hand over to land withdrawal.
        if (moved || this.route.arrived()) this.stuckTicks = 0; else if (++this.stuckTicks >= 10) return TickResult.become(new LandWithdrawalBehaviour());
        // This flags departure on the same tick the route arrives, one tick before finishAtB runs.
        if (this.route.arrived()) this.reachedDestination = true;
        return TickResult.stay(this);
    }

    private TickResult finishAtB(BehaviourContext ctx) {
        this.reachedDestination = true;
        HerobrineManifestation body = ctx.manifestation();
        PoseSupport.updateWalkAnimationFromDelta(body, 0.0D);
        if (CrossingPathFinder.hiddenAt(ctx.minecraft(), ctx.level(), ctx.player(), body.position(), this.crossing.endTrunk())) {
            // Require being hidden across a few ticks rather than a single frame.
            if (++this.hiddenTicks >= 4) return TickResult.end(ctx.likelyObserved(), "behind_destination_tree");
            return TickResult.stay(this);
        }
        this.hiddenTicks = 0;
        if (!this.adjustedBehindB) {
            this.adjustedBehindB = true;
            // The tuck route starts from the body's current position, and the budget gains 60
            // ticks to walk it. reachedDestination stays set meanwhile, so isDeparting keeps
            // returning true.
            List<Vec3> tuck = CrossingPathFinder.destinationTuck(ctx.level(), ctx.player(), body.position(), this.crossing.endTrunk());
            if (tuck != null) {
                this.route = new TreeCrossingRoute(body.position(), tuck);
                this.maxWalkTicks += 60;
                return TickResult.stay(this);
            }
        }
        return TickResult.become(new LandWithdrawalBehaviour());
    }
}
