/*
 * A watching phase in which the body blinks around the player. enter stores the player's position
 * as the centre and pulses at the body; the first jump comes 13 ticks later and each one after
 * that 7 to 13 ticks apart. Each jump teleports the body to a visible ground spot 12 to 24 blocks
 * from the player, with sound and particles at both ends. The phase ends when the player comes
 * within 8 blocks, after 12 positions, when the player moves more than 32 blocks from the centre,
 * or when no destination is found.
 */
package com.quararen.removed.client.manifestation.behaviour;

import com.quararen.removed.client.manifestation.HerobrineManifestation;
import com.quararen.removed.client.manifestation.ManifestationState;
import com.quararen.removed.world.BlockSightline;
import com.quararen.removed.world.GroundSnap;

import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class TeleportFlusterBehaviour implements SightingBehaviour {
    /**
     * Ticks since enter; next holds the tick count at which the next jump is due.
     */
    private int ticks;
    /**
     * Positions shown so far, starting at 1 for the position at entry.
     */
    private int appearances;
    private int next;
    /**
     * Player position captured at enter and fixed for the whole phase.
     */
    private Vec3 center;

    @Override
    public ManifestationState state() {
        return ManifestationState.WATCHING;
    }

    @Override
    public void enter(BehaviourContext ctx) {
        center = ctx.player().position();
        ctx.manifestation().setState(state());
        appearances = 1;
        pulse(ctx.level(), ctx.manifestation().position());
        next = 13;
    }

    @Override
    public TickResult tick(BehaviourContext ctx) {
        HerobrineManifestation body = ctx.manifestation();
        ticks++;
        if (ctx.sighting() != null) {
            WatchingBehaviour.recordObservation(ctx.sighting(), ctx.observation());
        }
        // Closeness is checked before the jump timer, so a player within 8 blocks ends the phase
        // even on a tick when a jump is due.
        if (ctx.distance() < 8.0) {
            pulse(ctx.level(), body.position());
            return TickResult.end(ctx.likelyObserved(), "fluster_close");
        }
        if (ticks >= next) {
            // enter sets appearances to 1 and each jump adds one, so at most 11 jumps and 12
            // positions happen.
            if (appearances >= 12 || center.distanceTo(ctx.player().position()) > 32.0) {
                pulse(ctx.level(), body.position());
                return TickResult.end(ctx.likelyObserved(), "fluster_complete");
            }
            Vec3 nextPosition = find(
                    ctx.level(), ctx.player().position(), ctx.player().getEyePosition(), body.position());
            if (nextPosition == null) {
                pulse(ctx.level(), body.position());
                return TickResult.end(ctx.likelyObserved(), "fluster_no_safe_destination");
            }
            if (appearances > 0) {
                pulse(ctx.level(), body.position());
            }
            body.teleport(nextPosition.x, nextPosition.y, nextPosition.z);
            pulse(ctx.level(), nextPosition);
            appearances++;
            // nextInt(7, 14) excludes 14, so the gap between jumps is 7 to 13 ticks.
            next = ticks + ThreadLocalRandom.current().nextInt(7, 14);
        }
        // The body faces the player's eyes each tick, with pitch clamped by PoseSupport, and
        // stands still.
        var face = PoseSupport.yawTowards(PoseSupport.eyePosition(body), ctx.player().getEyePosition());
        body.snapPose(face, face, PoseSupport.clampedPitch(PoseSupport.eyePosition(body), ctx.player().getEyePosition()));
        body.setWalkAnimationSpeed(0);
        return TickResult.stay(this);
    }

    /**
     * Tries up to 32 random points 12 to 24 blocks around the player and returns the first
     * suitable one, or null. A point must be in a loaded column, snap to ground near the player's
     * height, lie at least 8 blocks from the previous spot and be outside fluid. Its eye point
     * must also be in clear sight from the player's eye and not reported by
     * CrossingPathFinder.entityBlocked.
     */
    public static Vec3 find(Level level, Vec3 player, Vec3 eye, Vec3 previous) {
        var random = ThreadLocalRandom.current();
        for (int n = 0; n < 32; n++) {
            double angle = random.nextDouble(Math.PI * 2);
            double radius = random.nextDouble(12, 24);
            double x = player.x + Math.cos(angle) * radius;
            double z = player.z + Math.sin(angle) * radius;
            var column = BlockPos.containing(x, player.y, z);
            if (!level.isLoaded(column)) continue;
            double y = GroundSnap.snapNearest(level, x, player.y, z, 5, 5);
            if (!GroundSnap.found(y)) continue;
            var feet = new Vec3(x, y, z);
            if (feet.distanceTo(previous) < 8) continue;
            if (!level.getFluidState(BlockPos.containing(feet)).isEmpty()) continue;
            var target = feet.add(0, PoseSupport.EYE_HEIGHT, 0);
            boolean loaded = true;
            // All 13 samples along the eye-to-target segment must be loaded before the clip is
            // run.
            for (int step = 0; step <= 12; step++) {
                if (!level.isLoaded(BlockPos.containing(eye.lerp(target, step / 12.0)))) {
                    loaded = false;
                    break;
                }
            }
            if (!loaded
                    || level.clip(BlockSightline.between(eye, target)).getLocation().distanceTo(target) > 0.5
                    || CrossingPathFinder.entityBlocked(level, x, y, z, null)) {
                continue;
            }
            return feet;
        }
        return null;
    }

    /**
     * Plays the teleport sound one block above point and scatters 10 portal particles within half
     * a block sideways and up to 1.8 blocks high, drifting slowly upward.
     */
    private static void pulse(Level level, Vec3 point) {
        level.playLocalSound(point.x, point.y + 1, point.z, SoundEvents.ENDERMAN_TELEPORT, SoundSource.HOSTILE, 1.6f, 1f, false);
        for (int n = 0; n < 10; n++) {
            level.addParticle(ParticleTypes.PORTAL, point.x + (Math.random() - 0.5), point.y + Math.random() * 1.8,
                    point.z + (Math.random() - 0.5), 0, 0.05, 0);
        }
    }
}
