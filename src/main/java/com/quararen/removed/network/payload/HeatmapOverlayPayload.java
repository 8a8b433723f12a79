/*
 * Sends one heatmap snapshot for a dimension: a maximum score and a list of per-chunk scores.
 * CODEC writes the dimension key, then maxScore as a float, then the cells through
 * Cell.STREAM_CODEC. The list length is capped at 192.
 */
package com.quararen.removed.network.payload;

import com.quararen.removed.QuaraRenRemoved;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

/**
 * One compact debug heatmap snapshot: a score per chunk for a dimension, at most 192 cells.
 */
public record HeatmapOverlayPayload(ResourceKey<Level> dimension, float maxScore, List<Cell> cells)
        implements CustomPacketPayload {

    public static final Identifier ID = QuaraRenRemoved.id("debug_heatmap_overlay");
    public static final Type<HeatmapOverlayPayload> TYPE = new Type<>(ID);

    /**
     * ByteBufCodecs.list(192) limits the element count on both encode and decode. A snapshot with
     * more than 192 cells fails to serialize instead of being truncated, so senders must trim
     * beforehand.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, HeatmapOverlayPayload> CODEC = StreamCodec.composite(
            ResourceKey.streamCodec(Registries.DIMENSION), HeatmapOverlayPayload::dimension,
            ByteBufCodecs.FLOAT, HeatmapOverlayPayload::maxScore,
            Cell.STREAM_CODEC.apply(ByteBufCodecs.list(192)), HeatmapOverlayPayload::cells,
            HeatmapOverlayPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Each cell is written as its chunk position followed by a float score. The cell codec works
     * on a plain ByteBuf because it needs no registry lookups.
     */
    public record Cell(ChunkPos pos, float score) {
        public static final StreamCodec<ByteBuf, Cell> STREAM_CODEC = StreamCodec.composite(
                ChunkPos.STREAM_CODEC, Cell::pos,
                ByteBufCodecs.FLOAT, Cell::score,
                Cell::new);
    }
}
