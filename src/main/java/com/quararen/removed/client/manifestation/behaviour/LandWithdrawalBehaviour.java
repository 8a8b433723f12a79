/*
 * Runs the ground departure on the client while the server moves a linked pathing entity: entry
 * asks the server to begin the withdrawal, and each tick copies that entity's position and yaw
 * onto the manifestation, drives the walking or digging pose, and re-checks visibility. The figure
 * ends after a run of unseen ticks whose length depends on how it is being seen and how far it has
 * dropped, or when a non-tree sighting reaches 4800 ticks. Tree-crossing sightings follow their
 * own rules: they drop the pathing link, judge exposure by rays to a grid of body points, and
 * re-request the withdrawal while exposed with no live linked entity.
 */
package com.quararen.removed.client.manifestation.behaviour;

import com.quararen.removed.QuaraRenRemoved;
import com.quararen.removed.client.manifestation.ActiveSighting;
import com.quararen.removed.client.manifestation.HerobrineManifestation;
import com.quararen.removed.client.manifestation.ManifestationState;
import com.quararen.removed.client.manifestation.Observation;
import com.quararen.removed.client.manifestation.ObservationDetector;
import com.quararen.removed.entity.HerobrinePathingEntity;
import com.quararen.removed.multiplayer.SightingTypes;
import com.quararen.removed.network.payload.SightingPlacedPayload;
import com.quararen.removed.network.payload.WithdrawalBeginPayload;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Camera;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Withdraws over land, following the server-side pathing body, until it is out of sight.
 */
public final class LandWithdrawalBehaviour implements SightingBehaviour {

    /**
     * Heights above the feet, from near the ground to head height, sampled in the tree-crossing
     * line-of-sight check.
     */
    private static final double[] BODY_HEIGHTS = {0.06, 0.6, 1.2, 1.8};
    /**
     * Offsets applied on both x and z, giving a 3×3 grid at each height, 36 points in all.
     */
    private static final double[] BODY_OFFSETS = {-0.48, 0.0, 0.48};

    /**
     * Exposed ticks to wait before the next withdrawal request; set to 20 on each request.
     */
    private int withdrawalRetryTicks;

    @Override
    public ManifestationState state() {
        return ManifestationState.WITHDRAWING;
    }

    @Override
    public boolean isDeparting() {
        return true;
    }

    @Override
    public void enter(final BehaviourContext ctx) {
        HerobrineManifestation manifestation = ctx.manifestation();
        // Re-entering a withdrawal under way keeps its counters and sends no second request.
        if (manifestation.isDeparting() && manifestation.isWithdrawing()) {
            return;
        }
        manifestation.setState(ManifestationState.WITHDRAWING);
        manifestation.setWithdrawTicks(0);
        manifestation.setWithdrawUnseenTicks(0);
        // Passes the current height to the fall tracking that withdrawConfirmTicks later reads
        // through withdrawFallDrop.
        manifestation.resetWithdrawFall(manifestation.y());
        // An 8-tick glance back at the player as the withdrawal begins.
        manifestation.setGlanceBackTicks(8);
        withdrawalRetryTicks = 0;
        // Tree crossings drop any pathing link and only request the withdrawal while the body is
        // in the player's line of sight; otherwise the request is retried from tick().
        if (isTreeCrossing(manifestation)) {
            manifestation.setLinkedEntityId(-1);
            if (!hasBodyLineOfSight(ctx)) {
                return;
            }
        }
        requestWithdrawal(manifestation);
    }

    @Override
    public TickResult tick(final BehaviourContext ctx) {
        HerobrineManifestation manifestation = ctx.manifestation();
        PoseSupport.tickShared(manifestation, ctx.player());
        // Syncing first means the pose and the observation below use the position the server body
        // has this tick.
        float travelYaw = syncFromPathingEntity(manifestation, ctx.level());
        Entity body = ctx.level().getEntity(manifestation.linkedEntityId());
        // Digging is only known while the linked entity exists and is a pathing entity; otherwise
        // false is passed.
        boolean digging = body instanceof HerobrinePathingEntity pathing && pathing.isDigging();
        PoseSupport.tickWithdrawalPose(manifestation, ctx.player(), travelYaw, digging);

        boolean treeCrossing = isTreeCrossing(manifestation);
        // A fresh observation is taken so it uses the position just synced from the pathing
        // entity.
        Observation observation = ObservationDetector.observe(ctx.level(), ctx.minecraft().gameRenderer.mainCamera(),
                ctx.player(), manifestation.x(), manifestation.y(), manifestation.z(), 0.012);

        ActiveSighting sighting = ctx.sighting();
        if (sighting != null) {
            // Keeps the sighting's stored position in step with the moving body before recording
            // this tick's observation.
            sighting.syncPosition(manifestation.x(), manifestation.y(), manifestation.z());
            WatchingBehaviour.recordObservation(sighting, observation);
        }

        // Tree crossings count as exposed while any point of the body is in line of sight;
        // other withdrawals use the observation result.
        boolean exposed = treeCrossing ? hasBodyLineOfSight(ctx) : observation.seen();
        if (exposed) {
            manifestation.setWithdrawUnseenTicks(0);
            // A tree crossing in view with no live pathing entity retries its request; because the
            // wait counts down only on exposed ticks, retries come at most every 21 exposed ticks.
            if (treeCrossing
                    && (manifestation.linkedEntityId() < 0
                        || ctx.level().getEntity(manifestation.linkedEntityId()) == null)) {
                if (withdrawalRetryTicks > 0) {
                    withdrawalRetryTicks--;
                } else {
                    requestWithdrawal(manifestation);
                }
            }
        } else {
            manifestation.setWithdrawUnseenTicks(manifestation.withdrawUnseenTicks() + 1);
            // Tree crossings end after 4 unseen ticks; others use withdrawConfirmTicks.
            int confirmTicks = treeCrossing ? 4 : withdrawConfirmTicks(manifestation, observation);
            if (manifestation.withdrawUnseenTicks() >= confirmTicks) {
                if (sighting != null) {
                    QuaraRenRemoved.LOGGER.debug("Sighting {} ended: withdrew out of sight",
                            sighting.manifestationId());
                }
                return TickResult.end(ctx.likelyObserved(), "withdrew");
            }
        }

        // 4800 ticks, four minutes at 20 ticks per second, caps non-tree withdrawals; tree
        // crossings have no cap here.
        if (!treeCrossing && sighting != null && sighting.ageTicks() >= 80 * 60) {
            return TickResult.end(sighting.likelyObserved(), "max_lifetime");
        }
        return TickResult.stay(this);
    }

    private static boolean isTreeCrossing(final HerobrineManifestation manifestation) {
        return SightingTypes.TREE_CROSSING.id().equals(manifestation.recipeId());
    }

    private static boolean hasBodyLineOfSight(final BehaviourContext ctx) {
        Camera camera = ctx.minecraft().gameRenderer.mainCamera();
        // Before the camera is ready the body counts as in view, so a tree crossing stays exposed
        // and cannot end.
        if (!camera.isInitialized()) {
            return true;
        }
        Vec3 eye = ctx.player().getEyePosition();
        // Rays are cast from both the player's eyes and the camera position, which differ in
        // third-person views.
        return hasBodyLineOfSight(ctx, eye) || hasBodyLineOfSight(ctx, camera.position());
    }

    private static boolean hasBodyLineOfSight(final BehaviourContext ctx, final Vec3 eye) {
        Vec3 feet = ctx.manifestation().position();
        for (double y : BODY_HEIGHTS) {
            for (double x : BODY_OFFSETS) {
                for (double z : BODY_OFFSETS) {
                    // Stops at the first clear ray; only when all 36 rays are blocked is the body
                    // hidden.
                    if (ObservationDetector.hasLineOfSight(ctx.level(), eye, feet.add(x, y, z), ctx.player())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static int withdrawConfirmTicks(final HerobrineManifestation manifestation, final Observation observation) {
        // A body that has dropped 3 or more blocks ends after one unseen tick; otherwise 4 ticks
        // if it is on screen but not seen, 8 if off screen.
        if (manifestation.withdrawFallDrop() >= 3.0) {
            return 1;
        }
        return observation.onScreen() ? 4 : 8;
    }

    // Asks the server to begin the withdrawal; a further request waits at least 20 exposed ticks.
    private void requestWithdrawal(final HerobrineManifestation manifestation) {
        requestServerWithdrawal(manifestation);
        withdrawalRetryTicks = 20;
    }

    /**
     * Sends the withdrawal request to the server. Tree-crossing sightings are re-registered at
     * the body's current position first. Returns whether anything was actually sent.
     */
    private static boolean requestServerWithdrawal(final HerobrineManifestation manifestation) {
        int sightingId = manifestation.sightingId();
        // Without a valid sighting id and a sendable withdrawal channel nothing goes out, yet
        // requestWithdrawal still starts the 20-tick wait.
        if (sightingId >= 0 && ClientPlayNetworking.canSend(WithdrawalBeginPayload.TYPE)) {
            if (isTreeCrossing(manifestation)) {
                // Both packets must be sendable for a tree crossing, so a placement update is
                // never sent without the withdrawal request.
                if (!ClientPlayNetworking.canSend(SightingPlacedPayload.TYPE)) {
                    return false;
                }
                // Placement goes out before the withdrawal request on the same connection, so the
                // server sees the new position first.
                ClientPlayNetworking.send(new SightingPlacedPayload(sightingId, true,
                        manifestation.x(), manifestation.y(), manifestation.z(), manifestation.yaw()));
            }
            ClientPlayNetworking.send(new WithdrawalBeginPayload(sightingId));
            return true;
        }
        return false;
    }

    private static float syncFromPathingEntity(final HerobrineManifestation manifestation, final Level level) {
        int entityId = manifestation.linkedEntityId();
        // Without a link or a loaded entity the position is left alone and the manifestation's own
        // yaw serves as travel direction.
        if (entityId < 0) {
            return manifestation.yaw();
        }
        Entity entity = level.getEntity(entityId);
        if (entity == null) {
            return manifestation.yaw();
        }
        double prevX = manifestation.x();
        double prevZ = manifestation.z();
        manifestation.setPosition(entity.getX(), entity.getY(), entity.getZ());
        // The walk animation gets the horizontal distance moved this tick; a move of 0.3 in x and
        // 0.4 in z gives 0.5.
        PoseSupport.updateWalkAnimationFromDelta(manifestation, Math.hypot(entity.getX() - prevX, entity.getZ() - prevZ));
        return entity.getYRot();
    }
}
