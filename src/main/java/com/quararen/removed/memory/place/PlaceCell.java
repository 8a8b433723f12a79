/*
 * Holds counts of actions and day-quarter samples for one coarse block cell, plus a role label, a
 * confidence and an optional survey origin. Every update method returns a new record instead of
 * changing this one, and CODEC saves and loads all fields, with surveyOrigin optional.
 */
package com.quararen.removed.memory.place;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/** An activity aggregate for one coarse cell; individual events are not kept. */
public record PlaceCell(
        ResourceKey<Level> dimension, BlockPos pos, long firstSeen, long lastSeen,
        long samples, Map<String, Long> actions, Map<String, Long> times, String role,
        double confidence, Optional<BlockPos> surveyOrigin) {
    public static final Codec<PlaceCell> CODEC = RecordCodecBuilder.create(i -> i.group(
            Level.RESOURCE_KEY_CODEC.fieldOf("dimension").forGetter(PlaceCell::dimension),
            BlockPos.CODEC.fieldOf("pos").forGetter(PlaceCell::pos),
            Codec.LONG.fieldOf("firstSeen").forGetter(PlaceCell::firstSeen),
            Codec.LONG.fieldOf("lastSeen").forGetter(PlaceCell::lastSeen),
            Codec.LONG.fieldOf("samples").forGetter(PlaceCell::samples),
            Codec.unboundedMap(Codec.STRING, Codec.LONG).fieldOf("actions").forGetter(PlaceCell::actions),
            Codec.unboundedMap(Codec.STRING, Codec.LONG).fieldOf("times").forGetter(PlaceCell::times),
            Codec.STRING.fieldOf("role").forGetter(PlaceCell::role),
            Codec.DOUBLE.fieldOf("confidence").forGetter(PlaceCell::confidence),
            BlockPos.CODEC.optionalFieldOf("surveyOrigin").forGetter(PlaceCell::surveyOrigin)
    ).apply(i, PlaceCell::new));

    /**
     * Maps are copied into immutable maps, which throw on null keys or values, and positions are
     * made immutable, so a record shares no mutable state with its caller.
     */
    public PlaceCell { pos = pos.immutable(); actions = Map.copyOf(actions); times = Map.copyOf(times); surveyOrigin = surveyOrigin.map(BlockPos::immutable); }

    /** Coarse 8×4×8 storage, not exact base coordinates. */
    public static BlockPos origin(BlockPos pos) {
        // floorDiv rounds toward negative infinity, so with width 8 x=-1 goes to -8, not 0, and
        // x=15 goes to 8.
        return new BlockPos(Math.floorDiv(pos.getX(), PlaceDefaults.CELL_WIDTH) * PlaceDefaults.CELL_WIDTH, Math.floorDiv(pos.getY(), PlaceDefaults.CELL_HEIGHT) * PlaceDefaults.CELL_HEIGHT, Math.floorDiv(pos.getZ(), PlaceDefaults.CELL_WIDTH) * PlaceDefaults.CELL_WIDTH);
    }

    public static PlaceCell empty(ResourceKey<Level> dimension, BlockPos pos, long now) {
        // A new cell starts with zero samples, role "unknown" and confidence 0, with firstSeen and
        // lastSeen both set to now.
        return new PlaceCell(dimension, origin(pos), now, now, 0, Map.of(), Map.of(), "unknown", 0D, Optional.empty());
    }

    public PlaceCell sample(long now, long dayTime) {
        // Day time is bucketed into quarters of the 24000-tick day: 30000 wraps to 6000 and falls
        // in quarter "1"; floorMod keeps negative times in range.
        return new PlaceCell(dimension, pos, firstSeen, now, samples + 1,
                actions, increment(times, Integer.toString(Math.floorMod(dayTime, 24_000) / 6_000)),
                role, confidence, surveyOrigin);
    }

    public PlaceCell action(String action, long now) {
        // Counts an action and updates lastSeen but leaves samples alone, since samples counts
        // only calls to sample.
        return new PlaceCell(dimension, pos, firstSeen, now, samples,
                increment(actions, action), times, role, confidence, surveyOrigin);
    }

    public PlaceCell classify(String role, double confidence) {
        return classify(role, confidence, surveyOrigin);
    }

    public PlaceCell classify(String role, double confidence, Optional<BlockPos> origin) {
        // Classification replaces role, confidence and origin but leaves lastSeen unchanged.
        return new PlaceCell(dimension, pos, firstSeen, lastSeen, samples,
                actions, times, role, confidence, origin);
    }

    public double distanceSquared(BlockPos point) {
        // Distance from the point to the nearest point of the box spanning pos to pos+7 on x and z
        // and pos to pos+3 on y, zero inside; for pos (0,0,0) and point (10,1,-2), dx is 3, dy 0,
        // dz 2, giving 13.
        double dx = Math.max(0, Math.max(pos.getX() - point.getX(), point.getX() - (pos.getX() + 7)));
        double dy = Math.max(0, Math.max(pos.getY() - point.getY(), point.getY() - (pos.getY() + 3)));
        double dz = Math.max(0, Math.max(pos.getZ() - point.getZ(), point.getZ() - (pos.getZ() + 7)));
        return dx * dx + dy * dy + dz * dz;
    }

    private static Map<String, Long> increment(Map<String, Long> previous, String key) {
        // Copies before merging so the previous map is untouched; the constructor then wraps the
        // copy immutably.
        var next = new HashMap<>(previous);
        next.merge(key, 1L, Long::sum);
        return next;
    }
}
