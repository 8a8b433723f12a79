// Stand-in for Fabric API's ClientPlayNetworking, written from the mod's calls.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

/**
 * The client's end of the in-process play connection: a payload is encoded with its serverbound
 * codec, and decoded and handled on the server's task queue with the connected player as sender.
 */
public final class ClientPlayNetworking {
    private static final Map<Identifier, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    private ClientPlayNetworking() {
    }

    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type,
                                                                                PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    public static Set<Identifier> getGlobalReceivedTypes() {
        return Set.copyOf(RECEIVERS.keySet());
    }

    public static boolean canSend(CustomPacketPayload.Type<?> type) {
        // Fabric API's canSend asks whether the connected server said it can receive this payload
        // type, but this stub only checks that a serverbound codec is registered and that a
        // connection exists.
        return PayloadTypeRegistry.serverboundPlay().contains(type) && connection() != null;
    }

    public static void send(CustomPacketPayload payload) {
        ClientPacketListener connection = connection();
        if (connection == null) {
            throw new IllegalStateException("Cannot send packets when not in game!");
        }
        RegistryFriendlyByteBuf buffer = PayloadTypeRegistry.serverboundPlay().encode(payload);
        ServerPlayer sender = connection.serverPlayer();
        CustomPacketPayload.Type<?> type = payload.type();
        sender.getServer().execute(() ->
                ServerPlayNetworking.receive(sender, PayloadTypeRegistry.serverboundPlay().decode(type, buffer)));
    }

    /** The receiving end on the client: runs the handler registered for the payload's type. */
    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> void receive(T payload) {
        PlayPayloadHandler<T> handler = (PlayPayloadHandler<T>) RECEIVERS.get(payload.type().id());
        Minecraft client = Minecraft.getInstance();
        if (handler != null && client != null && client.getConnection() != null) {
            handler.receive(payload, new Context(client));
        }
    }

    private static ClientPacketListener connection() {
        Minecraft client = Minecraft.getInstance();
        return client == null ? null : client.getConnection();
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    /**
     * Carries only the client, while Fabric API's context also gives the player and a response
     * sender.
     */
    public record Context(Minecraft client) {
    }
}
