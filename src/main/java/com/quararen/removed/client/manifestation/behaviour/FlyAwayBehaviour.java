/*
 * Drives a flying departure: on entry it fixes a horizontal direction pointing away from the
 * player and resets the flight counters on the shared manifestation, then each tick feeds
 * PoseSupport a speed that eases toward a cruise or a faster escape target. The target rises when
 * a smoothed closing rate, built from successive player distances, shows the player chasing, or
 * when the player is near. The sighting ends once the manifestation's fly tick count reaches 900,
 * the figure passes the render-derived despawn range, or it goes unseen for 10 consecutive ticks.
 */
package com.quararen.removed.client.manifestation.behaviour;

import com.quararen.removed.QuaraRenRemoved;
import com.quararen.removed.client.manifestation.HerobrineManifestation;
import com.quararen.removed.client.manifestation.ManifestationState;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public final class FlyAwayBehaviour implements SightingBehaviour {

    /**
     * Current flight speed handed to the pose step; starts at 0.12 on entry and moves toward the
     * target chosen in accelerate.
     */
    private double speed;
    /**
     * Player distance from the previous tick; NaN means no sample yet, so the first tick only
     * records it.
     */
    private double prevPlayerDist = Double.NaN;
    /**
     * Smoothed change in distance per tick, positive while the player is closing in.
     */
    private double closingRate;

    @Override
    public ManifestationState state() {
        return ManifestationState.FLYING_AWAY;
    }

    @Override
    public boolean isDeparting() {
        return true;
    }

    @Override
    public void enter(final BehaviourContext ctx) {
        HerobrineManifestation manifestation = ctx.manifestation();
        // Re-entering a flight already under way keeps its direction and counters instead of
        // restarting it.
        if (manifestation.isDeparting() && manifestation.isFlyingAway()) {
            return;
        }
        LocalPlayer player = ctx.player();
        Vec3 away = manifestation.position().subtract(player.position());
        double horiz = Math.sqrt(away.x * away.x + away.z * away.z);
        double dirX;
        double dirZ;
        // With the figure almost straight above or below the player there is no usable away
        // vector, so it flies along its own facing; yaw 0 gives direction (0, 1), toward +Z.
        if (horiz < 0.001) {
            float yawRad = manifestation.yaw() * Mth.DEG_TO_RAD;
            dirX = -Math.sin(yawRad);
            dirZ = Math.cos(yawRad);
        } else {
            // Unit horizontal direction; an offset of 6 in x and 8 in z gives horiz 10 and
            // direction (0.6, 0.8).
            dirX = away.x / horiz;
            dirZ = away.z / horiz;
        }
        manifestation.setFlyDirection(dirX, dirZ);
        manifestation.setFlyTicks(0);
        manifestation.setWithdrawUnseenTicks(0);
        manifestation.setWalkAnimationSpeed(0.0F);
        manifestation.setState(ManifestationState.FLYING_AWAY);
        speed = 0.12;
        prevPlayerDist = Double.NaN;
        closingRate = 0.0;
    }

    @Override
    public TickResult tick(final BehaviourContext ctx) {
        HerobrineManifestation manifestation = ctx.manifestation();
        LocalPlayer player = ctx.player();
        // The closing rate must be updated before accelerate reads it, and the pose step then uses
        // the speed just chosen.
        PoseSupport.tickShared(manifestation, player);
        updateClosing(player, manifestation);
        accelerate(player, manifestation);
        PoseSupport.tickFlyAwayPose(manifestation, speed);

        // Counts consecutive unseen ticks; any tick in view resets the run.
        if (ctx.observation().seen()) {
            manifestation.setWithdrawUnseenTicks(0);
        } else {
            manifestation.setWithdrawUnseenTicks(manifestation.withdrawUnseenTicks() + 1);
        }

        if (shouldFinish(manifestation, player, ctx.observation().seen())) {
            if (ctx.tracked()) {
                QuaraRenRemoved.LOGGER.debug("Sighting {} ended: flew into the distance",
                        ctx.sighting().manifestationId());
            }
            return TickResult.end(ctx.likelyObserved(), "flew_away");
        }
        return TickResult.stay(this);
    }

    private void updateClosing(final LocalPlayer player, final HerobrineManifestation manifestation) {
        double dist = player.position().distanceTo(manifestation.position());
        if (!Double.isNaN(prevPlayerDist)) {
            // Blends 30% of this tick's change into 70% of the old rate; a player gaining 0.2
            // blocks a tick from rest gives 0.06, then 0.102, crossing 0.08 on the second tick.
            closingRate = closingRate * 0.7 + (prevPlayerDist - dist) * 0.3;
        }
        prevPlayerDist = dist;
    }

    private void accelerate(final LocalPlayer player, final HerobrineManifestation manifestation) {
        double target = 1.15;
        // Cruise at 1.15 unless the player closes at 0.08 or more per tick or is within 26 blocks,
        // then escape at 1.75.
        if (closingRate >= 0.08 || player.position().distanceTo(manifestation.position()) < 26.0) {
            target = 1.75;
        }
        // Speed rises by 0.035 a tick but falls by only 0.0175, clamped to the target; from 0.12
        // it reaches 1.15 after 30 ticks.
        if (speed < target) {
            speed = Math.min(target, speed + 0.035);
        } else if (speed > target) {
            speed = Math.max(target, speed - 0.0175);
        }
    }

    private static boolean shouldFinish(final HerobrineManifestation manifestation, final LocalPlayer player,
                                        final boolean seen) {
        if (manifestation.flyTicks() >= 900) {
            return true;
        }
        double dist = player.position().distanceTo(manifestation.position());
        if (dist >= despawnRangeBlocks()) {
            return true;
        }
        return !seen && manifestation.withdrawUnseenTicks() >= 10;
    }

    private static double despawnRangeBlocks() {
        Minecraft minecraft = Minecraft.getInstance();
        int chunks = minecraft.options.renderDistance().get();
        // Render distance in blocks less a 12-block margin, floored at 180; 12 chunks gives 180,
        // 16 chunks gives 244.
        double renderBlocks = chunks * 16.0 - 12.0;
        return Math.max(180.0, renderBlocks);
    }
}
