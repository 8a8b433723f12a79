/*
 * Keeps one codec table per direction, each mapping a payload Type to its StreamCodec. The
 * networking bridges decode incoming packets with one table and encode outgoing ones with the
 * other.
 */
package com.quararen.removed.compat;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.minecraft.class_2540;

public final class PayloadTypeRegistry {
    private static final PayloadTypeRegistry CLIENTBOUND = new PayloadTypeRegistry();
    private static final PayloadTypeRegistry SERVERBOUND = new PayloadTypeRegistry();
    private final Map<CustomPacketPayload.Type<?>, StreamCodec<class_2540, ?>> codecs = new HashMap<>();

    public static PayloadTypeRegistry clientboundPlay() {
        return CLIENTBOUND;
    }

    public static PayloadTypeRegistry serverboundPlay() {
        return SERVERBOUND;
    }

    public <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type, StreamCodec<class_2540, T> codec) {
        // putIfAbsent keeps the first codec, so registering an equal Type (same id) a second time
        // throws and leaves the original in place.
        if (this.codecs.putIfAbsent(type, codec) != null) {
            throw new IllegalStateException("Duplicate packet " + type.id());
        }
    }

    @SuppressWarnings("unchecked")
    public <T extends CustomPacketPayload> StreamCodec<class_2540, T> codec(CustomPacketPayload.Type<T> type) {
        StreamCodec<class_2540, ?> codec = this.codecs.get(type);

        if (codec == null) {
            throw new IllegalStateException("Unregistered packet " + type.id());
        }

        // The cast holds because register only pairs a Type<T> with a codec of T.
        return (StreamCodec<class_2540, T>) codec;
    }

    @SuppressWarnings("unchecked")
    public <T extends CustomPacketPayload> class_2540 encode(T payload) {
        class_2540 buffer = PacketByteBufs.create();
        // Relies on payload.type() returning the Type of the payload's own class; the filled
        // buffer is returned for the caller to send.
        this.codec((CustomPacketPayload.Type<T>) payload.type()).encode(buffer, payload);
        return buffer;
    }
}
