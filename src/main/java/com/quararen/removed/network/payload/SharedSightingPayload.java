/*
 * Announces a sighting to share: its id, a type id string, a position and a yaw. CODEC writes
 * these fields in component order, with VarInt, UTF-8, three doubles and a float.
 */
package com.quararen.removed.network.payload;

import com.quararen.removed.QuaraRenRemoved;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * A shared sighting of type {@code typeId} at (x, y, z) facing {@code yaw}.
 */
public record SharedSightingPayload(
        int sightingId,
        String typeId,
        double x,
        double y,
        double z,
        float yaw) implements CustomPacketPayload {

    public static final Identifier ID = QuaraRenRemoved.id("shared_sighting");
    public static final Type<SharedSightingPayload> TYPE = new Type<>(ID);

    /**
     * The field order here is the wire format. Inserting or reordering a field requires the sender
     * and the receiver to change together, because decoding reads positionally.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SharedSightingPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, SharedSightingPayload::sightingId,
            ByteBufCodecs.STRING_UTF8, SharedSightingPayload::typeId,
            ByteBufCodecs.DOUBLE, SharedSightingPayload::x,
            ByteBufCodecs.DOUBLE, SharedSightingPayload::y,
            ByteBufCodecs.DOUBLE, SharedSightingPayload::z,
            ByteBufCodecs.FLOAT, SharedSightingPayload::yaw,
            SharedSightingPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
