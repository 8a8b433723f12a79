/*
 * Requests a tree-crossing sighting, tagged BUSY, from SightingOrchestrator on the director's
 * behalf. canRun first needs ambiguous-sighting permission, letting SightingTargeting explain a
 * refusal. It then needs distant-sighting eligibility, isolation or a memory tension of at least
 * 0.25. execute writes an orchestrator refusal to diagnostics with its detail; the weight is a
 * fixed 0.3 with no cooldown.
 */
package com.quararen.removed.event;

import com.quararen.removed.QuaraRenRemoved;
import com.quararen.removed.director.DirectorContext;
import com.quararen.removed.multiplayer.ManifestationSlot;
import com.quararen.removed.multiplayer.SightingOrchestrator;
import com.quararen.removed.multiplayer.SightingTargeting;
import com.quararen.removed.multiplayer.SightingTypes;

import java.util.Set;

import net.minecraft.server.level.ServerPlayer;

/**
 * TREE_CROSSING — requests a tree-crossing sighting for the target
 * through the orchestrator.
 */
public final class TreeCrossingEvent implements HerobrineEvent {
    public static final String ID = "tree_crossing";

    private static final double BASE_WEIGHT = 0.3;

    /**
     * Tension threshold that matters only when the target is neither distant-sighting eligible nor
     * isolated.
     */
    private static final double MIN_TENSION_WITHOUT_CONTEXT = 0.25;

    @Override
    public String id() {
        return ID;
    }

    @Override
    public BeatFamily family() {
        return BeatFamily.SIGHTING;
    }

    @Override
    public Set<SightingTag> tags() {
        return Set.of(SightingTag.BUSY);
    }

    @Override
    public boolean canRun(EventContext context) {
        if (!SightingTargeting.allowAmbiguousSighting(context)) {
            SightingTargeting.explainAmbiguousRefusal(context);
            return false;
        }
        DirectorContext director = context.director();
        // Any one of the three conditions passes; e.g. tension 0.20 with neither flag refuses with
        // "tension 0.20 < 0.25". Written as !(tension >= threshold), so a NaN tension also
        // refuses.
        if (!director.distantSightingEligible()
                && !director.isolated()
                && !(context.memory().tension() >= MIN_TENSION_WITHOUT_CONTEXT)) {
            context.diagnostics().add("not exploring/isolated and tension %.2f < %.2f",
                    context.memory().tension(), MIN_TENSION_WITHOUT_CONTEXT);
            return false;
        }
        return true;
    }

    @Override
    public double weight(EventContext context) {
        return BASE_WEIGHT;
    }

    @Override
    public boolean execute(EventContext context) {
        ServerPlayer player = context.target();
        SightingOrchestrator.Launch launch = SightingOrchestrator.requestSighting(player,
                ManifestationSlot.Source.DIRECTOR, SightingTypes.TREE_CROSSING);
        // A refusal writes the orchestrator's detail to diagnostics, while success only logs it at
        // debug level.
        if (!launch.started()) {
            context.diagnostics().add("orchestrator refused: %s", launch.detail());
            return false;
        }
        QuaraRenRemoved.LOGGER.debug("TreeCrossingEvent: request sent to {} ({})",
                player.getScoreboardName(), launch.detail());
        return true;
    }
}
