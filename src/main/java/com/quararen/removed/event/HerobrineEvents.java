/*
 * Fills the catalogues in one call: it registers the ambient cue dispatcher, adds thirteen beat
 * instances to EventCatalogue and adds the dusk visitation bundle to BundleCatalogue.
 */
package com.quararen.removed.event;

import com.quararen.removed.director.BundleCatalogue;
import com.quararen.removed.director.EventCatalogue;
import com.quararen.removed.event.bundle.DuskVisitationBundle;
import com.quararen.removed.structure.AltarEvidence;

/** Registers every built-in beat and bundle. */
public final class HerobrineEvents {

    private HerobrineEvents() {}

    public static void registerAll() {
        AmbientCueDispatcher.register();

        EventCatalogue.register(new DistantSightingEvent());
        EventCatalogue.register(new TreeCrossingEvent());
        EventCatalogue.register(new WaterSightingEvent());
        EventCatalogue.register(new NightSkyWatcherEvent());
        EventCatalogue.register(new HouseExaminingEvent());
        EventCatalogue.register(new WindowSightingEvent());
        EventCatalogue.register(new AmbientUneaseEvent());
        EventCatalogue.register(new StructureEvent());
        // This is a second StructureEvent instance, built around AltarEvidence.INSTANCE, next to
        // the one made with the no-argument constructor above.
        EventCatalogue.register(new StructureEvent(AltarEvidence.INSTANCE));
        EventCatalogue.register(new StrippedTreeEvent());
        EventCatalogue.register(new SealedTunnelEvent());
        EventCatalogue.register(new FamiliarGroundEvent());
        EventCatalogue.register(new TeleportFlusterEvent());

        BundleCatalogue.register(new DuskVisitationBundle());
    }
}
