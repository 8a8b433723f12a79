/*
 * Starts a teleport-fluster sighting through SightingOrchestrator when reaction memory holds a
 * fluster at the target's position and game time, or in explain mode, provided ambiguous sightings
 * are allowed. A started sighting is reported back to reaction memory as flustered at the current
 * game time; a refused request changes no memory.
 */
package com.quararen.removed.event;

import com.quararen.removed.multiplayer.ManifestationSlot;
import com.quararen.removed.multiplayer.SightingOrchestrator;
import com.quararen.removed.multiplayer.SightingTargeting;
import com.quararen.removed.multiplayer.SightingTypes;

/**
 * Runs when reaction memory holds a fluster for the target's position
 * (or when explaining); a started sighting marks it as flustered.
 */
public final class TeleportFlusterEvent implements HerobrineEvent {
    public static final String ID = "teleport_fluster";

    @Override
    public String id() {
        return ID;
    }

    @Override
    public BeatFamily family() {
        return BeatFamily.PHENOMENON;
    }

    @Override
    public boolean canRun(EventContext ctx) {
        // Explain mode skips the reaction-memory lookup but still needs allowAmbiguousSighting; a
        // refusal here writes no diagnostics.
        return (ctx.explaining()
                || ctx.memory().reactions().fluster(ctx.target().level().dimension(),
                        ctx.target().blockPosition(), ctx.gameTime()) != null)
                && SightingTargeting.allowAmbiguousSighting(ctx);
    }

    @Override
    public double weight(EventContext ctx) {
        // A constant 500.0, far above the 0.12 to 0.45 base weights of the other beats in this
        // package, with no cooldown of its own.
        return 500.0;
    }

    @Override
    public boolean execute(EventContext ctx) {
        boolean started = SightingOrchestrator
                .requestSighting(ctx.target(), ManifestationSlot.Source.DIRECTOR,
                SightingTypes.TELEPORT_FLUSTER)
                .started();
        if (started) {
            ctx.memory().reactions().flustered(ctx.gameTime());
        }
        return started;
    }
}
