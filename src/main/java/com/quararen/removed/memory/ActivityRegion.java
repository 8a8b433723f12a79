/*
 * Immutable description of one detected activity region, serialized through CODEC with its kind
 * stored as a lower-case name.
 */
package com.quararen.removed.memory;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Locale;
import java.util.Objects;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

/**
 * Clustered high-activity area derived from the decaying heatmap.
 */
public record ActivityRegion(
        RegionKind kind,
        ResourceKey<Level> dimension,
        ChunkPos center,
        int radiusChunks,
        double score,
        long lastUpdatedGameTime
) {
    /**
     * Decoding goes through the canonical constructor, so the null and radius checks below also
     * reject malformed saved data.
     */
    public static final Codec<ActivityRegion> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            RegionKind.CODEC.fieldOf("kind").forGetter(ActivityRegion::kind),
            Level.RESOURCE_KEY_CODEC.fieldOf("dimension").forGetter(ActivityRegion::dimension),
            ChunkPos.CODEC.fieldOf("center").forGetter(ActivityRegion::center),
            Codec.INT.fieldOf("radiusChunks").forGetter(ActivityRegion::radiusChunks),
            Codec.DOUBLE.fieldOf("score").forGetter(ActivityRegion::score),
            Codec.LONG.fieldOf("lastUpdatedGameTime").forGetter(ActivityRegion::lastUpdatedGameTime)
    ).apply(instance, ActivityRegion::new));

    public ActivityRegion {
        Objects.requireNonNull(kind, "kind");
        Objects.requireNonNull(dimension, "dimension");
        Objects.requireNonNull(center, "center");
        // A radius of zero is allowed and describes a one-chunk region.
        if (radiusChunks < 0) {
            throw new IllegalArgumentException("radiusChunks must be >= 0");
        }
    }

    /**
     * ActivityRegionDetector.classify chooses among these values.
     */
    public enum RegionKind {
        HOME,
        MINE,
        FARM,
        SECONDARY_BASE,
        CURRENT_EXPLORATION_AREA,
        UNKNOWN_HIGH_ACTIVITY_REGION;

        /**
         * Names are written in lower case and upper-cased with Locale.ROOT on read, so any letter
         * case decodes. A name matching no constant makes valueOf throw IllegalArgumentException.
         */
        public static final Codec<RegionKind> CODEC = Codec.STRING.xmap(
                name -> RegionKind.valueOf(name.toUpperCase(Locale.ROOT)),
                kind -> kind.name().toLowerCase(Locale.ROOT)
        );
    }
}
