/*
 * Requests a water sighting from SightingOrchestrator for a target who is not underground. canRun
 * chains three gates: ambiguous-sighting permission, the director's underground flag, and an
 * exploring, isolated or tension rule like TreeCrossingEvent's but with a 0.3 threshold. Each
 * refusal adds its own reason. execute logs an orchestrator refusal and writes it to diagnostics;
 * the weight is a fixed 0.45 with no cooldown.
 */
package com.quararen.removed.event;

import com.quararen.removed.QuaraRenRemoved;
import com.quararen.removed.director.DirectorContext;
import com.quararen.removed.multiplayer.ManifestationSlot;
import com.quararen.removed.multiplayer.SightingOrchestrator;
import com.quararen.removed.multiplayer.SightingTargeting;
import com.quararen.removed.multiplayer.SightingTypes;

import net.minecraft.server.level.ServerPlayer;

/**
 * THE WATER BEAT — requests a water sighting for a target under open sky.
 */
public final class WaterSightingEvent implements HerobrineEvent {
    public static final String ID = "water_sighting";

    private static final double BASE_WEIGHT = 0.45;
    /**
     * Tension needed when the target is neither distant-sighting eligible nor isolated; exactly
     * 0.3 passes because the test is >=.
     */
    private static final double MIN_TENSION_WITHOUT_CONTEXT = 0.3;

    @Override
    public String id() {
        return ID;
    }

    @Override
    public BeatFamily family() {
        return BeatFamily.PHENOMENON;
    }

    @Override
    public boolean canRun(EventContext context) {
        if (!SightingTargeting.allowAmbiguousSighting(context)) {
            SightingTargeting.explainAmbiguousRefusal(context);
            return false;
        }
        DirectorContext director = context.director();
        // Underground targets are refused before the tension rule, so they get the sky-light
        // reason rather than a tension one.
        if (director.underground()) {
            context.diagnostics().add("target has no sky light (underground / fully roofed)");
            return false;
        }
        // Any one of the three conditions suffices; the negated >= also refuses a NaN tension.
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
                ManifestationSlot.Source.DIRECTOR, SightingTypes.WATER_SIGHTING);
        // A refusal goes to both the debug log and diagnostics.
        if (!launch.started()) {
            QuaraRenRemoved.LOGGER.debug("WaterSightingEvent: refused for {} ({})",
                    player.getScoreboardName(), launch.detail());
            context.diagnostics().add("orchestrator refused: %s", launch.detail());
            return false;
        }
        QuaraRenRemoved.LOGGER.debug("WaterSightingEvent: water sighting request sent to {} ({})",
                player.getScoreboardName(), launch.detail());
        return true;
    }
}
