/*
 * Drives the departing sidestep phase, in which the body walks along the wall it faces toward a
 * spot hidden from the player, moving at most 0.12 blocks per tick. On entry, and whenever the
 * chosen spot becomes visible, commitHide asks HiddenSpaceFinder for a route. With an accepted
 * route the body follows its waypoints; otherwise it steps sideways along the wall in a direction
 * picked by probing both sides. Eight unseen ticks in a row end the sighting. It hands off to
 * LandWithdrawalBehaviour when no step is possible, or when the walk budget runs out while the
 * body is still watched.
 */
package com.quararen.removed.client.manifestation.behaviour;

import com.quararen.removed.QuaraRenRemoved;
import com.quararen.removed.client.manifestation.HerobrineManifestation;
import com.quararen.removed.client.manifestation.ManifestationState;
import com.quararen.removed.client.placement.HiddenSpaceFinder;
import com.quararen.removed.world.GroundPathfinder;
import com.quararen.removed.world.GroundSnap;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public final class SidestepBehaviour implements SightingBehaviour {
    /**
     * Feet position of the accepted hidden spot; null while the body walks the wall fallback
     * without a route.
     */
    private @Nullable Vec3 hide;
    /**
     * Route waypoints, whose last entry is the final target; an empty list makes enter and tick
     * use the wall fallback instead of followPath.
     */
    private List<Vec3> path = List.of();
    /**
     * Index into path of the waypoint currently walked toward; commitHide resets it to 0 on each
     * replan.
     */
    private int waypointIndex;
    /**
     * Cap on flyTicks checked in tick: 160 for the fallback, or the value walkBudget computes for
     * an accepted route.
     */
    private int maxWalkTicks = 160;

    @Override
    public ManifestationState state() {
        return ManifestationState.SIDESTEPPING;
    }

    @Override
    public boolean isDeparting() {
        return true;
    }

    @Override
    public void enter(BehaviourContext ctx) {
        HerobrineManifestation body = ctx.manifestation();
        // A body already departing in the sidestep state keeps its current walk, and its counters
        // and plan are not reset.
        if (body.isDeparting() && body.isSidestepping()) {
            return;
        }
        // Planning comes first, so faceTravel below turns toward the fly direction that commitHide
        // has just set.
        commitHide(ctx);
        // Counters restart so that flyTicks measures this walk and the unseen run starts empty.
        body.setFlyTicks(0);
        body.setWithdrawUnseenTicks(0);
        body.setGlanceBackTicks(8);
        body.setState(ManifestationState.SIDESTEPPING);
        // Facing is applied before and after the first step, because followPath may re-aim the fly
        // direction at a later waypoint.
        faceTravel(body);
        if (!path.isEmpty()) {
            followPath(ctx);
        } else {
            tryWallStep(ctx);
        }
        faceTravel(body);
    }

    @Override
    public TickResult tick(BehaviourContext ctx) {
        HerobrineManifestation body = ctx.manifestation();
        PoseSupport.tickShared(body, ctx.player());
        body.setFlyTicks(body.flyTicks() + 1);
        // Replans only when a route was accepted and its spot is now visible; hide is null on the
        // fallback, so the wall walk is never replanned here.
        if (hide != null && !isHideStillHidden(ctx)) {
            commitHide(ctx);
        }
        if (!path.isEmpty()) {
            followPath(ctx);
        } else if (!tryWallStep(ctx)) {
            return TickResult.become(new LandWithdrawalBehaviour());
        }
        PoseSupport.tickSidestepPose(body, ctx.player());
        if (ctx.observation().seen()) {
            body.setWithdrawUnseenTicks(0);
        } else {
            body.setWithdrawUnseenTicks(body.withdrawUnseenTicks() + 1);
        }
        // Any seen tick resets the run, so this fires only after 8 consecutive unseen ticks.
        if (body.withdrawUnseenTicks() >= 8) {
            return finish(ctx, "sidestepped");
        }
        // On running out of walk time, a body still being watched hands off to land withdrawal;
        // otherwise the phase ends as sidestepped.
        if (body.flyTicks() >= maxWalkTicks) {
            if (ctx.observation().seen()) {
                QuaraRenRemoved.LOGGER.debug(
                        "Sighting {} still watched after window hide — land withdrawal",
                        ctx.tracked() ? ctx.sighting().manifestationId() : body.id());
                return TickResult.become(new LandWithdrawalBehaviour());
            }
            return finish(ctx, "sidestepped");
        }
        return TickResult.stay(this);
    }

    private TickResult finish(BehaviourContext ctx, String reason) {
        if (ctx.tracked()) {
            QuaraRenRemoved.LOGGER.debug(
                    "Sighting {} ended: stepped out of the window", ctx.sighting().manifestationId());
        }
        // Passes on the context's likely-observed flag; the log line above is written only for
        // tracked sightings.
        return TickResult.end(ctx.likelyObserved(), reason);
    }

    private void commitHide(BehaviourContext ctx) {
        // A route is used only if its hide spot passes isAlongWall, so the body slides along the
        // facade rather than stepping straight away from it.
        HiddenSpaceFinder.HiddenRoute route = HiddenSpaceFinder.findHiddenRoute(
                ctx.level(), ctx.player(), ctx.manifestation().position(), 14.0, 0.0);
        if (route != null && isAlongWall(ctx.manifestation(), route.hide())) {
            hide = route.hide();
            // A route without waypoints becomes a one-point path to the hide spot, so path is
            // never empty once a route is accepted.
            path = route.waypoints().isEmpty() ? List.of(route.hide()) : route.waypoints();
            waypointIndex = 0;
            // The budget comes from the route length remaining from here, but it is compared with
            // flyTicks, which keeps counting from enter and is not reset by a replan.
            maxWalkTicks = walkBudget(ctx.manifestation().position(), path);
            aimAt(ctx.manifestation(), path.get(0));
            return;
        }
        // No acceptable route: the plan is cleared so tick uses the wall fallback with the default
        // 160-tick budget, and a side to walk toward is chosen.
        hide = null;
        path = List.of();
        maxWalkTicks = 160;
        chooseWallDirection(ctx.manifestation(), ctx.level());
    }

    /** Path length ÷ walk speed, with a 50% margin, never below 160 ticks. */
    private static int walkBudget(Vec3 from, List<Vec3> waypoints) {
        double length = 0.0;
        Vec3 prev = from;
        for (Vec3 waypoint : waypoints) {
            // Only horizontal distance counts; height changes along the route add nothing.
            length += Math.hypot(waypoint.x - prev.x, waypoint.z - prev.z);
            prev = waypoint;
        }
        // Example: waypoints 20 blocks long give 20 / 0.12 * 1.5 = 250 ticks, while 10 blocks give
        // 125, which is raised to 160.
        int scaled = (int) (length / 0.12 * 1.5);
        return Math.max(160, scaled);
    }

    private boolean isHideStillHidden(BehaviourContext ctx) {
        Vec3 feet = hide;
        if (feet == null) return false;
        // Uses the live client instance, so the check reflects the player's view on this tick.
        return HiddenSpaceFinder.isHiddenNow(Minecraft.getInstance(), ctx.level(), ctx.player(), feet, 0.0);
    }

    /**
     * Walks the multi-waypoint route one short step at a time, advancing waypoints.
     */
    private void followPath(BehaviourContext ctx) {
        HerobrineManifestation body = ctx.manifestation();
        // Needs a non-empty path with waypointIndex in range; callers reach here only when path is
        // non-empty, and commitHide resets the index.
        Vec3 target = path.get(waypointIndex);
        double dist = Math.hypot(target.x - body.x(), target.z - body.z());
        // Waypoints within 0.35 blocks count as reached, and one tick skips past every reached
        // waypoint. Example: 0.2 from waypoint 0 and 3 from waypoint 1 advances to index 1.
        while (dist <= 0.35) {
            // At the last waypoint the body steps onto the hide spot if it can and stops
            // animating. The path is kept, so later ticks repeat this until the unseen run or the
            // budget ends the phase.
            if (waypointIndex >= path.size() - 1) {
                if (hide != null) tryStep(ctx.level(), body, hide.x, hide.z);
                PoseSupport.updateWalkAnimationFromDelta(body, 0.0);
                return;
            }
            waypointIndex++;
            target = path.get(waypointIndex);
            dist = Math.hypot(target.x - body.x(), target.z - body.z());
        }
        // Here dist is above 0.35, so the division below never divides by zero; the step is the
        // smaller of 0.12 and dist.
        double step = Math.min(0.12, dist);
        double dx = (target.x - body.x()) / dist;
        double dz = (target.z - body.z()) / dist;
        body.setFlyDirection(dx, dz);
        if (tryStep(ctx.level(), body, body.x() + dx * step, body.z() + dz * step)) return;
        // direct step blocked — move straight onto the waypoint if it is walkable.
        if (!Double.isNaN(GroundPathfinder.stepY(ctx.level(), target.x, body.y(), target.z))) {
            tryStep(ctx.level(), body, target.x, target.z);
        } else {
            commitHide(ctx); // truly blocked: replan from here
        }
    }

    /**
     * Fallback without a route: keep moving along the chosen wall direction, nudging back from the
     * facade when the straight step is blocked.
     */
    private boolean tryWallStep(BehaviourContext ctx) {
        HerobrineManifestation body = ctx.manifestation();
        double step = 0.12;
        if (tryStep(ctx.level(), body, body.x() + body.flyDirX() * step, body.z() + body.flyDirZ() * step)) return true;
        // Yaw maps to the facing vector (-sin, cos), and subtracting it pulls the fallback step
        // backward. Example: yaw 0 with fly direction (1, 0) targets x + 0.06, z - 0.12.
        float yawRad = body.yaw() * Mth.DEG_TO_RAD;
        double outwardX = -Math.sin(yawRad);
        double outwardZ = Math.cos(yawRad);
        double alongX = body.x() + body.flyDirX() * step * 0.5 - outwardX * step;
        double alongZ = body.z() + body.flyDirZ() * step * 0.5 - outwardZ * step;
        if (tryStep(ctx.level(), body, alongX, alongZ)) return true;
        // False means both steps were blocked; tick then switches to land withdrawal.
        return false;
    }

    /**
     * Accepts a hide only when it lies at least as far along the facade as away from it.
     */
    private static boolean isAlongWall(HerobrineManifestation body, Vec3 hide) {
        float yawRad = body.yaw() * Mth.DEG_TO_RAD;
        double facadeX = -Math.sin(yawRad);
        double facadeZ = Math.cos(yawRad);
        double dx = hide.x - body.x();
        double dz = hide.z - body.z();
        // along is the offset's component across the facing direction, and inward is its component
        // along it.
        double along = Math.abs((-facadeZ) * dx + facadeX * dz);
        double inward = Math.abs(facadeX * dx + facadeZ * dz);
        // Example: 2 along and 1 inward passes; 0.5 along and 1 inward fails, since 0.65 < 1; any
        // spot under 0.175 along is rejected.
        return along + 0.15 >= inward && along >= 0.175;
    }

    /**
     * Probes a 0.12 step to each side of the facing. Left wins whenever it is open, right is used
     * only when right alone is open, and left is also the default when both are blocked.
     */
    private static void chooseWallDirection(HerobrineManifestation body, Level level) {
        float yawRad = body.yaw() * Mth.DEG_TO_RAD;
        double outwardX = -Math.sin(yawRad);
        double outwardZ = Math.cos(yawRad);
        // Left is the facing vector turned a quarter turn: (-outwardZ, outwardX).
        double leftX = -outwardZ;
        double leftZ = outwardX;
        boolean leftOpen = canStep(level, body, leftX, leftZ);
        boolean rightOpen = canStep(level, body, -leftX, -leftZ);
        if (rightOpen && !leftOpen) {
            body.setFlyDirection(-leftX, -leftZ);
        } else if (leftOpen) {
            body.setFlyDirection(leftX, leftZ);
        } else if (rightOpen) {
            body.setFlyDirection(-leftX, -leftZ);
        } else {
            body.setFlyDirection(leftX, leftZ);
        }
    }

    /**
     * Sets a unit fly direction toward target. A target within 0.0001 horizontally leaves the old
     * direction in place, to avoid dividing by a near-zero length.
     */
    private static void aimAt(HerobrineManifestation body, Vec3 target) {
        double dx = target.x - body.x();
        double dz = target.z - body.z();
        double len = Math.hypot(dx, dz);
        if (len > 0.0001) body.setFlyDirection(dx / len, dz / len);
    }

    private static void faceTravel(HerobrineManifestation body) {
        // atan2(-x, z) converted to degrees reverses the (-sin, cos) mapping, so direction (0, 1)
        // gives yaw 0.
        float bodyYaw = (float) (Mth.atan2(-body.flyDirX(), body.flyDirZ()) * 57.2957763671875);
        body.setBodyYaw(bodyYaw);
        body.setHeadYaw(bodyYaw);
    }

    /** Moves to (nx,nz) at ground-following height when the feet column is ground-walkable. */
    static boolean tryStep(Level level, HerobrineManifestation body, double nx, double nz) {
        double px = body.x();
        double pz = body.z();
        double ny = GroundPathfinder.stepY(level, nx, body.y(), nz);
        // stepY gives NaN when there is no walkable height; the target must also have standing
        // room at the new height.
        if (!Double.isNaN(ny)
                && GroundSnap.hasStandingRoom(level, nx, ny, nz)) {
            body.setPosition(nx, ny, nz);
            // The walk animation follows the horizontal distance actually moved.
            PoseSupport.updateWalkAnimationFromDelta(body, Math.hypot(body.x() - px, body.z() - pz));
            return true;
        }
        return false;
    }

    /**
     * Same test as tryStep for a 0.12 step along (dx, dz), but the body does not move.
     */
    private static boolean canStep(Level level, HerobrineManifestation body, double dx, double dz) {
        double nx = body.x() + dx * 0.12;
        double nz = body.z() + dz * 0.12;
        double ny = GroundPathfinder.stepY(level, nx, body.y(), nz);
        return !Double.isNaN(ny) && GroundSnap.hasStandingRoom(level, nx, ny, nz);
    }
}
