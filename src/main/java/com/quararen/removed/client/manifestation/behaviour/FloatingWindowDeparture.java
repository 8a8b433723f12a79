package com.quararen.removed.client.manifestation.behaviour;

import com.quararen.removed.client.manifestation.HerobrineManifestation;
import com.quararen.removed.client.manifestation.ManifestationState;
import com.quararen.removed.world.WindowFloatExit;

import net.minecraft.world.phys.Vec3;

/**
 * Departure for a body still at window height: it floats toward a hiding spot behind the window
 * wall and ends once that wall hides it from the player. Falls back to flying away if no hiding
 * spot can be reached in time.
 */
public final class FloatingWindowDeparture implements SightingBehaviour {

    /**
     * Speed cap in blocks per tick. The final step is cut to the remaining distance, so the body
     * stops on the hiding spot instead of overshooting it.
     */
    private static final double STEP = 0.09;

    private Vec3 hide;
    private int ticks;
    private int unseen;

    @Override
    public ManifestationState state() {
        return ManifestationState.SIDESTEPPING;
    }

    @Override
    public boolean isDeparting() {
        return true;
    }

    @Override
    public void enter(final BehaviourContext ctx) {
        ctx.manifestation().setState(state());
        hide = WindowFloatExit.find(ctx.level(), ctx.player().getEyePosition(), ctx.manifestation().position());
    }

    @Override
    public TickResult tick(final BehaviourContext ctx) {
        HerobrineManifestation body = ctx.manifestation();
        ticks++;
        // The spot is also searched again every 20 ticks, because the search depends on the
        // player's eye, and a spot found earlier may no longer be hidden from it.
        if (hide == null || ticks % 20 == 0) {
            hide = WindowFloatExit.find(ctx.level(), ctx.player().getEyePosition(), body.position());
        }
        if (hide != null) {
            // Glide toward the hiding spot at most STEP blocks per tick.
            Vec3 delta = hide.subtract(body.position());
            Vec3 next = body.position().add(delta.normalize().scale(Math.min(STEP, delta.length())));
            // Only ever step through clear space.
            if (WindowFloatExit.clear(ctx.level(), next)) {
                body.setPosition(next.x, next.y, next.z);
            } else {
                // Path blocked: re-find.
                hide = null;
            }
        }
        body.setWalkAnimationSpeed(0.0F);
        PoseSupport.steer(body, body.yaw(), ctx.player().getEyePosition(), 1.0F, 2.0F);

        // Done once it has been unseen and hidden behind the wall for three consecutive ticks.
        if (!ctx.observation().seen() && WindowFloatExit.hidden(ctx.level(), ctx.player().getEyePosition(), body.position())) {
            unseen++;
        } else {
            unseen = 0;
        }
        if (unseen >= 3) {
            return TickResult.end(ctx.likelyObserved(), "floated_behind_window_wall");
        }
        // Safety valve: no wall found for a long while (a window with nothing solid behind it).
        if (ticks >= 200 || (ticks >= 100 && hide == null)) {
            return TickResult.become(new FlyAwayBehaviour());
        }
        return TickResult.stay(this);
    }
}
