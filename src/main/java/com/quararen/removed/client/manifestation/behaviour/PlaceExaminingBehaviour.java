package com.quararen.removed.client.manifestation.behaviour;

import com.quararen.removed.client.manifestation.ActiveSighting;
import com.quararen.removed.client.manifestation.HerobrineManifestation;
import com.quararen.removed.client.manifestation.ManifestationState;
import com.quararen.removed.world.BlockSightline;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Standing still and examining a build: the body faces the focus block and keeps its gaze on it.
 * It withdraws when the player comes within 18 blocks, after it has likely been noticed for
 * 80 ticks, when the sighting ages out, or when the focus stops being usable. Having been
 * noticed for 24 ticks, it looks at the player instead; unseen for long enough, it ends as missed.
 */
public final class PlaceExaminingBehaviour implements SightingBehaviour {

    private final Vec3 focus;
    /**
     * This counts ticks while the sighting is likely observed. It is cumulative and never reset,
     * so the ticks need not be consecutive.
     */
    private int noticedTicks;

    public PlaceExaminingBehaviour(Vec3 focus) {
        this.focus = focus;
    }

    @Override
    public ManifestationState state() {
        return ManifestationState.WATCHING;
    }

    @Override
    public void enter(BehaviourContext ctx) {
        HerobrineManifestation body = ctx.manifestation();
        body.setState(ManifestationState.WATCHING);
        // The pose is initialised only once per body.
        if (!body.behaviourReady()) PoseSupport.initialise(body, ctx.minecraft());
        // face the build with body and head, pitch clamped
        body.setGazeMode(HerobrineManifestation.GazeMode.AT_BUILD);
        body.setGazeTarget(focus);
        Vec3 eye = PoseSupport.eyePosition(body);
        float yaw = PoseSupport.yawTowards(eye, focus);
        // Body and head snap to the same yaw so the figure faces the build at once instead of
        // turning.
        body.snapPose(yaw, yaw, PoseSupport.clampedPitch(eye, focus));
    }

    @Override
    public SightingBehaviour.TickResult tick(BehaviourContext ctx) {
        HerobrineManifestation body = ctx.manifestation();
        ActiveSighting sighting = ctx.sighting();
        // With no sighting, the behaviour withdraws at once.
        if (sighting == null) return SightingBehaviour.TickResult.become(new LandWithdrawalBehaviour());
        PoseSupport.tickShared(body, ctx.player());
        WatchingBehaviour.recordObservation(sighting, ctx.observation());

        if (sighting.likelyObserved()) noticedTicks++;

        // withdraw when the player is close, it was noticed long enough, the sighting aged out,
        // or (checked once a second) the focus is no longer usable
        if (ctx.distance() < 18.0 || noticedTicks >= 80
                || sighting.ageTicks() >= sighting.autoDepartureTicks()
                || (sighting.ageTicks() % 20 == 0 && !usableFocus(ctx.level(), body, focus))) {
            return SightingBehaviour.TickResult.become(new LandWithdrawalBehaviour());
        }

        // The missed ending needs three things together: not likely observed, not seen this tick,
        // and at least 500 unseen ticks.
        if (!sighting.likelyObserved() && !ctx.observation().seen() && sighting.unseenTicks() >= 500) {
            return SightingBehaviour.TickResult.end(false, "missed");
        }
        // stand still; body faces the build, gaze turns to the player once noticed
        PoseSupport.tickMicroLook(body);
        // After 24 noticed ticks, only the gaze turns to the player, while the body yaw stays on
        // the focus.
        Vec3 gaze = noticedTicks >= 24 ? ctx.player().getEyePosition() : focus;
        PoseSupport.steer(body, PoseSupport.yawTowards(PoseSupport.eyePosition(body), focus), gaze, 5.85F, 14.0F);
        body.setWalkAnimationSpeed(0.0F);
        return SightingBehaviour.TickResult.stay(this);
    }

    /** A focus is usable when it is within 14 blocks, loaded, not air, and the sightline from the
     *  body's eye either hits nothing or hits exactly that block. */
    public static boolean usableFocus(Level level, HerobrineManifestation body, Vec3 focus) {
        // A null focus is unusable. The 14-block limit is measured from the body's position, but
        // the sightline starts at its eye.
        if (focus == null || body.position().distanceTo(focus) > 14.0) return false;
        BlockPos focusPos = BlockPos.containing(focus);
        if (!level.isLoaded(focusPos)) return false;
        if (level.getBlockState(focusPos).isAir()) return false;
        BlockHitResult hit = level.clip(BlockSightline.between(PoseSupport.eyePosition(body), focus));
        // A sightline that hits nothing also counts as usable.
        return hit.getType() == HitResult.Type.MISS || hit.getBlockPos().equals(focusPos);
    }
}
