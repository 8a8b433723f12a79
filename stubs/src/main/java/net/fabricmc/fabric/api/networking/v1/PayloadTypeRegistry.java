// Stand-in for Fabric API's PayloadTypeRegistry, written from the mod's calls.
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** The payload types one direction of the play phase can carry, each with its codec. */
public final class PayloadTypeRegistry<B extends FriendlyByteBuf> {
    private static final PayloadTypeRegistry<RegistryFriendlyByteBuf> CLIENTBOUND_PLAY = new PayloadTypeRegistry<>("clientbound");
    private static final PayloadTypeRegistry<RegistryFriendlyByteBuf> SERVERBOUND_PLAY = new PayloadTypeRegistry<>("serverbound");

    private final String direction;
    private final Map<Identifier, CustomPacketPayload.TypeAndCodec<? super B, ?>> types = new ConcurrentHashMap<>();

    private PayloadTypeRegistry(String direction) {
        this.direction = direction;
    }

    public static PayloadTypeRegistry<RegistryFriendlyByteBuf> clientboundPlay() {
        return CLIENTBOUND_PLAY;
    }

    public static PayloadTypeRegistry<RegistryFriendlyByteBuf> serverboundPlay() {
        return SERVERBOUND_PLAY;
    }

    public <T extends CustomPacketPayload> CustomPacketPayload.TypeAndCodec<? super B, T> register(
            CustomPacketPayload.Type<T> type, StreamCodec<? super B, T> codec) {
        CustomPacketPayload.TypeAndCodec<? super B, T> entry = new CustomPacketPayload.TypeAndCodec<>(type, codec);
        if (types.putIfAbsent(type.id(), entry) != null) {
            throw new IllegalArgumentException("Packet type " + type.id() + " is already registered " + direction);
        }
        return entry;
    }

    public boolean contains(CustomPacketPayload.Type<?> type) {
        return types.containsKey(type.id());
    }

    /** Writes the payload with its registered codec, as the sending side of a connection does. */
    @SuppressWarnings("unchecked")
    public RegistryFriendlyByteBuf encode(CustomPacketPayload payload) {
        CustomPacketPayload.TypeAndCodec<? super B, ?> entry = types.get(payload.type().id());
        if (entry == null) {
            throw new IllegalArgumentException("Payload type " + payload.type().id() + " is not registered "
                    + direction + " (PayloadTypeRegistry." + direction + "Play().register)");
        }
        // Fabric's PayloadTypeRegistry only records each type's codec, and the game's connection
        // writes and reads the payloads; in this stub the registry also encodes here and decodes
        // below, giving each payload its own new buffer.
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf();
        ((StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload>) entry.codec()).encode(buffer, payload);
        return buffer;
    }

    /** Reads a payload of the given type back from what {@link #encode} wrote. */
    @SuppressWarnings("unchecked")
    public <T extends CustomPacketPayload> T decode(CustomPacketPayload.Type<T> type, RegistryFriendlyByteBuf buffer) {
        CustomPacketPayload.TypeAndCodec<? super B, ?> entry = types.get(type.id());
        T payload = ((StreamCodec<RegistryFriendlyByteBuf, T>) entry.codec()).decode(buffer);
        if (buffer.isReadable()) {
            throw new IllegalStateException("Payload " + type.id() + " was larger than expected, found "
                    + buffer.readableBytes() + " bytes extra");
        }
        return payload;
    }
}
