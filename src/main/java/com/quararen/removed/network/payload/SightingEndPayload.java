/*
 * Reports that a sighting has finished, together with a flag for whether its manifestation was
 * observed. Both values fit in a few bytes: a VarInt followed by a boolean.
 */
package com.quararen.removed.network.payload;

import com.quararen.removed.QuaraRenRemoved;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Sighting {@code sightingId} has ended.
 *
 * <p>{@code observed} says whether the manifestation was seen.</p>
 */
public record SightingEndPayload(int sightingId, boolean observed) implements CustomPacketPayload {

    public static final Identifier ID = QuaraRenRemoved.id("sighting_end");
    public static final Type<SightingEndPayload> TYPE = new Type<>(ID);

    /**
     * The id is written before the flag. The decoder passes them to the constructor in that order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SightingEndPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, SightingEndPayload::sightingId,
            ByteBufCodecs.BOOL, SightingEndPayload::observed,
            SightingEndPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
