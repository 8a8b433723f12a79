/*
 * Describes one manifestation: its own id, the sighting it belongs to, a world position and a
 * facing yaw. CODEC writes the components in the record's order.
 */
package com.quararen.removed.network.payload;

import com.quararen.removed.QuaraRenRemoved;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * A manifestation with id {@code id} for sighting {@code sightingId}, at (x, y, z) facing {@code yaw}.
 */
public record ManifestationPayload(
        int id,
        int sightingId,
        double x,
        double y,
        double z,
        float yaw) implements CustomPacketPayload {

    public static final Identifier ID = QuaraRenRemoved.id("manifestation");
    public static final Type<ManifestationPayload> TYPE = new Type<>(ID);

    /**
     * Both ids are VarInts and the coordinates are full doubles, so positions arrive without
     * precision loss. Yaw is narrowed to a float, matching the component type.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ManifestationPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, ManifestationPayload::id,
            ByteBufCodecs.VAR_INT, ManifestationPayload::sightingId,
            ByteBufCodecs.DOUBLE, ManifestationPayload::x,
            ByteBufCodecs.DOUBLE, ManifestationPayload::y,
            ByteBufCodecs.DOUBLE, ManifestationPayload::z,
            ByteBufCodecs.FLOAT, ManifestationPayload::yaw,
            ManifestationPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
