/*
 * Stores one surveyed enclosed area as an immutable record: the dimension and id position, floor
 * and boundary cells, feature counts, a role with a confidence, an active flag, and survey
 * bookkeeping. Fixtures and divider walls are optional in CODEC and in the shorter constructor,
 * where both default to empty lists. label and retire return changed copies, and centre picks a
 * representative floor cell.
 */
package com.quararen.removed.memory.place;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Comparator;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/**
 * One enclosed place. The walkable floor and the enclosing boundary are kept as separate lists.
 */
public record MappedRoom(ResourceKey<Level> dimension, BlockPos id, List<BlockPos> floor, List<BlockPos> boundary,
        boolean indoor, int placedBoundary, Map<String, Integer> features, String role, double confidence,
        boolean active, long surveyed, int revision, List<RoomFeature> fixtures, List<BlockPos> dividerWalls) {
    public static final Codec<MappedRoom> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Level.RESOURCE_KEY_CODEC.fieldOf("dimension").forGetter(MappedRoom::dimension),
            BlockPos.CODEC.fieldOf("id").forGetter(MappedRoom::id),
            BlockPos.CODEC.listOf().fieldOf("floor").forGetter(MappedRoom::floor),
            BlockPos.CODEC.listOf().fieldOf("boundary").forGetter(MappedRoom::boundary),
            Codec.BOOL.fieldOf("indoor").forGetter(MappedRoom::indoor),
            Codec.INT.fieldOf("placedBoundary").forGetter(MappedRoom::placedBoundary),
            Codec.unboundedMap(Codec.STRING, Codec.INT).fieldOf("features").forGetter(MappedRoom::features),
            Codec.STRING.fieldOf("role").forGetter(MappedRoom::role),
            Codec.DOUBLE.fieldOf("confidence").forGetter(MappedRoom::confidence),
            Codec.BOOL.fieldOf("active").forGetter(MappedRoom::active),
            Codec.LONG.fieldOf("surveyed").forGetter(MappedRoom::surveyed),
            Codec.INT.fieldOf("revision").forGetter(MappedRoom::revision),
            RoomFeature.CODEC.listOf().optionalFieldOf("fixtures", List.of()).forGetter(MappedRoom::fixtures),
            BlockPos.CODEC.listOf().optionalFieldOf("dividerWalls", List.of())
                    .forGetter(MappedRoom::dividerWalls)
    ).apply(instance, MappedRoom::new));

    /**
     * Shorter constructor for rooms without fixtures or divider walls; it passes empty lists,
     * which match the CODEC defaults for those two keys.
     */
    public MappedRoom(ResourceKey<Level> dimension, BlockPos id, List<BlockPos> floor, List<BlockPos> boundary,
            boolean indoor, int placedBoundary, Map<String, Integer> features, String role, double confidence,
            boolean active, long surveyed, int revision) {
        this(dimension, id, floor, boundary, indoor, placedBoundary, features, role, confidence, active, surveyed,
                revision, List.of(), List.of());
    }

    /**
     * Copies every collection and makes the id immutable, so label and retire can pass the same
     * lists on to new records.
     */
    public MappedRoom {
        id = id.immutable();
        floor = List.copyOf(floor);
        boundary = List.copyOf(boundary);
        features = Map.copyOf(features);
        fixtures = List.copyOf(fixtures);
        dividerWalls = List.copyOf(dividerWalls);
    }

    public BlockPos centre() {
        // An empty floor makes both averages fall back to the id's coordinates; Y is not used.
        double x = floor.stream().mapToInt(Vec3i::getX).average().orElse(id.getX());
        double z = floor.stream().mapToInt(Vec3i::getZ).average().orElse(id.getZ());
        // Returns the floor cell nearest the horizontal mean, so the result is always an actual
        // floor cell or, for an empty floor, the id. For floor (0,y,0), (1,y,0), (2,y,0) the mean
        // is x=1, z=0 and (1,y,0) is chosen; equal distances are settled by BlockPos.asLong, so
        // the choice does not depend on list order.
        return floor.stream().min(Comparator.comparingDouble((BlockPos p) -> Math.pow(p.getX() - x, 2) + Math.pow(p.getZ() - z, 2))
                .thenComparingLong(BlockPos::asLong)).orElse(id);
    }

    /**
     * Replaces only role and confidence; everything else, including active, carries over.
     */
    public MappedRoom label(RoomPurpose.Label label) {
        return new MappedRoom(dimension, id, floor, boundary, indoor, placedBoundary, features, label.role(),
                label.confidence(), active, surveyed, revision, fixtures, dividerWalls);
    }

    /**
     * Marks the room inactive and keeps every other field, including role and confidence.
     */
    public MappedRoom retire() {
        return new MappedRoom(dimension, id, floor, boundary, indoor, placedBoundary, features, role, confidence, false,
                surveyed, revision, fixtures, dividerWalls);
    }
}
