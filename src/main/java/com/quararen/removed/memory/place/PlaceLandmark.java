/*
 * Immutable record of one remembered block position, with its landmark kind, block and observation
 * history. The codec saves it, and observe returns the updated copy after each re-check of the
 * block.
 */
package com.quararen.removed.memory.place;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public record PlaceLandmark(
        ResourceKey<Level> dimension,
        BlockPos pos,
        String kind,
        String block,
        long firstSeen,
        long verified,
        long observations,
        boolean active,
        int revision) {
    /**
     * Every field uses fieldOf, so decoding needs all nine keys and a missing one fails the parse
     * instead of taking a default.
     */
    public static final Codec<PlaceLandmark> CODEC = RecordCodecBuilder.create(i -> i.group(
            Level.RESOURCE_KEY_CODEC.fieldOf("dimension").forGetter(PlaceLandmark::dimension),
            BlockPos.CODEC.fieldOf("pos").forGetter(PlaceLandmark::pos),
            Codec.STRING.fieldOf("kind").forGetter(PlaceLandmark::kind),
            Codec.STRING.fieldOf("block").forGetter(PlaceLandmark::block),
            Codec.LONG.fieldOf("firstSeen").forGetter(PlaceLandmark::firstSeen),
            Codec.LONG.fieldOf("verified").forGetter(PlaceLandmark::verified),
            Codec.LONG.fieldOf("observations").forGetter(PlaceLandmark::observations),
            Codec.BOOL.fieldOf("active").forGetter(PlaceLandmark::active),
            Codec.INT.fieldOf("revision").forGetter(PlaceLandmark::revision))
            .apply(i, PlaceLandmark::new));

    /**
     * An empty nextKind means the block no longer qualifies: the landmark goes inactive, keeps its
     * last kind and block, and gains no observation, while verified becomes now in every case.
     * revision counts transitions: an active door seen as "" goes inactive with revision +1, seen
     * again as the same door goes active with another +1, and a third identical sighting leaves
     * revision unchanged.
     */
    public PlaceLandmark observe(String nextKind, String nextBlock, long now) {
        boolean exists = !nextKind.isEmpty();
        boolean changed = active != exists
                || (exists && (!kind.equals(nextKind) || !block.equals(nextBlock)));
        return new PlaceLandmark(dimension, pos, exists ? nextKind : kind,
                exists ? nextBlock : block, firstSeen, now,
                observations + (exists ? 1 : 0), exists, revision + (changed ? 1 : 0));
    }
}
