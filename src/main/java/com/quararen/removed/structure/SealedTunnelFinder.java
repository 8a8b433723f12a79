package com.quararen.removed.structure;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Finds and places a plug that seals a tight passage behind a player.
 *
 * <p>A plug consists of:
 * <ul>
 *   <li>a {@link Plug#core() core} of fillable cells across the opening, and</li>
 *   <li>a {@link Plug#talus() talus} scatter running on from the seal, longer near the floor and
 *       shorter toward the roof.</li>
 * </ul>
 *
 * <p>{@link #findBehind} chooses where to look, {@link #evaluate} rejects sites that are too close to
 * or in view of a player or not safe to fill, and {@link #seal} places the plug, restoring the previous
 * blocks if the core cannot be placed completely.
 *
 * <h2>Measurement</h2>
 * The finder flood-fills the actual opening of each cross-section instead of assuming a fixed hole
 * shape, and only accepts small openings without obstructions or liquid.
 */
public final class SealedTunnelFinder {

    public static final String ID = "sealed_tunnel";

    /**
     * Flag value 3 is the usual block-update mask: notify neighbours (1) plus send the change to
     * clients (2). Both placing and restoring use it.
     */
    private static final int UPDATE = 3;
    /** Maximum cross-section cells accepted as a passage. */
    private static final int MAX_SLICE_CELLS = 25;

    private SealedTunnelFinder() {}

    /** The found plug, if any, and a description of the outcome. */
    public record FindResult(Optional<Plug> plug, String detail) {
        static FindResult found(Plug plug) {
            return new FindResult(Optional.of(plug),
                    "plug at " + plug.origin().toShortString()
                            + " (" + plug.core().size() + " core, " + plug.talus().size() + " talus)");
        }

        static FindResult none(String format, Object... args) {
            return new FindResult(Optional.empty(), String.format(format, args));
        }

        public boolean found() {
            return plug.isPresent();
        }
    }

    /**
     * A plug: a core that seals the passage ({@code core}), and the talus that runs on from it
     * ({@code talus}).
     */
    public record Plug(BlockPos origin, Direction away, List<BlockPos> core, List<BlockPos> talus) {
        public Plug {
            Objects.requireNonNull(origin, "origin");
            Objects.requireNonNull(away, "away");
            core = List.copyOf(core);
            talus = List.copyOf(talus);
        }
    }

    /** Finder form without learned sites. */
    public static FindResult findBehind(ServerLevel level, ServerPlayer player, RandomSource random) {
        return findBehind(level, player, random, pos -> false);
    }

    /**
     * Probe slices behind the player, opposite to their facing, and return the first plug that
     * {@link #evaluate} accepts. Distances whose position is a learned site are tried first, then the
     * rest from near to far; every candidate still passes the safety gate.
     */
    public static FindResult findBehind(ServerLevel level, ServerPlayer player, RandomSource random,
                                        Predicate<BlockPos> learnedMine) {
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(random, "random");

        Direction away = player.getDirection().getOpposite();
        BlockPos feet = player.blockPosition();
        Slice here = measureSlice(level, feet, away);
        // The player's own cross-section must already be a tight passage. Otherwise no slice
        // behind them is probed.
        if (here.status() != SliceStatus.TIGHT) {
            return FindResult.none("not in a tight passage (%s)", here.status().reason());
        }

        // Probes 19 distances, from 10 to 28 blocks behind the feet inclusive. The summary message
        // reports max - min + 1 for the same range.
        int min = StructureDefaults.SEALED_TUNNEL_MIN_DISTANCE_BLOCKS;
        int max = StructureDefaults.SEALED_TUNNEL_MAX_DISTANCE_BLOCKS;
        int dirty = 0;
        int tooWide = 0;
        int inView = 0;
        int tooClose = 0;
        int unsafe = 0;
        List<Integer> distances = new ArrayList<>();
        for (int dist = min; dist <= max; dist++) {
            distances.add(dist);
        }
        // The sort is stable. Learned sites come first, nearest first, then the remaining
        // distances from 10 to 28. Learned sites still go through the full gate below.
        distances.sort(Comparator
                .comparingInt((Integer dist) -> learnedMine.test(feet.relative(away, dist)) ? 0 : 1)
                .thenComparingInt(Integer::intValue));
        for (int dist : distances) {
            BlockPos projected = feet.relative(away, dist);
            Slice slice = measureSlice(level, projected, away);
            if (slice.status() == SliceStatus.TOO_WIDE || slice.status() == SliceStatus.LIQUID) {
                tooWide++;
                continue;
            }
            if (slice.status() != SliceStatus.TIGHT) {
                dirty++;
                continue;
            }

            // nextInt(3) gives 0 to 2, so the core gets 2 to 4 layers. Fewer are used if a deeper
            // slice stops being tight.
            int thickness = StructureDefaults.SEALED_TUNNEL_THICKNESS_MIN + random.nextInt(3); // two to four layers deep.
            Plug plug = layoutPlug(level, slice, away, thickness, random);
            // An empty core means the near slice had a cell that may not be filled. It counts as
            // unsafe rather than going to the gate.
            if (plug.core().isEmpty()) {
                unsafe++;
                continue;
            }
            FindResult gated = evaluate(level, plug);
            if (gated.found()) {
                return gated;
            }
            String why = gated.detail();
            // This sorts failures by matching the detail text that evaluate returns. If those
            // messages change, these counters quietly fall through to "unsafe".
            if (why.contains("in a player's view")) {
                inView++;
            } else if (why.contains("too close")) {
                tooClose++;
            } else {
                unsafe++;
            }
        }
        return FindResult.none("probed %d slices behind: %d dirty/obstructed, %d too wide, %d in view, "
                + "%d too close, %d unsafe",
                max - min + 1, dirty, tooWide, inView, tooClose, unsafe);
    }

    /**
     * The whole gate for a plug: not too close to a player, not in a player's view (checked at the
     * origin and one block further along the passage), and every core cell safe to fill.
     */
    public static FindResult evaluate(ServerLevel level, Plug plug) {
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(plug, "plug");
        if (playerTooClose(level, plug)) {
            return FindResult.none("too close to a player");
        }
        if (watchedByAnyone(level, plug)) {
            return FindResult.none("in a player's view");
        }
        for (BlockPos pos : plug.core()) {
            if (!StructureSafety.mayFillPassage(level, pos)) {
                return FindResult.none("unsafe core cell at %s", pos.toShortString());
            }
        }
        if (plug.core().isEmpty()) {
            return FindResult.none("plug has no fillable core");
        }
        return FindResult.found(plug);
    }

    /**
     * Place {@code plug} into the world after checking it again with {@link #evaluate}. Talus cells
     * that became unsafe are skipped; an unsafe core cell, or a core that could not be placed fully,
     * restores all changed blocks and places nothing.
     */
    public static EvidenceBuildResult seal(ServerLevel level, Plug plug, RandomSource random) {
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(plug, "plug");
        Objects.requireNonNull(random, "random");

        // The world and player positions may have changed since findBehind, so the full gate runs
        // again right before placing.
        FindResult reverify = evaluate(level, plug);
        if (!reverify.found()) {
            return EvidenceBuildResult.NOTHING;
        }

        List<BlockPos> cells = new ArrayList<>(plug.core());
        for (BlockPos extra : plug.talus()) {
            if (StructureSafety.mayFillPassage(level, extra)) {
                cells.add(extra);
            }
        }
        if (cells.isEmpty()) {
            return EvidenceBuildResult.NOTHING;
        }

        // Bottom-up placement.
        cells.sort(Comparator.comparingInt(Vec3i::getY));

        // Materials are decided once for the whole plug.
        List<BlockState> materials = assignMaterials(cells.size(), random);

        // Insertion order records the order in which cells were changed, so restore can undo them
        // in reverse. Index i of materials belongs to index i of the sorted cells.
        Map<BlockPos, BlockState> previous = new LinkedHashMap<>();
        int placed = 0;
        for (int i = 0; i < cells.size(); i++) {
            BlockPos pos = cells.get(i);
            if (!StructureSafety.mayFillPassage(level, pos)) {
                // A core cell that became unfillable mid-placement aborts everything already
                // placed. A talus cell is only skipped.
                if (plug.core().contains(pos)) {
                    restore(level, previous);
                    return EvidenceBuildResult.NOTHING;
                }
                continue;
            }
            // The old state is recorded before setBlock, so a cell is restored even when setBlock
            // reports no change.
            previous.put(pos.immutable(), level.getBlockState(pos));
            if (level.setBlock(pos, materials.get(i), UPDATE)) {
                placed++;
            } else if (plug.core().contains(pos)) {
                restore(level, previous);
                return EvidenceBuildResult.NOTHING;
            }
        }
        return new EvidenceBuildResult(placed, 0, "sealed passage");
    }

    // ---------------------------------------------------------------------------------- shape builder

    /**
     * The layout: the near slice and up to {@code thickness - 1} further slices behind it as the core,
     * then the talus. The only randomness is how far the talus runs from each opening cell.
     */
    private static Plug layoutPlug(ServerLevel level, Slice near, Direction away, int thickness, RandomSource random) {
        Set<BlockPos> core = new HashSet<>();
        Set<BlockPos> talus = new HashSet<>();
        int floorY = near.minY();
        // Clamped to 1 so a single-row opening does not divide by zero. Example: floor y 10, roof
        // y 12 gives spanY 2, and a cell at y 11 has heightFrac 0.5.
        int spanY = Math.max(1, near.maxY() - near.minY());

        for (int d = 0; d < thickness; d++) {
            // Deeper slices are measured again from the near seed, so a widening or blocked
            // passage ends the core there.
            Slice slice = d == 0 ? near : measureSlice(level, near.seed().relative(away, d), away);
            if (slice.status() != SliceStatus.TIGHT) {
                break;
            }
            boolean sliceOk = true;
            List<BlockPos> fillable = new ArrayList<>();
            for (BlockPos cell : slice.open()) {
                if (!StructureSafety.mayFillPassage(level, cell)) {
                    sliceOk = false;
                    break;
                }
                fillable.add(cell.immutable());
            }
            if (!sliceOk) {
                // The near slice must be fully fillable; a deeper failing slice just ends the core.
                if (d == 0) {
                    // An empty plug is the rejection signal that findBehind counts as unsafe.
                    return new Plug(near.seed(), away, List.of(), List.of());
                }
                break;
            }
            core.addAll(fillable);
        }
        if (core.isEmpty()) {
            return new Plug(near.seed(), away, List.of(), List.of());
        }

        // Talus: debris carried a few blocks on from each opening cell of the near slice. Reach falls as
        // the cell rises, and every candidate must still lie in a tight slice's opening.
        for (BlockPos cell : near.open()) {
            double heightFrac = (double) (cell.getY() - floorY) / spanY; // 0 at the floor, 1 at the roof.
            double roll = 0.35 + random.nextFloat() * 0.65;               // the ragged edge of rubble.
            // roll lies in [0.35, 1.0). A floor cell gets round(3 * roll), which is 1 to 3 blocks.
            // A roof cell always gets 0. A mid cell at 0.5 gets round(1.5 * roll), which is always
            // 1.
            int extra = (int) Math.round((1.0 - heightFrac) * 3.0 * roll);
            for (int e = 1; e <= extra; e++) {
                // The offset counts from the near slice, starting one block past a core of the
                // full thickness.
                BlockPos pos = cell.relative(away, thickness - 1 + e);
                Slice further = measureSlice(level, pos, away);
                // The run stops at the first cell outside a tight opening, so talus never
                // continues through a wall or into a wide room.
                if (further.status() != SliceStatus.TIGHT || !further.open().contains(pos)) {
                    break;
                }
                if (StructureSafety.mayFillPassage(level, pos) && !core.contains(pos)) {
                    talus.add(pos.immutable());
                }
            }
        }

        BlockPos origin = near.seed().immutable();
        List<BlockPos> coreList = new ArrayList<>(core);
        // HashSet order is unspecified. Sorting by packed position keeps the plug's lists
        // deterministic.
        coreList.sort(Comparator.comparingLong(BlockPos::asLong));
        List<BlockPos> talusList = new ArrayList<>(talus);
        talusList.sort(Comparator.comparingLong(BlockPos::asLong));
        return new Plug(origin, away, List.copyOf(coreList), List.copyOf(talusList));
    }

    // ------------------------------------------------------------------------------- slice measurement

    /** How a projected slice looks: open and small enough, or why not. */
    enum SliceStatus {
        TIGHT("tight"),
        TOO_WIDE("cross-section wider than 5x5"),
        TOO_SMALL("opening too small to be a tunnel"),
        DIRTY("obstruction in the opening (torch, rail, chest, \u2026)"),
        LIQUID("liquid in the opening"),
        SOLID("no open cells"),
        UNLOADED("chunk not loaded");

        private final String reason;

        SliceStatus(String reason) {
            this.reason = reason;
        }

        String reason() {
            return reason;
        }
    }

    /** One projected cross-section of the actual opening. */
    private record Slice(
            SliceStatus status,
            BlockPos seed,
            List<BlockPos> open,
            int minY,
            int maxY,
            int width,
            int height) {
        static Slice none(SliceStatus status) {
            return new Slice(status, BlockPos.ZERO, List.of(), 0, 0, 0, 0);
        }
    }

    /**
     * Measure the opening at {@code projected} by flood-filling the cross-section perpendicular to
     * {@code away}. Openings with liquid or obstructions, fewer than two cells, more than
     * {@link #MAX_SLICE_CELLS} cells, or wider or taller than 5 blocks are rejected.
     */
    private static Slice measureSlice(ServerLevel level, BlockPos projected, Direction away) {
        BlockPos seed = findSeed(level, projected, away);
        if (seed == null) {
            return Slice.none(SliceStatus.SOLID);
        }
        Direction horiz = away.getClockWise();
        Set<BlockPos> seen = new HashSet<>();
        Set<BlockPos> open = new HashSet<>();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        queue.add(seed);
        seen.add(seed);
        boolean dirty = false;
        boolean liquid = false;
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        while (!queue.isEmpty()) {
            BlockPos pos = queue.removeFirst();
            // Any unloaded cell reached by the flood rejects the whole slice. The block state is
            // never read there.
            if (!level.isLoaded(pos)) {
                return Slice.none(SliceStatus.UNLOADED);
            }
            BlockState state = level.getBlockState(pos);
            // One liquid cell ends the flood at once. LIQUID is then reported ahead of DIRTY.
            if (state.liquid()) {
                liquid = true;
                break;
            }
            // Non-fillable cells form the boundary and are never expanded. An obstruction among
            // them marks the slice dirty, but the flood carries on.
            if (!isFillable(state)) {
                if (StructureSafety.isPassageObstruction(level, pos)) {
                    dirty = true;
                }
                continue;
            }
            open.add(pos);
            // 25 cells is a full 5x5 section. Stopping here also bounds the flood when the seed
            // sits in a large cave.
            if (open.size() > MAX_SLICE_CELLS) {
                return Slice.none(SliceStatus.TOO_WIDE);
            }
            // The flood stays in the plane perpendicular to away: sideways along horiz, plus up
            // and down.
            step(queue, seen, cursor, pos, horiz);
            step(queue, seen, cursor, pos, horiz.getOpposite());
            step(queue, seen, cursor, pos, Direction.UP);
            step(queue, seen, cursor, pos, Direction.DOWN);
        }
        if (liquid) {
            return Slice.none(SliceStatus.LIQUID);
        }
        if (dirty) {
            return Slice.none(SliceStatus.DIRTY);
        }
        // A single open cell is too small to count as a passage.
        if (open.size() < StructureDefaults.SEALED_TUNNEL_MIN_OPEN_CELLS) {
            return Slice.none(SliceStatus.TOO_SMALL);
        }
        int minW = Integer.MAX_VALUE;
        int maxW = Integer.MIN_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxY = Integer.MIN_VALUE;
        for (BlockPos pos : open) {
            int w = axisCoord(pos, horiz);
            minW = Math.min(minW, w);
            maxW = Math.max(maxW, w);
            minY = Math.min(minY, pos.getY());
            maxY = Math.max(maxY, pos.getY());
        }
        int width = maxW - minW + 1;
        int height = maxY - minY + 1;
        // Bounding-box limit. A slice with at most 25 cells can still be, for example, 1 wide and
        // 7 tall, and that is rejected here.
        int max = StructureDefaults.SEALED_TUNNEL_MAX_CROSS_SECTION;
        if (width > max || height > max) {
            return Slice.none(SliceStatus.TOO_WIDE);
        }
        List<BlockPos> cells = new ArrayList<>(open);
        cells.sort(Comparator.comparingLong(BlockPos::asLong));
        return new Slice(SliceStatus.TIGHT, seed.immutable(), List.copyOf(cells), minY, maxY, width, height);
    }

    /**
     * A fillable cell to start the flood from: {@code projected} itself, or else the first fillable
     * cell on growing square rings (up to radius 2) in the same cross-section.
     */
    private static BlockPos findSeed(ServerLevel level, BlockPos projected, Direction away) {
        if (isFillable(level, projected)) {
            return projected.immutable();
        }
        Direction horiz = away.getClockWise();
        int radius = StructureDefaults.SEALED_TUNNEL_SLICE_SEARCH;
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int r = 1; r <= radius; r++) {
            for (int dy = -r; dy <= r; dy++) {
                for (int dw = -r; dw <= r; dw++) {
                    // Only cells exactly on ring r are tried: 8 at radius 1 and 16 at radius 2.
                    // Rows are scanned from the bottom up, so lower cells win.
                    if (Math.max(Math.abs(dy), Math.abs(dw)) != r) {
                        continue;
                    }
                    // The cursor is reset for every candidate because move changes it in place.
                    cursor.set(projected.getX(), projected.getY(), projected.getZ());
                    cursor.move(Direction.UP, dy);
                    cursor.move(horiz, dw);
                    if (isFillable(level, cursor)) {
                        return cursor.immutable();
                    }
                }
            }
        }
        return null;
    }

    private static void step(ArrayDeque<BlockPos> queue, Set<BlockPos> seen,
                             BlockPos.MutableBlockPos cursor, BlockPos from, Direction dir) {
        cursor.setWithOffset(from, dir);
        // A copy is needed because the cursor is reused. Storing the mutable cursor in seen would
        // corrupt the set.
        BlockPos next = cursor.immutable();
        if (seen.add(next)) {
            queue.add(next);
        }
    }

    private static boolean isFillable(ServerLevel level, BlockPos pos) {
        if (!level.isLoaded(pos)) {
            return false;
        }
        return isFillable(level.getBlockState(pos));
    }

    /**
     * What the flood treats as open: air, or a replaceable block that
     * {@link StructureSafety#isPreferredCarvable} accepts. Liquids are never fillable.
     */
    private static boolean isFillable(BlockState state) {
        if (state.liquid()) {
            return false;
        }
        if (state.isAir()) {
            return true;
        }
        return state.canBeReplaced() && StructureSafety.isPreferredCarvable(state);
    }

    /** Coordinate along the horizontal axis of {@code horiz}, so a slice collapses to a 2D section. */
    private static int axisCoord(BlockPos pos, Direction horiz) {
        // horiz is always horizontal here, so its axis is X or Z. The other horizontal coordinate
        // is the same for the whole slice.
        return horiz.getAxis() == Direction.Axis.X ? pos.getX() : pos.getZ();
    }

    /**
     * At most two netherrack blocks, about a third of the rest cobblestone (at least one) and the
     * remainder gravel, shuffled with Fisher-Yates.
     */
    private static List<BlockState> assignMaterials(int count, RandomSource random) {
        // Examples: count 10 gives 1 netherrack (round 0.5), 3 cobblestone (round 2.88) and 6
        // gravel. count 50 caps netherrack at 2. count 1 gives one cobblestone.
        int netherrack = Math.min(StructureDefaults.SEALED_TUNNEL_MAX_NETHERRACK,
                Math.max(0, Math.round(count * StructureDefaults.SEALED_TUNNEL_NETHERRACK_FRACTION)));
        int remaining = count - netherrack;
        int cobble = Math.max(1, Math.round(remaining * StructureDefaults.SEALED_TUNNEL_COBBLE_FRACTION));
        // The cap is only reached when count is 0, where the minimum of one cobblestone would
        // exceed what remains.
        if (cobble > remaining) {
            cobble = remaining;
        }
        int gravel = remaining - cobble;
        List<BlockState> materials = new ArrayList<>(count);
        for (int i = 0; i < netherrack; i++) {
            materials.add(Blocks.NETHERRACK.defaultBlockState());
        }
        for (int i = 0; i < cobble; i++) {
            materials.add(Blocks.COBBLESTONE.defaultBlockState());
        }
        for (int i = 0; i < gravel; i++) {
            materials.add(Blocks.GRAVEL.defaultBlockState());
        }
        // A uniform Fisher-Yates shuffle: each position swaps with a random index at or below it.
        for (int i = materials.size() - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            BlockState tmp = materials.get(i);
            materials.set(i, materials.get(j));
            materials.set(j, tmp);
        }
        return materials;
    }

    // ----------------------------------------------------------------------------------------- gates

    /**
     * Whether any non-spectator player has the plug's origin, or the cell one block further along
     * the passage, in their horizontal view cone.
     */
    private static boolean watchedByAnyone(ServerLevel level, Plug plug) {
        BlockPos origin = plug.origin();
        BlockPos far = origin.relative(plug.away(), 1);
        for (ServerPlayer viewer : level.players()) {
            if (viewer.isSpectator()) {
                continue;
            }
            if (inHorizontalViewCone(viewer, origin) || inHorizontalViewCone(viewer, far)) {
                return true;
            }
        }
        return false;
    }

    private static boolean inHorizontalViewCone(ServerPlayer viewer, BlockPos origin) {
        Vec3 eye = viewer.getEyePosition();
        Vec3 toSite = Vec3.atCenterOf(origin).subtract(eye);
        Vec3 flat = new Vec3(toSite.x, 0.0, toSite.z);
        double lenSq = flat.lengthSqr();
        // A site directly above or below the eye has no horizontal direction and counts as seen.
        if (lenSq < 1.0e-6) {
            return true;
        }
        Vec3 look = viewer.getLookAngle();
        Vec3 flatLook = new Vec3(look.x, 0.0, look.z);
        if (flatLook.lengthSqr() < 1.0e-6) {
            // Pitch straight up/down has no horizontal view direction, so fall back to the yaw.
            float yaw = viewer.getYRot() * Mth.DEG_TO_RAD;
            // Minecraft yaw convention: 0 faces +Z, and the horizontal look vector is (-sin, 0,
            // cos).
            flatLook = new Vec3(-Mth.sin(yaw), 0.0, Mth.cos(yaw));
        }
        flat = flat.scale(1.0 / Math.sqrt(lenSq));
        flatLook = flatLook.normalize();
        // The cosine threshold 0.57 is a half-angle of about 55 degrees, so the cone is about 110
        // degrees wide. Only direction is tested; blocks in between do not hide the site.
        return flatLook.dot(flat) >= StructureDefaults.VIEW_CONE_DOT_MIN;
    }

    /** Whether any non-spectator player is within 8 blocks of a core cell. */
    private static boolean playerTooClose(ServerLevel level, Plug plug) {
        // 64 is 8 blocks squared, compared against squared distance.
        double minSq = 64.0;
        for (ServerPlayer player : level.players()) {
            if (player.isSpectator()) {
                continue;
            }
            double px = player.getX();
            double py = player.getY();
            double pz = player.getZ();
            for (BlockPos pos : plug.core()) {
                double dx = px - (pos.getX() + 0.5);
                // The player's feet Y is compared with the bottom face of the cell. X and Z use
                // the cell centre.
                double dy = py - pos.getY();
                double dz = pz - (pos.getZ() + 0.5);
                if (dx * dx + dy * dy + dz * dz < minSq) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void restore(ServerLevel level, Map<BlockPos, BlockState> previous) {
        List<Map.Entry<BlockPos, BlockState>> entries = new ArrayList<>(previous.entrySet());
        // Undoing in reverse means that if a cell was recorded twice, its earliest state is
        // written last.
        for (int i = entries.size() - 1; i >= 0; i--) { // reverse, so the original layering returns
            Map.Entry<BlockPos, BlockState> entry = entries.get(i);
            level.setBlock(entry.getKey(), entry.getValue(), UPDATE);
        }
    }
}
