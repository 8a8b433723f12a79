/*
 * Sends only a sighting id, marking that sighting as still active each time it arrives. The
 * channel id is given inline to TYPE.
 */
package com.quararen.removed.network.payload;

import com.quararen.removed.QuaraRenRemoved;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Keeps sighting {@code sightingId} alive. */
public record SightingHeartbeatPayload(int sightingId) implements CustomPacketPayload {

    /**
     * There is no separate ID constant here, unlike the sibling payloads. The identifier exists
     * only inside TYPE.
     */
    public static final Type<SightingHeartbeatPayload> TYPE =
            new Type<>(QuaraRenRemoved.id("sighting_heartbeat"));

    /**
     * The single field is written as a VarInt.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SightingHeartbeatPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, SightingHeartbeatPayload::sightingId,
            SightingHeartbeatPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
