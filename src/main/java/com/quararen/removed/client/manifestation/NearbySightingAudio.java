/*
 * Plays at most one quiet sound near a manifestation that is off screen but still in the player's
 * line of sight: normally the step sound of the block under it, or sometimes a cave ambient sound.
 * tick is meant to run every client tick. It checks the context, then the timing and visibility
 * rules in eligible, then the ground. Only after a sound actually plays does markPlayed latch the
 * instance so it never plays again.
 */
package com.quararen.removed.client.manifestation;

import com.quararen.removed.client.manifestation.behaviour.BehaviourContext;
import com.quararen.removed.world.GroundSnap;

import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Один звук шага (изредка пещерный звук) у невидимого воплощения на
 * загруженном твёрдом полу. Момент выбирается заранее.
 */
final class NearbySightingAudio {
    /**
     * The sighting age from which a cue may fire; by default it is drawn once, 30 to 70 inclusive,
     * since nextInt excludes its upper bound.
     */
    private final int cueAge;
    /**
     * Set after a sound plays and never cleared, so each instance plays once at most.
     */
    private boolean spent;

    NearbySightingAudio() {
        this(ThreadLocalRandom.current().nextInt(30, 71));
    }

    NearbySightingAudio(final int cueAge) {
        // Lets the caller fix the cue age instead of drawing it.
        this.cueAge = cueAge;
    }

    void tick(final BehaviourContext ctx) {
        final var sighting = ctx.sighting();
        final var body = ctx.manifestation();
        // No cue when there is no sighting, the player is spectating or asleep, an anti-comedy
        // reason is set, the figure is departing, or it is a sky or water-surface figure; window
        // watchers are not excluded.
        if (sighting == null
                || ctx.player().isSpectator()
                || ctx.player().isSleeping()
                || ctx.antiComedyReason() != null
                || body.isDeparting()
                || body.isSkyWatcher()
                || body.isWaterSurface()) {
            return;
        }
        if (!this.eligible(
                sighting.ageTicks(),
                ctx.distance(),
                ctx.observation(),
                sighting.likelyObserved()
        )) {
            return;
        }

        final BlockPos support = GroundSnap.supportPos(body.x(), body.y(), body.z());
        final BlockPos feet = GroundSnap.feetPos(body.x(), body.y(), body.z());
        // Both blocks must be loaded before their states are read; if not, the cue waits for a
        // later tick.
        if (!ctx.level().isLoaded(support) || !ctx.level().isLoaded(feet)) {
            return;
        }
        final BlockState supportState = ctx.level().getBlockState(support);
        // A footstep needs a solid, non-liquid block underneath and no fluid at the feet.
        if (supportState.getCollisionShape(ctx.level(), support).isEmpty()
                || supportState.liquid()
                || !ctx.level().getFluidState(feet).isEmpty()) {
            return;
        }

        final ThreadLocalRandom random = ThreadLocalRandom.current();
        // The cave sound needs both no sky above the feet block and a 1-in-4 roll; otherwise the
        // step sound of the support block is used.
        final boolean cave = !ctx.level().canSeeSky(feet.above()) && random.nextInt(4) == 0;
        final SoundEvent sound = cave
                ? SoundEvents.AMBIENT_CAVE.value()
                : supportState.getSoundType().getStepSound();
        // Cave sounds play at 0.40 volume in AMBIENT and steps at 0.55 in BLOCKS; pitch is random
        // between 0.88 and 1.0, and false turns off the distance delay.
        ctx.level().playLocalSound(
                body.x(), body.y(), body.z(), sound,
                cave ? SoundSource.AMBIENT : SoundSource.BLOCKS,
                cave ? 0.40F : 0.55F,
                Mth.lerp(random.nextFloat(), 0.88F, 1.0F),
                false
        );
        // Reached only after a sound plays, so failed ground checks leave the cue for a later
        // tick.
        this.markPlayed();
    }

    void markPlayed() {
        this.spent = true;
    }

    boolean eligible(
            final int age,
            final double distance,
            final Observation observation,
            final boolean likelyObserved
    ) {
        // Every condition must hold; distance bounds are inclusive, so 4.0 and 15.0 pass and 3.9
        // fails. For example, a cue age of 45 rejects age 40 and accepts age 45.
        return !this.spent
                && age >= this.cueAge
                && !likelyObserved
                && !observation.onScreen()
                && observation.lineOfSight()
                && distance >= 4.0
                && distance <= 15.0;
    }
}
