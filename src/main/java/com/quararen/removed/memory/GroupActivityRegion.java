/*
 * Immutable square region of chunks in one dimension carrying a score, last-update time and
 * contributor count, validated on construction and serializable; it answers chunk-containment
 * queries and can be narrowed to an ActivityRegion, which drops the contributor count.
 */
package com.quararen.removed.memory;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Objects;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

/**
 * A multiplayer (or global) region with aggregated score and contributor count.
 */
public record GroupActivityRegion(
    ActivityRegion.RegionKind kind,
    ResourceKey<Level> dimension,
    ChunkPos center,
    int radiusChunks,
    double score,
    long lastUpdatedGameTime,
    int contributorCount
) {
    public static final Codec<GroupActivityRegion> CODEC = RecordCodecBuilder.create(instance -> instance.group(
        ActivityRegion.RegionKind.CODEC.fieldOf("kind").forGetter(GroupActivityRegion::kind),
        Level.RESOURCE_KEY_CODEC.fieldOf("dimension").forGetter(GroupActivityRegion::dimension),
        ChunkPos.CODEC.fieldOf("center").forGetter(GroupActivityRegion::center),
        Codec.INT.fieldOf("radiusChunks").forGetter(GroupActivityRegion::radiusChunks),
        Codec.DOUBLE.fieldOf("score").forGetter(GroupActivityRegion::score),
        Codec.LONG.fieldOf("lastUpdatedGameTime").forGetter(GroupActivityRegion::lastUpdatedGameTime),
        Codec.INT.fieldOf("contributorCount").forGetter(GroupActivityRegion::contributorCount)
    ).apply(instance, GroupActivityRegion::new));

    /**
     * Runs on every construction, including the codec's decode step: kind, dimension and center
     * must be non-null, the radius at least 0 and contributorCount at least 1; score and time are
     * not checked.
     */
    public GroupActivityRegion {
        Objects.requireNonNull(kind, "kind");
        Objects.requireNonNull(dimension, "dimension");
        Objects.requireNonNull(center, "center");
        if (radiusChunks < 0) {
            throw new IllegalArgumentException("radiusChunks must be >= 0");
        }
        if (contributorCount < 1) {
            throw new IllegalArgumentException("contributorCount must be >= 1");
        }
    }

    public boolean containsChunk(ChunkPos chunk, int padChunks) {
        Objects.requireNonNull(chunk, "chunk");
        int pad = Math.max(0, padChunks);
        // Containment is by Chebyshev distance, so the area is a square of side 2·(radius+pad)+1,
        // and a negative pad counts as 0; with center (0,0), radius 2 and pad 1, chunk (3,-1) is
        // at distance 3 and inside while (4,0) is outside. Dimension is not compared, so callers
        // must pass a chunk from the region's own dimension.
        return chebyshev(center, chunk) <= radiusChunks + pad;
    }

    public boolean containsChunk(ChunkPos chunk) {
        return containsChunk(chunk, 0);
    }

    public ActivityRegion asActivityRegion() {
        return new ActivityRegion(kind, dimension, center, radiusChunks, score, lastUpdatedGameTime);
    }

    private static int chebyshev(ChunkPos a, ChunkPos b) {
        return Math.max(Math.abs(a.x() - b.x()), Math.abs(a.z() - b.z()));
    }
}
