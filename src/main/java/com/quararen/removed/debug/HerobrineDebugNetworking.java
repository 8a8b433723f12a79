/*
 * Registers three clientbound play payload types with their codecs, for place labels, overlay
 * toggles and heatmap snapshots. Fabric networking needs each type registered before the server
 * can send it, so this must run before any overlay service sends a payload.
 */
package com.quararen.removed.debug;

import com.quararen.removed.network.payload.DebugOverlayTogglePayload;
import com.quararen.removed.network.payload.HeatmapOverlayPayload;
import com.quararen.removed.network.payload.PlaceLabelsPayload;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;

public final class HerobrineDebugNetworking {
    private HerobrineDebugNetworking() {
    }

    public static void register() {
        PayloadTypeRegistry.clientboundPlay().register(PlaceLabelsPayload.TYPE, PlaceLabelsPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(DebugOverlayTogglePayload.TYPE, DebugOverlayTogglePayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(HeatmapOverlayPayload.TYPE, HeatmapOverlayPayload.CODEC);
    }
}
