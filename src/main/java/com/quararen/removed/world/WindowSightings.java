package com.quararen.removed.world;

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
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Window sightings: valid only when the player is inside a small enclosed interior with a window
 * in a wall.
 *
 * <ol>
 *   <li><b>Enclosed</b>: a roof above the player and a bounded interior flood.
 *   <li><b>A window in the wall</b>: {@link BlockTags#IMPERMEABLE} material, iron bars, or a
 *       one-block wall hole.
 * </ol>
 */
public final class WindowSightings {

    private WindowSightings() {
    }

    /** One concrete window target: the stand spot outside it and the yaw facing the player. */
    public record Opening(BlockPos window, Direction outward, int width, Vec3 stand, float inwardYaw) {
    }

    /** Probe result — {@code detail} explains a miss. */
    public record Probe(boolean enclosed, List<Opening> openings, String detail) {
        public Probe {
            // Copied so the record cannot be changed through the caller's list. List.copyOf also
            // rejects null elements.
            openings = List.copyOf(openings);
        }

        public boolean ready() {
            return enclosed && !openings.isEmpty();
        }
    }

    /** Max interior cell count. */
    private static final int MAX_INTERIOR = 384;
    /** Horizontal flood span cap from the player. Reaching past it means not enclosed. */
    private static final int MAX_SPAN = 16;
    /** Furthest the flood may climb/descend from the player. */
    private static final int MAX_VERT = 4;

    /**
     * Probe the player's enclosure and the windows in its walls. Any failure yields no openings.
     */
    public static Probe probe(Level level, Vec3 playerPos) {
        // The flood and the roof check start from the block cell that holds the player's feet.
        BlockPos origin = BlockPos.containing(playerPos.x, playerPos.y, playerPos.z);

        // 1) Roofed: something solid or occluding 2 to 6 blocks above the player.
        if (!hasRoof(level, origin)) {
            return new Probe(false, List.of(), "not enclosed (no roof)");
        }

        // 2) Bounded interior flood from the player's position.
        Flood flood = floodInterior(level, origin);
        if (!flood.enclosed) {
            return new Probe(false, List.of(), flood.detail);
        }

        // 3) Openings: window cells next to the interior with a stand spot outside.
        List<Opening> openings = findOpenings(level, flood.interior, playerPos);
        if (openings.isEmpty()) {
            return new Probe(true, List.of(), "enclosed but no window (glass, pane, iron bars, or 1-block wall hole)");
        }
        return new Probe(true, openings, "");
    }

    /** Window material: anything in {@link BlockTags#IMPERMEABLE}, or iron bars. */
    public static boolean isWindowMaterial(BlockState state) {
        if (state.is(BlockTags.IMPERMEABLE)) {
            return true;
        }
        return state.getBlock() instanceof IronBarsBlock;
    }

    private static boolean hasRoof(Level level, BlockPos origin) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        final int max = 6;
        // Starts at dy 2, so the cell at head height never counts as a roof. An unloaded cell in
        // the range means no roof.
        for (int dy = 2; dy <= max; dy++) {
            pos.set(origin.getX(), origin.getY() + dy, origin.getZ());
            if (!level.isLoaded(pos)) return false;
            BlockState state = level.getBlockState(pos);
            if (state.blocksMotion() || state.canOcclude()) return true;
        }
        return false;
    }

    private static Flood floodInterior(Level level, BlockPos origin) {
        final int maxSpan = MAX_SPAN;
        final int budget = MAX_INTERIOR;
        final int vertSpan = MAX_VERT;

        Set<BlockPos> interior = new HashSet<>();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();

        // Seed at feet if enterable, else at head. Neither enterable → the player is inside a solid block.
        BlockPos start = canEnter(level, origin) ? origin.immutable() : origin.above().immutable();
        // Reached when the feet cell cannot be entered and the cell above cannot be entered
        // either.
        if (!canEnter(level, start)) {
            return Flood.open("not enclosed (player is inside a solid block)");
        }
        queue.add(start);
        interior.add(start);

        boolean escaped = false;
        boolean unknown = false;

        while (!queue.isEmpty()) {
            // Every added cell is also queued, so an interior that grows past 384 cells is always
            // caught on a later pass.
            if (interior.size() > budget) {
                return Flood.open("not enclosed (interior too large)");
            }
            BlockPos cur = queue.removeFirst();
            for (Direction dir : Direction.values()) {
                BlockPos next = cur.relative(dir);
                int dy = Math.abs(next.getY() - origin.getY());
                // Cells beyond 4 blocks up or down are skipped silently. A tall shaft is cut off
                // here, not treated as an escape.
                if (dy > vertSpan) continue;
                int dist = chebyshevHoriz(origin, next);
                // Escape is recorded but the flood keeps going, so unloaded cells found later can
                // still take precedence in the detail text.
                if (dist > maxSpan) {
                    escaped = true;
                    continue;
                }
                if (!level.isLoaded(next)) {
                    unknown = true;
                    continue;
                }
                if (canEnter(level, next) && interior.add(next.immutable())) {
                    queue.addLast(next.immutable());
                }
            }
        }

        // Unloaded chunks inside the span could be hiding a boundary — fail closed.
        if (unknown) {
            return Flood.open("not enclosed (unloaded chunks at the edge)");
        }
        if (escaped) {
            return Flood.open("not enclosed (open to the world)");
        }
        // Fewer than 8 cells is rejected even when fully bounded.
        if (interior.size() < 8) {
            return Flood.open("not enclosed (interior too small)");
        }
        return new Flood(true, interior, "");
    }

    /** Interior cell: loaded, not window material, not door-like, not blocking motion and not a wall hole. */
    private static boolean canEnter(Level level, BlockPos pos) {
        if (!level.isLoaded(pos)) return false;
        BlockState state = level.getBlockState(pos);
        // Windows, doors, trapdoors and fence gates act as boundary. The flood never passes
        // through them, which leaves window cells outside the interior for findOpenings.
        if (isWindowMaterial(state) || isDoorLike(state) || state.blocksMotion()) return false;
        // Wall-hole cells are excluded too, so a one-block gap bounds the interior and becomes an
        // opening instead of a leak.
        return !isOneBlockWallHole(level, pos);
    }

    private static boolean isDoorLike(BlockState state) {
        return state.is(BlockTags.DOORS) || state.is(BlockTags.TRAPDOORS) || state.is(BlockTags.FENCE_GATES);
    }

    // ---- openings ----------------------------------------------------------------------

    /** A one-block wall hole: a passable, non-window cell with motion-blocking blocks directly above and below. */
    private static boolean isOneBlockWallHole(Level level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (state.blocksMotion() || isWindowMaterial(state)) return false;
        BlockPos above = pos.above();
        BlockPos below = pos.below();
        // If the cell above or below is unloaded, the cell is not a hole.
        if (!level.isLoaded(above) || !level.isLoaded(below)) return false;
        return level.getBlockState(above).blocksMotion() && level.getBlockState(below).blocksMotion();
    }

    /** Window cells adjacent to the interior with an outside stand spot, grouped
     *  into wall-runs of ≤3 width (wider glass runs keep a centered 3). */
    private static List<Opening> findOpenings(Level level, Set<BlockPos> interior, Vec3 playerPos) {
        List<Cell> cells = new ArrayList<>();
        for (BlockPos cur : interior) {
            for (Direction dir : Direction.Plane.HORIZONTAL) {
                BlockPos win = cur.relative(dir);
                if (interior.contains(win) || !level.isLoaded(win)) continue; // interior neighbors aren't walls
                BlockState state = level.getBlockState(win);
                boolean glass = isWindowMaterial(state);
                // Hole test only for non-window cells. Glass takes precedence.
                boolean hole = !glass && isOneBlockWallHole(level, win);
                if (!glass && !hole) continue;

                // Stand spot just outside the wall face.
                Vec3 stand = standOutside(level, win, dir, playerPos.y);
                if (stand == null) continue;
                BlockPos feet = GroundSnap.feetPos(stand.x, stand.y, stand.z);
                // The stand spot must lie outside the interior.
                if (interior.contains(feet) || interior.contains(feet.above())) continue;
                cells.add(new Cell(win.immutable(), dir, glass, stand));
            }
        }
        return group(cells, playerPos);
    }

    /**
     * The stand spot just outside {@code window} along {@code d}: ground nearest the player's height,
     * else nearest the window's height, else a clear hovering spot at the player's height.
     */
    @Nullable
    private static Vec3 standOutside(Level level, BlockPos window, Direction d, double playerY) {
        // 0.5 + 0.82 = 1.32 from the window's corner. For a window at x=10 facing east, ox =
        // 11.32, which is 0.32 into the cell past the wall.
        final double stepOut = 0.82;
        double ox = window.getX() + 0.5 + d.getStepX() * stepOut;
        double oz = window.getZ() + 0.5 + d.getStepZ() * stepOut;

        double feet = GroundSnap.snapNearest(level, ox, playerY, oz, 2, 3);
        if (!GroundSnap.found(feet)) {
            // No ground near the player's height — fall back to the window's own height.
            feet = GroundSnap.snapNearest(level, ox, window.getY(), oz, 2, 3);
        }
        if (!GroundSnap.found(feet)) {
            // No ground at all: accept a hovering spot only if it is clear.
            Vec3 hover = new Vec3(ox, playerY, oz);
            // Hovering is checked at the player's height, not the window's.
            return WindowFloatExit.clear(level, hover) ? hover : null;
        }
        return GroundSnap.hasStandingRoom(level, ox, feet, oz) ? new Vec3(ox, feet, oz) : null;
    }

    /** Collapse window cells into ≤3-wide wall-runs and emit one opening per run. */
    private static List<Opening> group(List<Cell> cells, Vec3 playerPos) {
        // One entry per (column, direction): the lowest window cell of the column.
        Map<Long, Cell> columns = new HashMap<>();
        for (Cell cell : cells) {
            long key = columnKey(cell);
            Cell existing = columns.get(key);
            // Keeps only the lowest window cell per column and outward direction, so a tall window
            // counts once.
            if (existing == null || cell.window.getY() < existing.window.getY()) {
                columns.put(key, cell);
            }
        }

        // Group columns by wall line (same outward direction and same fixed coordinate).
        Map<Integer, List<Cell>> byWall = new HashMap<>();
        for (Cell cell : columns.values()) {
            byWall.computeIfAbsent(wallKey(cell), k -> new ArrayList<>()).add(cell);
        }

        List<Opening> openings = new ArrayList<>();
        final int maxWidth = 3;
        for (List<Cell> wall : byWall.values()) {
            // Sorting by along-wall coordinate makes runs contiguous for the split below.
            wall.sort(Comparator.comparingInt(WindowSightings::alongCoord));
            // Split into runs of consecutive along-coords.
            int i = 0;
            while (i < wall.size()) {
                // A run extends while each along-coordinate is exactly one more than the last.
                int j = i + 1;
                while (j < wall.size() && alongCoord(wall.get(j)) == alongCoord(wall.get(j - 1)) + 1) j++;
                List<Cell> run = wall.subList(i, j);
                // Runs of wall holes wider than maxWidth are skipped instead of trimmed.
                if (run.get(0).glass || run.size() <= maxWidth) {
                    List<Cell> slice = run;
                    if (run.size() > maxWidth) {
                        int extra = run.size() - maxWidth;
                        // Centers the kept 3. For a run of 6, extra is 3, start is 1, so cells 1
                        // to 3 are kept.
                        int start = extra / 2;
                        slice = run.subList(start, start + maxWidth);
                    }
                    // For a 2-wide slice this picks the second cell.
                    Cell mid = slice.get(slice.size() / 2);
                    float yaw = yawTowards(mid.stand, playerPos);
                    openings.add(new Opening(mid.window, mid.out, slice.size(), mid.stand, yaw));
                }
                i = j;
            }
        }
        return openings;
    }

    /** Yaw facing the player from the stand spot. */
    private static float yawTowards(Vec3 stand, Vec3 player) {
        // Converts radians to degrees in the game's yaw convention. A player due +Z gives 0, and a
        // player due -X gives 90.
        return (float) (Mth.atan2(-(player.x - stand.x), player.z - stand.z) * 57.2957763671875);
    }

    private record Cell(BlockPos window, Direction out, boolean glass, Vec3 stand) {
    }

    private record Flood(boolean enclosed, Set<BlockPos> interior, String detail) {
        static Flood open(String detail) {
            return new Flood(false, Set.of(), detail);
        }
    }

    private static long columnKey(Cell cell) {
        // The direction ordinal (0 to 5) sits in the Y slot, so the same x/z with different
        // facings gives separate keys.
        return BlockPos.asLong(cell.window.getX(), cell.out.ordinal(), cell.window.getZ());
    }

    private static int wallKey(Cell cell) {
        int wall = cell.out.getAxis() == Direction.Axis.Z ? cell.window.getZ() : cell.window.getX();
        // The ordinal times a large multiplier separates facings that share the same fixed
        // coordinate.
        return cell.out.ordinal() * 1000003 + wall;
    }

    private static int alongCoord(Cell cell) {
        return cell.out.getAxis() == Direction.Axis.Z ? cell.window.getX() : cell.window.getZ();
    }

    private static int chebyshevHoriz(BlockPos a, BlockPos b) {
        // Horizontal Chebyshev distance. A span of 16 bounds the flood to a 33-by-33 square around
        // the origin.
        return Math.max(Math.abs(a.getX() - b.getX()), Math.abs(a.getZ() - b.getZ()));
    }
}
