/*
 * Immutable dimension-plus-chunk pair used as a heatmap key; record equality and hashing cover
 * both parts, and it serializes under the keys dimension and pos.
 */
package com.quararen.removed.memory;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Objects;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

/**
 * Stable heatmap key: dimension + chunk (no rolling counters).
 */
public record HeatChunkKey(ResourceKey<Level> dimension, ChunkPos pos) {
    public static final Codec<HeatChunkKey> CODEC = RecordCodecBuilder.create(instance -> instance.group(
        Level.RESOURCE_KEY_CODEC.fieldOf("dimension").forGetter(HeatChunkKey::dimension),
        ChunkPos.CODEC.fieldOf("pos").forGetter(HeatChunkKey::pos)
    ).apply(instance, HeatChunkKey::new));

    /**
     * Rejecting nulls keeps chunkX and chunkZ from failing later and keeps every key hashable on
     * both parts.
     */
    public HeatChunkKey {
        Objects.requireNonNull(dimension, "dimension");
        Objects.requireNonNull(pos, "pos");
    }

    public int chunkX() {
        return pos.x();
    }

    public int chunkZ() {
        return pos.z();
    }
}
