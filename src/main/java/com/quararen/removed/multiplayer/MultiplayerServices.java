package com.quararen.removed.multiplayer;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.ItemEvents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Items;

/**
 * Wires the multiplayer systems into the server lifecycle: one
 * {@link ServerTickEvents#END_SERVER_TICK} listener, a session reset when
 * the server stops, and the ender pearl release.
 */
public final class MultiplayerServices {
    private MultiplayerServices() {
    }

    /**
     * Registers the tick hook, which runs {@link SightingOrchestrator#tick},
     * and clears the manifestation registry when the server stops.
     */
    public static void register() {
        // Runs once per server tick, after the worlds have ticked.
        ServerTickEvents.END_SERVER_TICK.register(MultiplayerServices::onEndServerTick);
        // The registry is static, so without this reset its slots and id counter would carry into
        // the next server started in the same process.
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> ManifestationRegistry.clearSession());
        // Throwing an ender pearl ends the thrower's part in the sightings they watch.
        ItemEvents.USE.register((level, player, hand) -> {
            if (player instanceof ServerPlayer serverPlayer && player.getItemInHand(hand).is(Items.ENDER_PEARL)) {
                SightingOrchestrator.releaseViewerOnEnderPearl(serverPlayer);
            }
            return null;
        });
    }

    private static void onEndServerTick(final MinecraftServer server) {
        SightingOrchestrator.tick(server);
    }
}
