/*
 * Carries a single sighting id as a one-field payload whose whole wire form is one varint.
 */
package com.quararen.removed.network.payload;

import com.quararen.removed.QuaraRenRemoved;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Server→client notice that a withdrawal begins for the given sighting id.
 */
public record WithdrawalBeginPayload(int sightingId) implements CustomPacketPayload {

    public static final Identifier ID = QuaraRenRemoved.id("withdrawal_begin");
    public static final Type<WithdrawalBeginPayload> TYPE = new Type<>(ID);

    /**
     * composite encodes through the accessor and decodes through the canonical constructor, so
     * adding a field means adding a codec and accessor pair here.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, WithdrawalBeginPayload> CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, WithdrawalBeginPayload::sightingId,
                    WithdrawalBeginPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
