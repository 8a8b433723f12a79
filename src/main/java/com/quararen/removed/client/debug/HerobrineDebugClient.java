/*
 * Hooks the client debug overlays into Fabric render, tick, networking and connection events.
 * register adds each overlay's collectSubmits to the level render's collect-submits phase and
 * sends the place-label, heatmap and toggle payloads to their handlers. It also resets every
 * overlay on disconnect. Payload handlers pass their work to the client thread through execute, so
 * overlay state is changed there rather than on the network thread.
 */
package com.quararen.removed.client.debug;

import com.quararen.removed.config.SightingConfig;
import com.quararen.removed.network.payload.DebugOverlayTogglePayload;
import com.quararen.removed.network.payload.HeatmapOverlayPayload;
import com.quararen.removed.network.payload.PlaceLabelsPayload;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;

/** Client-side debug-overlay wiring. */
public final class HerobrineDebugClient {
    private HerobrineDebugClient() {
    }

    /**
     * Each call registers another copy of every listener and receiver, so it should run once.
     */
    public static void register() {
        LevelRenderEvents.COLLECT_SUBMITS.register(PlaceLabelsOverlay::collectSubmits);
        ClientPlayNetworking.registerGlobalReceiver(PlaceLabelsPayload.TYPE, (payload, context) ->
                context.client().execute(() -> PlaceLabelsOverlay.accept(payload)));

        LevelRenderEvents.COLLECT_SUBMITS.register(SightingCandidateOverlay::collectSubmits);
        LevelRenderEvents.COLLECT_SUBMITS.register(HeatmapFloorMapOverlay::collectSubmits);
        LevelRenderEvents.COLLECT_SUBMITS.register(ManifestationBeaconOverlay::collectSubmits);
        // The sighting overlay's per-tick work runs only while a level is loaded.
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            if (client.level != null) {
                SightingCandidateOverlay.clientTick();
            }
        });
        ClientPlayNetworking.registerGlobalReceiver(DebugOverlayTogglePayload.TYPE, (payload, context) ->
                context.client().execute(() -> applyToggle(payload)));
        ClientPlayNetworking.registerGlobalReceiver(HeatmapOverlayPayload.TYPE, (payload, context) ->
                context.client().execute(() -> HeatmapFloorMapOverlay.accept(payload)));
        // Clearing on disconnect stops one server's overlay data from showing after joining
        // another.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> resetOverlays());
    }

    public static void resetOverlays() {
        PlaceLabelsOverlay.reset();
        SightingCandidateOverlay.reset();
        HeatmapFloorMapOverlay.reset();
        ManifestationBeaconOverlay.reset();
    }

    /**
     * Sends each toggle to its overlay. The manifestation overlay takes no detail level, and any
     * other overlay value is ignored.
     */
    private static void applyToggle(DebugOverlayTogglePayload payload) {
        switch (payload.overlay()) {
            case SIGHTING_CANDIDATES -> {
                // The sighting toggle also switches the sighting debug logging.
                SightingConfig.debugLoggingEnabled = payload.enabled();
                SightingCandidateOverlay.setEnabled(payload.enabled(), payload.detail());
                if (payload.enabled()) {
                    SightingCandidateOverlay.announceEnabled();
                }
            }
            case HEATMAP -> HeatmapFloorMapOverlay.setEnabled(payload.enabled(), payload.detail());
            case MANIFESTATION_BEACON -> ManifestationBeaconOverlay.setEnabled(payload.enabled());
            default -> {
            }
        }
    }
}
