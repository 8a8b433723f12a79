/*
 * Tracks which players have the sighting-candidate overlay on and at what detail, keyed by player
 * UUID. Every change to that map (enable, disable, disconnect, server stop) recomputes
 * SightingConfig.debugLoggingEnabled, so candidate logging is on while at least one subscriber
 * remains. Enable and disable also send that player's client a toggle payload of kind
 * SIGHTING_CANDIDATES. Register must be called once so disconnects and server shutdown prune the
 * map.
 */
package com.quararen.removed.debug;

import com.quararen.removed.config.SightingConfig;
import com.quararen.removed.network.payload.DebugOverlayTogglePayload;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.server.level.ServerPlayer;

/**
 * Server-authoritative sync state for sighting-candidate debug overlays ({@code /herobrine candidates}).
 * Essential/verbose detail per player; disconnect-safe.
 */
public final class CandidateOverlayService {
    /**
     * Presence of a key is what isEnabled tests; the value is only the detail level.
     */
    private static final Map<UUID, OverlayDetail> SUBSCRIBERS = new HashMap<>();

    private CandidateOverlayService() {
    }

    public static void register() {
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> clearSession());
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            var player = handler.getPlayer();
            if (player != null) {
                SUBSCRIBERS.remove(player.getUUID());
                syncLoggingFlag();
            }
        });
    }

    public static boolean isEnabled(ServerPlayer player) {
        return SUBSCRIBERS.containsKey(player.getUUID());
    }

    public static OverlayDetail detail(ServerPlayer player) {
        // Non-subscribers get ESSENTIAL, so callers always receive a usable value.
        return SUBSCRIBERS.getOrDefault(player.getUUID(), OverlayDetail.ESSENTIAL);
    }

    public static void enable(ServerPlayer player, OverlayDetail detail) {
        // put overwrites any existing entry, so a repeated enable switches detail and resends the
        // toggle; candidatesRefresh relies on this.
        SUBSCRIBERS.put(player.getUUID(), detail);
        syncLoggingFlag();
        ServerPlayNetworking.send(
                player,
                new DebugOverlayTogglePayload(DebugOverlayKind.SIGHTING_CANDIDATES, true, detail));
    }

    public static void disable(ServerPlayer player) {
        SUBSCRIBERS.remove(player.getUUID());
        syncLoggingFlag();
        ServerPlayNetworking.send(player, DebugOverlayTogglePayload.off(DebugOverlayKind.SIGHTING_CANDIDATES));
    }

    public static void clearSession() {
        SUBSCRIBERS.clear();
        syncLoggingFlag();
    }

    private static void syncLoggingFlag() {
        // Derived only from the map, so any direct write to this flag elsewhere lasts until the
        // next subscriber change here.
        SightingConfig.debugLoggingEnabled = !SUBSCRIBERS.isEmpty();
    }
}
