/*
 * Keeps the set of players who have the manifestation beacon overlay on. Enable and disable update
 * that set and send the player's client a toggle of kind MANIFESTATION_BEACON. Register hooks
 * disconnect and server stop so the set is pruned and cleared.
 */
package com.quararen.removed.debug;

import com.quararen.removed.network.payload.DebugOverlayTogglePayload;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.server.level.ServerPlayer;

/**
 * Server-authoritative sync state for manifestation beacon overlays.
 */
public final class ManifestationBeaconOverlayService {
    /**
     * Holds UUIDs only, because unlike the other overlays this one has no per-player detail level.
     */
    private static final Set<UUID> SUBSCRIBERS = new HashSet<>();

    private ManifestationBeaconOverlayService() {
    }

    public static void register() {
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> clearSession());
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            var player = handler.getPlayer();
            if (player != null) {
                SUBSCRIBERS.remove(player.getUUID());
            }
        });
    }

    public static boolean isEnabled(ServerPlayer player) {
        return SUBSCRIBERS.contains(player.getUUID());
    }

    public static void enable(ServerPlayer player) {
        SUBSCRIBERS.add(player.getUUID());
        ServerPlayNetworking.send(
                player,
                new DebugOverlayTogglePayload(DebugOverlayKind.MANIFESTATION_BEACON, true, OverlayDetail.ESSENTIAL));
    }

    public static void disable(ServerPlayer player) {
        SUBSCRIBERS.remove(player.getUUID());
        ServerPlayNetworking.send(player, DebugOverlayTogglePayload.off(DebugOverlayKind.MANIFESTATION_BEACON));
    }

    public static void clearSession() {
        SUBSCRIBERS.clear();
    }
}
