/*
 * Phenomenon beat that asks SightingOrchestrator for the night sky watcher recipe without an
 * anchor. canRun refuses and adds a diagnostic line when the ambiguous-sighting check fails, when
 * it is not night, or when the director reports the player underground. Separately, weight drops
 * to zero while this player's last watcher in recent event history is too new.
 * historyApproximatePosition is not overridden, so the interface default, the block at the
 * player's position, is recorded.
 */
package com.quararen.removed.event;

import com.quararen.removed.QuaraRenRemoved;
import com.quararen.removed.director.DirectorDefaults;
import com.quararen.removed.memory.EventRecord;
import com.quararen.removed.multiplayer.ManifestationSlot;
import com.quararen.removed.multiplayer.SightingOrchestrator;
import com.quararen.removed.multiplayer.SightingTargeting;
import com.quararen.removed.multiplayer.SightingTypes;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/**
 * The night sky sighting. Drives the {@code NIGHT_SKY_WATCHER} recipe through the shared
 * {@link SightingOrchestrator}; it needs night and a player that is not underground.
 */
public final class NightSkyWatcherEvent implements HerobrineEvent {

    public static final String ID = "night_sky_watcher";

    private static final double BASE_WEIGHT = 0.35;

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
        if (!SightingTargeting.allowAmbiguousSighting(ctx)) {
            SightingTargeting.explainAmbiguousRefusal(ctx);
            return false;
        }
        if (!ctx.director().night()) {
            ctx.diagnostics().add("not night (set time to night, or wait for darkness)");
            return false;
        }
        if (ctx.director().underground()) {
            ctx.diagnostics().add("target has no sky light (underground / fully roofed)");
            return false;
        }
        return true;
    }

    @Override
    public double weight(EventContext ctx) {
        // At most once per 192000 ticks per player.
        if (!skyIntervalReady(ctx)) return 0.0;
        return BASE_WEIGHT;
    }

    @Override
    public boolean execute(EventContext ctx) {
        ServerPlayer player = ctx.target();
        SightingOrchestrator.Launch launch = SightingOrchestrator.requestSighting(player, ManifestationSlot.Source.DIRECTOR,
                SightingTypes.NIGHT_SKY_WATCHER);
        if (!launch.started()) {
            QuaraRenRemoved.LOGGER.debug("NightSkyWatcherEvent: refused for {} ({})", player.getScoreboardName(), launch.detail());
            ctx.diagnostics().add("orchestrator refused: %s", launch.detail());
            return false;
        }
        QuaraRenRemoved.LOGGER.debug("NightSkyWatcherEvent: sky request sent to {} ({})",
                player.getScoreboardName(), launch.detail());
        return true;
    }

    /** False when this player had a night sky watcher in the last 192000 ticks of recent history. */
    private static boolean skyIntervalReady(EventContext ctx) {
        long now = ctx.gameTime();
        UUID playerId = ctx.target().getUUID();
        // Only the recent() slice of history is scanned, so a watcher that has left that slice no
        // longer blocks. Records for other events or other players are skipped, and one matching
        // record inside the interval is enough to block: with an interval of 192000, a record at
        // tick 1000 still blocks at tick 50000.
        for (EventRecord r : ctx.worldState().eventHistory().recent()) {
            // Matches on the literal id, which equals ID.
            if (!"night_sky_watcher".equals(r.eventId())) continue;
            if (!playerId.equals(r.targetPlayer())) continue;
            if (now - r.gameTime() < DirectorDefaults.SKY_WATCHER_MIN_INTERVAL_TICKS) return false;
        }
        return true;
    }
}
