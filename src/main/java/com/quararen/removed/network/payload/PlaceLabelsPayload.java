/*
 * Sends a set of labelled block positions for one dimension, each with a role string and a float
 * confidence. The list is limited to MAX_LABELS entries by the payload codec. Label.CODEC handles
 * one entry and is applied as a bounded list inside CODEC after the dimension key.
 */
package com.quararen.removed.network.payload;

import com.quararen.removed.QuaraRenRemoved;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/**
 * Debug place labels for a dimension: a role and confidence per block position, at most
 * {@link #MAX_LABELS} entries.
 */
public record PlaceLabelsPayload(ResourceKey<Level> dimension, List<Label> labels) implements CustomPacketPayload {

    /**
     * The list codec enforces this cap when encoding and decoding. A sender with more than 16
     * labels must drop some first, or the payload fails to encode.
     */
    public static final int MAX_LABELS = 16;

    /**
     * Each label is written as a block position, then a UTF-8 role string, then a float
     * confidence.
     */
    public record Label(BlockPos pos, String role, float confidence) {
        public static final StreamCodec<RegistryFriendlyByteBuf, Label> CODEC = StreamCodec.composite(
                BlockPos.STREAM_CODEC, Label::pos,
                ByteBufCodecs.STRING_UTF8, Label::role,
                ByteBufCodecs.FLOAT, Label::confidence,
                Label::new);
    }

    /**
     * The dimension key comes first, then the label list. Decoding reads them in the same order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PlaceLabelsPayload> CODEC = StreamCodec.composite(
            ResourceKey.streamCodec(Registries.DIMENSION), PlaceLabelsPayload::dimension,
            Label.CODEC.apply(ByteBufCodecs.list(MAX_LABELS)), PlaceLabelsPayload::labels,
            PlaceLabelsPayload::new);

    /**
     * The channel id is built inline here rather than through a separate ID constant. Anything
     * that needs the identifier has to read it from TYPE.
     */
    public static final net.minecraft.network.protocol.common.custom.CustomPacketPayload.Type<PlaceLabelsPayload> TYPE =
        new net.minecraft.network.protocol.common.custom.CustomPacketPayload.Type<>(QuaraRenRemoved.id("debug_place_labels"));

    /**
     * Returns TYPE, which links this payload to the "debug_place_labels" channel.
     */
    @Override
    public net.minecraft.network.protocol.common.custom.CustomPacketPayload.Type<? extends net.minecraft.network.protocol.common.custom.CustomPacketPayload> type() {
        return TYPE;
    }
}
