/*
 * Bridges client-side custom payloads onto Fabric's client play networking. Received packets are
 * decoded with the clientbound registry and passed to a handler on the client's executor. Outgoing
 * payloads are encoded with the serverbound registry. Each type must already be in the matching
 * PayloadTypeRegistry, or the lookup throws IllegalStateException.
 */
package com.quararen.removed.client.compat;

import com.quararen.removed.compat.CustomPacketPayload;
import com.quararen.removed.compat.PayloadTypeRegistry;

import java.util.function.BiConsumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_310;
import net.minecraft.class_746;

@Environment(EnvType.CLIENT)
public final class ClientNetworking {
    private ClientNetworking() {
    }

    @Environment(EnvType.CLIENT)
    public record Context(class_310 client) {
        /**
         * Reads field_1724 from the client on every call instead of storing it, so the handler
         * sees the value current when it asks.
         */
        public class_746 player() {
            return this.client.field_1724;
        }
    }

    public static <T extends CustomPacketPayload> void registerGlobalReceiver(CustomPacketPayload.Type<T> type, BiConsumer<T, Context> handler) {
        ClientPlayNetworking.registerGlobalReceiver(type.id(), (client, networkHandler, buffer, responseSender) -> {
            // Decoding runs inside the network callback, before the hand-off below, so the handler
            // receives a finished payload rather than the buffer.
            T payload = PayloadTypeRegistry.clientboundPlay().codec(type).decode(buffer);
            client.execute(() -> handler.accept(payload, new Context(client)));
        });
    }

    public static boolean canSend(CustomPacketPayload.Type<?> type) {
        return ClientPlayNetworking.canSend(type.id());
    }

    public static void send(CustomPacketPayload payload) {
        ClientPlayNetworking.send(payload.type().id(), PayloadTypeRegistry.serverboundPlay().encode(payload));
    }
}
