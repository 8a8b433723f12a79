/*
 * Per-player store of place cells and landmarks, each indexed first by dimension and 16-block
 * section and then by packed block position, together with a RoomAtlas. Every update builds a new
 * value, puts it back in the index and runs the dirty callback, which setDirtyCallback shares with
 * the atlas. The codec flattens both indexes to lists and rebuilds them on load. The nearby query
 * walks only the sections around a centre, while nearbyCells probes cell positions directly.
 */
package com.quararen.removed.memory.place;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public final class PlaceMap {
    /**
     * All three fields are optional, so an older or partial save loads with empty lists and a
     * fresh atlas; on encode the atlas is always written.
     */
    public static final Codec<PlaceMap> CODEC = RecordCodecBuilder.create(i -> i.group(
            PlaceCell.CODEC.listOf().optionalFieldOf("cells", List.of())
                    .forGetter(PlaceMap::cells),
            PlaceLandmark.CODEC.listOf().optionalFieldOf("landmarks", List.of())
                    .forGetter(PlaceMap::landmarks),
            RoomAtlas.CODEC.optionalFieldOf("roomAtlas").forGetter(m -> Optional.<RoomAtlas>of(m.rooms)))
            .apply(i, (cellList, landmarkList, roomAtlas) -> new PlaceMap(
                    cellList, landmarkList, roomAtlas)));
    /**
     * Key of one 16x16x16 section; the shift by 4 floors negative coordinates too, so x = -1 falls
     * in section -1.
     */
    private record Chunk(ResourceKey<Level> dimension, int x, int y, int z) {}

    /**
     * Cells are keyed by their cell origin, while landmarks are keyed by their exact position.
     */
    private final Map<Chunk, Map<Long, PlaceCell>> cells = new HashMap<>();
    private final Map<Chunk, Map<Long, PlaceLandmark>> landmarks = new HashMap<>();
    /**
     * A no-op until setDirtyCallback is called, so updates made before that mark nothing.
     */
    private Runnable dirty = () -> {};
    private final RoomAtlas rooms;

    public PlaceMap() {
        this(List.of(), List.of(), Optional.empty());
    }

    /**
     * Loaded entries are re-indexed by their stored positions, and a later entry with the same
     * position replaces an earlier one.
     */
    private PlaceMap(List<PlaceCell> cells, List<PlaceLandmark> landmarks, Optional<RoomAtlas> rooms) {
        this.rooms = rooms.orElseGet(RoomAtlas::new);
        cells.forEach(c -> put(this.cells, c.dimension(), c.pos(), c));
        landmarks.forEach(l -> put(this.landmarks, l.dimension(), l.pos(), l));
    }

    public RoomAtlas rooms() {
        return rooms;
    }

    public void setDirtyCallback(Runnable callback) {
        dirty = callback;
        rooms.setDirtyCallback(callback);
    }

    /**
     * Builds a new flat list on each call, in hash-map order, with no sorting.
     */
    public List<PlaceCell> cells() {
        return cells.values().stream().flatMap(m -> m.values().stream()).toList();
    }

    public List<PlaceLandmark> landmarks() {
        return landmarks.values().stream().flatMap(m -> m.values().stream()).toList();
    }

    /**
     * Any block inside a cell maps to the cell's origin key.
     */
    public PlaceCell cell(ResourceKey<Level> dimension, BlockPos pos) {
        return get(cells, dimension, PlaceCell.origin(pos));
    }

    public PlaceLandmark landmark(ResourceKey<Level> dimension, BlockPos pos) {
        return get(landmarks,dimension,pos);
    }

    public void ensureCell(ResourceKey<Level> dimension, BlockPos pos, long now) {
        // Creates the cell without sampling it; dirty runs only when a cell was actually added.
        if (cell(dimension, pos) == null) {
            PlaceCell cell = PlaceCell.empty(dimension, pos, now);
            put(cells, dimension, cell.pos(), cell);
            dirty.run();
        }
    }

    public void sample(ResourceKey<Level> dimension, BlockPos pos, long now, long dayTime) {
        // A missing cell is created and updated in one step, and dirty runs on every call.
        PlaceCell previous = cell(dimension, pos);
        if (previous == null) {
            previous = PlaceCell.empty(dimension, pos, now);
        }
        PlaceCell next = previous.sample(now, dayTime);
        put(cells, dimension, next.pos(), next);
        dirty.run();
    }

    public void action(ResourceKey<Level> dimension, BlockPos pos, String action, long now) {
        PlaceCell previous = cell(dimension, pos);
        if (previous == null) {
            previous = PlaceCell.empty(dimension, pos, now);
        }
        PlaceCell next = previous.action(action, now);
        put(cells, dimension, next.pos(), next);
        dirty.run();
    }

    public void classify(ResourceKey<Level> dimension, BlockPos pos, String role, double confidence) {
        // The one-position form uses pos itself as the origin.
        classify(dimension, pos, role, confidence, Optional.of(pos));
    }

    public void classify(ResourceKey<Level> dimension, BlockPos pos, String role,
                         double confidence, Optional<BlockPos> origin) {
        PlaceCell previous = cell(dimension, pos);
        // classify never creates cells: an unknown position is ignored, and an unchanged result
        // skips dirty.
        if (previous == null) return;
        PlaceCell next = previous.classify(role, confidence, origin);
        if (previous.equals(next)) {
            return;
        }
        put(cells, dimension, previous.pos(), next);
        dirty.run();
    }

    public void observe(ResourceKey<Level> dimension, BlockPos pos, String kind, String block, long now) {
        PlaceLandmark previous = landmark(dimension, pos);
        // No landmark is created for an empty kind, but an existing one seen as empty is kept and
        // goes inactive through PlaceLandmark.observe.
        if (previous == null && kind.isEmpty()) {
            return;
        }
        // A first sighting starts with firstSeen and verified both at now, one observation,
        // active, and revision 0.
        PlaceLandmark next = previous == null ? new PlaceLandmark(dimension, pos.immutable(),
                kind, block, now, now, 1, true, 0)
                : previous.observe(kind, block, now);
        put(landmarks, dimension, pos, next);
        dirty.run();
    }

    public List<PlaceLandmark> nearby(ResourceKey<Level> dimension, BlockPos center, int radius, int limit) {
        return nearby(dimension, center, radius, limit, null);
    }

    public List<PlaceLandmark> nearby(ResourceKey<Level> dimension, BlockPos center, int radius, int limit,
                                      Set<String> kinds) {
        // Reversed order makes this a max-heap with the farthest landmark at its head, so polling
        // whenever the size passes limit keeps the nearest ones: with limit 2 and distances 9, 4,
        // 1, the third add drops 9. A limit of 0 returns an empty list.
        PriorityQueue<PlaceLandmark> best = new PriorityQueue<>(Comparator
                .comparingDouble((PlaceLandmark l) -> l.pos().distSqr(center)).reversed());
        visit(landmarks, dimension, center, radius, l -> {
            if (kinds != null && !kinds.contains(l.kind())) return;
            // Inactive landmarks are skipped, and the radius test is spherical even though visit
            // covers whole cubes of sections.
            if (!l.active() || l.pos().distSqr(center) > (double)radius * radius) return;
            best.add(l);
            if (best.size() > limit) best.poll();
        });
        // Heap iteration order is unsorted, so the copy is sorted nearest first.
        ArrayList<PlaceLandmark> result = new ArrayList<>(best);
        result.sort(Comparator.comparingDouble(l -> l.pos().distSqr(center)));
        return result;
    }

    public List<PlaceCell> nearbyCells(ResourceKey<Level> dimension, BlockPos center, int radius) {
        ArrayList<PlaceCell> result = new ArrayList<>();
        // Starts at the cell origin of the box's lower corner and steps by cell sizes, looking up
        // each candidate directly; the result keeps only cells within radius and is not sorted or
        // capped.
        BlockPos start = PlaceCell.origin(center.offset(-radius, -radius, -radius));
        for (int x = start.getX(); x <= center.getX() + radius; x += PlaceDefaults.CELL_WIDTH) {
            for (int y = start.getY(); y <= center.getY() + radius; y += PlaceDefaults.CELL_HEIGHT) {
                for (int z = start.getZ(); z <= center.getZ() + radius; z += PlaceDefaults.CELL_WIDTH) {
                    PlaceCell c = get(cells, dimension, new BlockPos(x, y, z));
                    if (c != null && c.distanceSquared(center) <= (double)radius * radius) result.add(c);
                }
            }
        }
        return result;
    }

    private static Chunk key(ResourceKey<Level> dimension, BlockPos pos) {
        return new Chunk(dimension, pos.getX() >> 4, pos.getY() >> 4, pos.getZ() >> 4);
    }

    private static <T> T get(Map<Chunk, Map<Long, T>> index, ResourceKey<Level> dimension, BlockPos pos) {
        Map<Long, T> chunk = index.get(key(dimension, pos));
        // Returns null when the section or the position is absent.
        return chunk == null ? null : chunk.get(pos.asLong());
    }

    private static <T> void put(Map<Chunk, Map<Long, T>> index, ResourceKey<Level> dimension, BlockPos pos, T value) {
        // Section maps are created on first insert.
        index.computeIfAbsent(key(dimension, pos), ignored -> new HashMap<>()).put(pos.asLong(), value);
    }

    private static <T> void visit(Map<Chunk, Map<Long, T>> index, ResourceKey<Level> dimension,
                                  BlockPos center, int radius,
                                  Consumer<T> consumer) {
        int visited = 0;
        // The radius is rounded up to whole sections (12 gives 1, 64 gives 4), and ring `sections`
        // still reaches the last section the radius can touch wherever the centre sits in its own
        // section.
        int sections = (radius + 15) / 16;
        for (int ring = 0; ring <= sections; ring++) {
            for (int x = -ring; x <= ring; x++) {
                for (int y = -ring; y <= ring; y++) {
                    for (int z = -ring; z <= ring; z++) {
                        // Only the outer shell of each ring is kept, so every section is visited
                        // once and inner rings come first; the loop still walks the whole (2r+1)^3
                        // cube for each ring.
                        if (Math.max(Math.abs(x), Math.max(Math.abs(y), Math.abs(z))) != ring) {
                            continue;
                        }
                        Map<Long, T> chunk = index.get(new Chunk(dimension,
                                (center.getX() >> 4) + x,
                                (center.getY() >> 4) + y,
                                (center.getZ() >> 4) + z));
                        if (chunk == null) {
                            continue;
                        }
                        for (T value : chunk.values()) {
                            consumer.accept(value);
                            // The budget counts every value handed over, including those the
                            // consumer rejects, and because rings run outward a cutoff drops the
                            // far sections first.
                            if (++visited >= PlaceDefaults.QUERY_LANDMARK_BUDGET) {
                                return;
                            }
                        }
                    }
                }
            }
        }
    }

}
