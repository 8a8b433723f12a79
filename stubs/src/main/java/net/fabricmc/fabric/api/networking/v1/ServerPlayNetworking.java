// Stand-in for Fabric API's ServerPlayNetworking, written from the mod's calls.
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * The server's end of the in-process play connection: a payload sent to the client's player is
 * encoded with its clientbound codec, and decoded and handled on the client's task queue.
 */
public final class ServerPlayNetworking {
    private static final Map<Identifier, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    private ServerPlayNetworking() {
    }

    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type,
                                                                                PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    public static boolean canSend(ServerPlayer player, CustomPacketPayload.Type<?> type) {
        return PayloadTypeRegistry.clientboundPlay().contains(type)
                && connectedClient(player) != null
                && ClientPlayNetworking.getGlobalReceivedTypes().contains(type.id());
    }

    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        RegistryFriendlyByteBuf buffer = PayloadTypeRegistry.clientboundPlay().encode(payload);
        Minecraft client = connectedClient(player);
        if (client == null) {
            return;
        }
        CustomPacketPayload.Type<?> type = payload.type();
        client.execute(() -> ClientPlayNetworking.receive(PayloadTypeRegistry.clientboundPlay().decode(type, buffer)));
    }

    public static PacketSender getSender(ServerPlayer player) {
        return payload -> send(player, payload);
    }

    /** The receiving end on the server: runs the handler registered for the payload's type. */
    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> void receive(ServerPlayer sender, T payload) {
        PlayPayloadHandler<T> handler = (PlayPayloadHandler<T>) RECEIVERS.get(payload.type().id());
        if (handler != null && !sender.hasDisconnected()) {
            handler.receive(payload, new Context(sender));
        }
    }

    /** The client playing as this player, when it is connected. */
    private static Minecraft connectedClient(ServerPlayer player) {
        Minecraft client = Minecraft.getInstance();
        if (client == null || player.hasDisconnected()) {
            return null;
        }
        ClientPacketListener connection = client.getConnection();
        return connection != null && connection.serverPlayer() == player ? client : null;
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public record Context(ServerPlayer player) {
        public MinecraftServer server() {
            return player.getServer();
        }
    }
}
