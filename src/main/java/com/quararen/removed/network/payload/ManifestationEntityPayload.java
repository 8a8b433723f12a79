/*
 * Tells the receiver which entity id belongs to a sighting id, so that later messages keyed by the
 * sighting can find that entity. Both numbers travel as VarInts.
 */
package com.quararen.removed.network.payload;

import com.quararen.removed.QuaraRenRemoved;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Binds sighting {@code sightingId} to the entity with id {@code entityId}.
 */
public record ManifestationEntityPayload(int sightingId, int entityId) implements CustomPacketPayload {

    public static final Identifier ID = QuaraRenRemoved.id("manifestation_entity");
    public static final Type<ManifestationEntityPayload> TYPE = new Type<>(ID);

    /**
     * The sighting id is written first, then the entity id. VarInt keeps small non-negative ids to
     * a single byte, but negative ids always take five bytes.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ManifestationEntityPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, ManifestationEntityPayload::sightingId,
            ByteBufCodecs.VAR_INT, ManifestationEntityPayload::entityId,
            ManifestationEntityPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
