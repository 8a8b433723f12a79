/*
 * Carries one boolean recording whether a sighting was observed.
 */
package com.quararen.removed.network.payload;

import com.quararen.removed.QuaraRenRemoved;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * The outcome of a sighting: whether it was observed.
 */
public record SightingOutcomePayload(boolean observed) implements CustomPacketPayload {

    public static final Identifier ID = QuaraRenRemoved.id("sighting_outcome");
    public static final Type<SightingOutcomePayload> TYPE = new Type<>(ID);

    /**
     * The payload holds no sighting id. The receiver must already know which sighting the outcome
     * refers to, for example from the connection or from an ongoing exchange.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SightingOutcomePayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.BOOL, SightingOutcomePayload::observed, SightingOutcomePayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
