/*
 * Defines the contract for sighting phases. A sighting runs one behaviour at a time: enter is
 * called when the phase becomes active, tick is called each tick, and the returned TickResult
 * keeps the phase, switches to another one or ends the sighting.
 */
package com.quararen.removed.client.manifestation.behaviour;

import com.quararen.removed.client.manifestation.ManifestationState;

import org.jspecify.annotations.Nullable;

/** One per-tick phase of a sighting. */
public interface SightingBehaviour {
    ManifestationState state();

    /** Called once when this phase becomes active. */
    default void enter(BehaviourContext ctx) {
    }

    TickResult tick(BehaviourContext ctx);

    /**
     * Departing phases override this to return true.
     */
    default boolean isDeparting() {
        return false;
    }

    /**
     * next is null only in ending results. stay and become differ only in which behaviour they
     * carry, and only endPortal sets portalVanish.
     */
    record TickResult(
            @Nullable SightingBehaviour next,
            boolean ended,
            boolean observed,
            String reason,
            boolean portalVanish) {

        public static TickResult stay(SightingBehaviour self) {
            return new TickResult(self, false, false, "", false);
        }

        public static TickResult become(SightingBehaviour next) {
            return new TickResult(next, false, false, "", false);
        }

        public static TickResult end(boolean observed, String reason) {
            return new TickResult(null, true, observed, reason, false);
        }

        public static TickResult endPortal(boolean observed, String reason) {
            return new TickResult(null, true, observed, reason, true);
        }
    }
}
