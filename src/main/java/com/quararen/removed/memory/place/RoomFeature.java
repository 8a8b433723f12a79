/*
 * Pairs a block position with a feature label, serialised by a codec with "pos" and "kind" fields;
 * the compact constructor keeps the immutable form of the position, so a mutable position passed
 * in cannot later change it.
 */
package com.quararen.removed.memory.place;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.BlockPos;

/** A labelled block position found inside a surveyed room. */
public record RoomFeature(BlockPos pos, String kind) {
	public static final Codec<RoomFeature> CODEC = RecordCodecBuilder.create(i -> i.group(
		BlockPos.CODEC.fieldOf("pos").forGetter(RoomFeature::pos),
		Codec.STRING.fieldOf("kind").forGetter(RoomFeature::kind)
	).apply(i, RoomFeature::new));

	public RoomFeature { pos = pos.immutable(); }
}
