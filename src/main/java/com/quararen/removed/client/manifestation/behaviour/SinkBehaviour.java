/*
 * In the SINKING phase, enter fixes the water surface height and keeps the counters of a sink
 * already in progress. Each tick advances the sink pose, counts consecutive unseen ticks, and then
 * checks shouldFinishSink to decide whether to end the sighting.
 */
package com.quararen.removed.client.manifestation.behaviour;

import com.quararen.removed.QuaraRenRemoved;
import com.quararen.removed.client.manifestation.HerobrineManifestation;
import com.quararen.removed.client.manifestation.ManifestationState;
import com.quararen.removed.world.WaterSurface;

import net.minecraft.world.level.Level;

/** Sinks the body into the water until it is out of sight, then ends. */
public final class SinkBehaviour implements SightingBehaviour {
    @Override
    public ManifestationState state() {
        return ManifestationState.SINKING;
    }

    @Override
    public boolean isDeparting() {
        return true;
    }

    @Override
    public void enter(BehaviourContext ctx) {
        HerobrineManifestation body = ctx.manifestation();
        Level level = ctx.level();
        // A surface height already stored on the body is reused. Otherwise it is looked up from
        // the water, falling back to the feet height when none is found.
        double surfaceY = body.sinkSurfaceY();
        if (Double.isNaN(surfaceY)) {
            surfaceY = body.y();
            double found = WaterSurface.findSurfaceY(level, body.x(), body.y(), body.z());
            if (!Double.isNaN(found)) surfaceY = found;
        }
        // Re-entering while a sink is in progress keeps sinkTicks and the unseen count instead of
        // zeroing them.
        boolean alreadySinking = body.isSinking() && body.sinkTicks() > 0;
        body.setState(ManifestationState.SINKING);
        body.setSinkSurfaceY(surfaceY);
        if (!alreadySinking) {
            body.setSinkTicks(0);
            body.setWithdrawUnseenTicks(0);
        }
        body.setWalkAnimationSpeed(0.0f);
        body.setGlanceBackTicks(0);
    }

    @Override
    public TickResult tick(BehaviourContext ctx) {
        HerobrineManifestation body = ctx.manifestation();
        PoseSupport.tickShared(body, ctx.player());
        PoseSupport.tickSinkPose(body);

        if (ctx.observation().seen()) {
            body.setWithdrawUnseenTicks(0);
        } else {
            body.setWithdrawUnseenTicks(body.withdrawUnseenTicks() + 1);
        }

        if (shouldFinishSink(ctx.level(), body, ctx.observation().seen())) {
            if (ctx.tracked()) {
                QuaraRenRemoved.LOGGER.debug(
                        "Sighting {} ended: sank out of sight", ctx.sighting().manifestationId());
            }
            return TickResult.end(ctx.likelyObserved(), "sank");
        }
        return TickResult.stay(this);
    }

    /**
     * Done once the time cap fires, the head has slipped under while unseen, the feet are well below
     * the seabed floor, or the body is deep enough below the surface.
     */
    static boolean shouldFinishSink(Level level, HerobrineManifestation body, boolean currentlySeen) {
        // 120 sink ticks end the phase wherever the body is.
        if (body.sinkTicks() >= 120) {
            return true;
        }
        double surfaceY = body.sinkSurfaceY();
        if (Double.isNaN(surfaceY)) {
            // Without a stored surface, it is estimated at 0.2 blocks above the feet per sink
            // tick; after 10 ticks that is 2 blocks.
            surfaceY = body.y() + body.sinkTicks() * 0.2;
        }
        double feetY = body.y();
        // The head counts as under water once eye height is more than 0.05 below the surface.
        boolean headUnderwater = feetY + PoseSupport.EYE_HEIGHT < surfaceY - 0.05;
        if (headUnderwater && !currentlySeen) {
            return true;
        }
        double seabedY = seabedFloorY(level, body.x(), surfaceY, body.z());
        // Example: surface 62 over 5 blocks of water gives a floor of 57, so feet at 53 or lower
        // end the sink.
        if (!Double.isNaN(seabedY) && feetY <= seabedY - 4.0) {
            return true;
        }
        double depth = surfaceY - feetY;
        // Example: surface 62 with feet at 54 gives depth 8, which ends the sink.
        return depth >= 8.0;
    }

    /** Floor under the water column at (x, z), or NaN when there is no water below the surface. */
    private static double seabedFloorY(Level level, double x, double surfaceY, double z) {
        int waterDepth = WaterSurface.waterDepthBelow(level, x, surfaceY, z);
        // Depth zero or less means no water below the surface; NaN makes the seabed test above
        // skip.
        if (waterDepth <= 0) return Double.NaN;
        return surfaceY - waterDepth;
    }
}
