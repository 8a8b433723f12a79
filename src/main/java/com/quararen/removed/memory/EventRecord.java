/*
 * Immutable value describing one event: its family, id string, target player, game time, dimension
 * and a block position, serialized by a record codec.
 */
package com.quararen.removed.memory;

import com.quararen.removed.event.BeatFamily;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.resources.Identifier;

/**
 * One recorded Herobrine-relevant event; NBT-safe canonical fields only.
 */
public record EventRecord(
    BeatFamily category,
    String eventId,
    UUID targetPlayer,
    long gameTime,
    Identifier dimension,
    BlockPos approximatePosition
) {
    /**
     * Every field uses fieldOf, so a saved entry missing any key fails to decode rather than
     * getting a default; keys are snake_case, unlike GroupActivityRegion's camelCase keys, and the
     * record does no null checks of its own.
     */
    public static final Codec<EventRecord> CODEC = RecordCodecBuilder.create(instance -> instance.group(
        BeatFamily.CODEC.fieldOf("category").forGetter(EventRecord::category),
        Codec.STRING.fieldOf("event_id").forGetter(EventRecord::eventId),
        UUIDUtil.CODEC.fieldOf("target_player").forGetter(EventRecord::targetPlayer),
        Codec.LONG.fieldOf("game_time").forGetter(EventRecord::gameTime),
        Identifier.CODEC.fieldOf("dimension").forGetter(EventRecord::dimension),
        BlockPos.CODEC.fieldOf("approximate_position").forGetter(EventRecord::approximatePosition)
    ).apply(instance, EventRecord::new));
}
