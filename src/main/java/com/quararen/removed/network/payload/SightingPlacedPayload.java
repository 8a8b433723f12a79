/*
 * Answers where a sighting ended up: a placed flag, a position and a yaw, all keyed by sighting
 * id. The aborted factory produces the negative answer with zeroed coordinates. CODEC always
 * writes every field, so aborted and placed messages have the same size.
 */
package com.quararen.removed.network.payload;

import com.quararen.removed.QuaraRenRemoved;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Where sighting {@code sightingId} was placed: a {@code placed} result with a concrete spot, or an
 * {@link #aborted} result.
 */
public record SightingPlacedPayload(int sightingId, boolean placed, double x, double y, double z, float yaw)
        implements CustomPacketPayload {

    public static final Identifier ID = QuaraRenRemoved.id("sighting_placed");
    public static final Type<SightingPlacedPayload> TYPE = new Type<>(ID);

    /**
     * Coordinates and yaw are serialized even when placed is false. The decoder always reads the
     * full fixed sequence, so there is no conditional layout to keep in sync.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SightingPlacedPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, SightingPlacedPayload::sightingId,
            ByteBufCodecs.BOOL, SightingPlacedPayload::placed,
            ByteBufCodecs.DOUBLE, SightingPlacedPayload::x,
            ByteBufCodecs.DOUBLE, SightingPlacedPayload::y,
            ByteBufCodecs.DOUBLE, SightingPlacedPayload::z,
            ByteBufCodecs.FLOAT, SightingPlacedPayload::yaw,
            SightingPlacedPayload::new);

    /** Placement was aborted: not placed, zero position and yaw. */
    public static SightingPlacedPayload aborted(int sightingId) {
        // The zeros are filler. Only the placed flag separates an abort from a real placement at
        // the world origin, so receivers must test placed and not the position.
        return new SightingPlacedPayload(sightingId, false, 0, 0, 0, 0);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
