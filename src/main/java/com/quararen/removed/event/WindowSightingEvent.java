/*
 * Requests a window sighting from SightingOrchestrator, aimed at the centre of an anchor block.
 * canRun needs ambiguous-sighting permission and a ready WindowSightings probe at the player's
 * position. weight is zero while a window sighting for this player lies within the minimum
 * interval. execute picks a window landmark through PlaceTargeting, falling back to the player's
 * block, and a tall_build interest site from reaction memory overrides it. After a started
 * sighting it marks that site as responded and announces the reaction.
 */
package com.quararen.removed.event;

import com.quararen.removed.QuaraRenRemoved;
import com.quararen.removed.debug.DirectorNotifications;
import com.quararen.removed.director.DirectorDefaults;
import com.quararen.removed.memory.EventRecord;
import com.quararen.removed.memory.ReactionMemory;
import com.quararen.removed.memory.place.PlaceLandmark;
import com.quararen.removed.memory.place.PlaceTargeting;
import com.quararen.removed.multiplayer.ManifestationSlot;
import com.quararen.removed.multiplayer.SightingOrchestrator;
import com.quararen.removed.multiplayer.SightingTargeting;
import com.quararen.removed.multiplayer.SightingTypes;
import com.quararen.removed.world.WindowSightings;

import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * WINDOW_SIGHTING — requests a window sighting anchored on a window
 * landmark chosen by {@link PlaceTargeting}, or on the player's position.
 */
public final class WindowSightingEvent implements HerobrineEvent {
    public static final String ID = "window_sighting";

    private static final double BASE_WEIGHT = 0.12;

    /**
     * Set on every execute before the launch, so it holds the last attempted anchor even when the
     * orchestrator refuses; while null, history reports the target's current block.
     */
    private BlockPos lastAnchor;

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
        return Set.of(SightingTag.STARE);
    }

    @Override
    public boolean canRun(EventContext context) {
        if (!SightingTargeting.allowAmbiguousSighting(context)) {
            SightingTargeting.explainAmbiguousRefusal(context);
            return false;
        }
        ServerPlayer player = context.target();
        // The probe is taken at the player's exact position, not at the anchor execute later
        // chooses.
        WindowSightings.Probe probe = WindowSightings.probe(player.level(), player.position());
        if (!probe.ready()) {
            context.diagnostics().add(probe.detail());
            return false;
        }
        return true;
    }

    @Override
    public double weight(EventContext context) {
        // The cooldown is expressed as zero weight rather than a canRun refusal.
        if (!windowIntervalReady(context)) {
            return 0.0;
        }
        return BASE_WEIGHT;
    }

    @Override
    public boolean execute(EventContext context) {
        ServerPlayer player = context.target();
        // selectWindow may return null, which the next line handles by anchoring on the player's
        // block.
        PlaceLandmark anchor = PlaceTargeting.selectWindow(context);
        lastAnchor = anchor == null ? player.blockPosition() : anchor.pos();
        // A tall_build grievance moves the anchor to what the player built.
        ReactionMemory.Site grievance =
                context.memory().reactions().interest(
                        player.level().dimension(), player.blockPosition(),
                        context.gameTime());
        // Only the tall_build kind overrides the anchor; any other interest site leaves the window
        // or player anchor in place and is never marked responded.
        if (grievance != null && grievance.kind().equals("tall_build")) {
            lastAnchor = grievance.anchor();
        }
        // The explanation gets the landmark choice, including null, not the anchor a grievance may
        // have overridden.
        PlaceTargeting.explain(context, ID, anchor);
        // Vec3.atCenterOf aims at the block centre, e.g. anchor (10, 64, -3) gives (10.5, 64.5,
        // -2.5).
        SightingOrchestrator.Launch launch = SightingOrchestrator.requestSighting(player,
                ManifestationSlot.Source.DIRECTOR, SightingTypes.WINDOW_SIGHTING,
                Vec3.atCenterOf(lastAnchor));
        if (!launch.started()) {
            QuaraRenRemoved.LOGGER.debug("WindowSightingEvent: refused for {} ({})",
                    player.getScoreboardName(), launch.detail());
            context.diagnostics().add("orchestrator refused: %s", launch.detail());
            return false;
        }
        QuaraRenRemoved.LOGGER.debug("WindowSightingEvent: window request sent to {} ({})",
                player.getScoreboardName(), launch.detail());
        // The grievance is marked responded only after the orchestrator starts the sighting, so a
        // refusal leaves it unmarked.
        if (grievance != null && grievance.kind().equals("tall_build")) {
            context.memory().reactions().responded(grievance, context.gameTime());
            DirectorNotifications.announce(player, ID,
                    "reaction to tall_build:");
        }
        return true;
    }

    @Override
    public BlockPos historyApproximatePosition(EventContext ctx) {
        // Unlike the evidence beats, this skips the interface default and falls back directly to
        // the target's current block.
        return lastAnchor == null ? ctx.target().blockPosition() : lastAnchor;
    }

    /**
     * False while the player has a recorded window sighting within the
     * last 288000 ticks.
     */
    private static boolean windowIntervalReady(EventContext context) {
        long now = context.gameTime();
        UUID playerId = context.target().getUUID();
        // Any matching record younger than the interval blocks the beat; with the 288000 stated
        // above, a record 200000 ticks old returns false and one 300000 ticks old does not.
        // Records with a null target never match.
        for (EventRecord record : context.worldState().eventHistory().recent()) {
            if (!ID.equals(record.eventId()) || !playerId.equals(record.targetPlayer())) {
                continue;
            }
            if (now - record.gameTime() < DirectorDefaults.WINDOW_SIGHTING_MIN_INTERVAL_TICKS) {
                return false;
            }
        }
        return true;
    }
}
