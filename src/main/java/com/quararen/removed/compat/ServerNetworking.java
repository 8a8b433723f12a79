/*
 * Mirrors the client bridge on the server side. Incoming payloads are decoded with the serverbound
 * registry, and their handler runs through server.execute with a Context holding the server and
 * the sending player. send encodes with the clientbound registry for one target player.
 */
package com.quararen.removed.compat;

import java.util.function.BiConsumer;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

public final class ServerNetworking {
    private ServerNetworking() {
    }

    public record Context(MinecraftServer server, class_3222 player) {
    }

    public static <T extends CustomPacketPayload> void registerGlobalReceiver(CustomPacketPayload.Type<T> type, BiConsumer<T, Context> handler) {
        ServerPlayNetworking.registerGlobalReceiver(type.id(), (server, player, networkHandler, buffer, responseSender) -> {
            // The codec is looked up for each packet, so a type with a receiver but no serverbound
            // registration fails here with IllegalStateException.
            T payload = PayloadTypeRegistry.serverboundPlay().codec(type).decode(buffer);
            server.execute(() -> handler.accept(payload, new Context(server, player)));
        });
    }

    public static boolean canSend(class_3222 player, CustomPacketPayload.Type<?> type) {
        return ServerPlayNetworking.canSend(player, type.id());
    }

    public static void send(class_3222 player, CustomPacketPayload payload) {
        ServerPlayNetworking.send(player, payload.type().id(), PayloadTypeRegistry.clientboundPlay().encode(payload));
    }
}
