/*
 * Splits an indoor room's floor into zones at one-block gaps in its divider walls. Each floor
 * block that sits in such a gap is tried as a cut. The area holding it, minus that block, is
 * flood-filled, and the cut is kept only if it leaves exactly two parts large enough. Each
 * resulting area is described from the fixtures touching only it. The whole result is discarded
 * unless the zones differ in purpose.
 */
package com.quararen.removed.memory.place;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;

/**
 * Deterministic intra-room zones: an indoor room is split into areas at narrow openings in its
 * divider walls.
 */
public final class RoomZones {

    private RoomZones() {}

    public record Zone(List<BlockPos> floor, List<RoomFeature> fixtures, RoomUnderstanding.Description description) {

        /**
         * Picks the floor block nearest the mean x/z, breaking ties by asLong, so list order does
         * not matter. Detect never builds an empty zone, so orElseThrow does not fire there.
         */
        public BlockPos centre() {
            double x = floor.stream().mapToInt(Vec3i::getX).average().orElseThrow();
            double z = floor.stream().mapToInt(Vec3i::getZ).average().orElseThrow();
            return floor.stream().min(Comparator.comparingDouble((BlockPos p) ->
                            Math.pow(p.getX() - x, 2) + Math.pow(p.getZ() - z, 2))
                    .thenComparingLong(BlockPos::asLong)).orElseThrow();
        }
    }

    /** Returns 2–4 zones whose purposes are not all the same; otherwise an empty list. */
    public static List<Zone> detect(MappedRoom room) {
        if (!room.active() || !room.indoor() || room.dividerWalls().isEmpty()) {
            return List.of();
        }
        Set<BlockPos> walls = Set.copyOf(room.dividerWalls());
        Set<BlockPos> whole = Set.copyOf(room.floor());
        List<Set<BlockPos>> areas = new ArrayList<>();
        areas.add(whole);
        int probes = 0;
        // The order of room.floor() decides which gaps are cut first and therefore which splits
        // win.
        for (BlockPos opening : room.floor()) {
            if (areas.size() >= RoomDefaults.MAX_ZONES) {
                break;
            }
            boolean throat = false;
            // With across NORTH, through is EAST. The opening needs DIVIDER_RUN wall blocks north
            // and south of it. It also needs floor east and west of it, plus floor north and south
            // of each of those, which is a one-wide doorway with open floor on both sides.
            for (Direction across : List.of(Direction.NORTH, Direction.EAST)) {
                boolean run = true;
                for (int n = 1; n <= RoomDefaults.DIVIDER_RUN; n++) {
                    run &= walls.contains(opening.relative(across, n))
                            && walls.contains(opening.relative(across.getOpposite(), n));
                }
                Direction through = across.getClockWise();
                for (Direction side : List.of(through, through.getOpposite())) {
                    BlockPos beyond = opening.relative(side);
                    run &= whole.contains(beyond) && whole.contains(beyond.relative(across))
                            && whole.contains(beyond.relative(across.getOpposite()));
                }
                throat |= run;
            }
            if (!throat) {
                continue;
            }
            // Only gap candidates count toward the probe cap, not every floor block.
            if (++probes > RoomDefaults.MAX_ZONE_CANDIDATES) {
                break;
            }
            // The cut block leaves every area once it is applied, so it and any block already
            // dropped find no parent.
            Set<BlockPos> parent = areas.stream().filter(a -> a.contains(opening)).findFirst().orElse(null);
            if (parent == null) {
                continue;
            }
            HashSet<BlockPos> remaining = new HashSet<>(parent);
            remaining.remove(opening);
            List<Set<BlockPos>> parts = new ArrayList<>();
            // Breadth-first 4-connected fill; each outer pass removes one connected component from
            // remaining.
            while (!remaining.isEmpty()) {
                HashSet<BlockPos> part = new HashSet<>();
                ArrayDeque<BlockPos> queue = new ArrayDeque<>();
                BlockPos start = remaining.iterator().next();
                remaining.remove(start);
                queue.add(start);
                while (!queue.isEmpty()) {
                    BlockPos p = queue.removeFirst();
                    part.add(p);
                    for (Direction d : Direction.Plane.HORIZONTAL) {
                        if (remaining.remove(p.relative(d))) {
                            queue.addLast(p.relative(d));
                        }
                    }
                }
                parts.add(part);
            }
            // Anything other than two parts of at least MIN_ZONE_FLOOR keeps the parent whole,
            // including the candidate opening.
            if (parts.size() == 2 && parts.stream().noneMatch(candidate -> candidate.size() < RoomDefaults.MIN_ZONE_FLOOR)) {
                areas.remove(parent);
                areas.addAll(parts);
            }
        }
        if (areas.size() < 2) {
            return List.of();
        }
        List<Zone> result = new ArrayList<>();
        for (Set<BlockPos> area : areas) {
            // A fixture touching two areas, such as one beside the doorway, belongs to neither
            // zone.
            List<RoomFeature> fixtures = room.fixtures().stream()
                    .filter(f -> touches(area, f.pos())
                            && areas.stream().filter(a -> touches(a, f.pos())).count() == 1)
                    .toList();
            Map<String, Integer> features = new HashMap<>();
            fixtures.forEach(f -> features.merge(f.kind(), 1, Integer::sum));
            // The "area" fallback makes single-purpose zones read like "storage_area", and
            // fixture-less zones read "area".
            RoomUnderstanding.Description description = RoomUnderstanding.describe(features, true, "area", RoomDefaults.ZONE_CONFIDENCE);
            result.add(new Zone(area.stream().sorted(Comparator.comparingLong(BlockPos::asLong)).toList(),
                    fixtures, description));
        }
        // Zones whose purpose lists are all equal, such as two ["bedroom"] zones, yield no split.
        if (result.stream().map(z -> z.description().purposes()).distinct().count() < 2) {
            return List.of();
        }
        // Sorted by centre so the zone order is deterministic.
        return result.stream().sorted(Comparator.comparingLong(z -> z.centre().asLong())).toList();
    }

    /**
     * A position touches the floor if it is on it, directly below a floor block, or horizontally
     * beside one.
     */
    private static boolean touches(Set<BlockPos> floor, BlockPos pos) {
        if (floor.contains(pos) || floor.contains(pos.above())) {
            return true;
        }
        for (Direction d : Direction.Plane.HORIZONTAL) {
            if (floor.contains(pos.relative(d))) {
                return true;
            }
        }
        return false;
    }
}
