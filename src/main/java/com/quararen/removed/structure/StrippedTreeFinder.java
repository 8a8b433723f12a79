package com.quararen.removed.structure;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * Finds a natural, non-mangrove tree near a player that is out of sight, not too close, next to another
 * canopy and away from player builds, and can strip its leaves.
 */
public final class StrippedTreeFinder {
    /** Finder id. */
    public static final String ID = "stripped_tree";

    /**
     * Flag 3 both notifies neighbours and sends the change to clients; clearing and restoring use
     * the same flag, so a rollback is as visible as the strip.
     */
    private static final int UPDATE = 3;
    /**
     * All six directions, so the trunk flood follows only face-adjacent logs, never diagonals.
     */
    private static final Direction[] SIDES = Direction.values();

    private StrippedTreeFinder() {
    }

    /**
     * Probes for a tree near {@code player} and returns the first that passes every filter, or none with a
     * tally of why each probe failed. Unloaded columns abandon their bearing, so probing never generates
     * terrain.
     */
    public static FindResult findNear(ServerLevel level, ServerPlayer player, RandomSource random) {
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(random, "random");

        // The first 15 probes are biased to land behind the player (see sampleBearing); the last 5
        // take any bearing.
        final int probes = StructureDefaults.STRIPPED_TREE_MAX_PROBES;
        int emptyColumns = 0;
        int rejectedTrees = 0;     // no usable tree found from the seed, or other failed gates
        int rejectedView = 0;
        int rejectedDistance = 0;
        int rejectedLone = 0;
        int rejectedBuild = 0;
        for (int probe = 0; probe < probes; probe++) {
            float bearing = sampleBearing(player, random, probe);
            double distance = sampleDistance(random);
            // This matches the game's facing vector (-sin yaw, cos yaw). For example, yaw 0 faces
            // +z, and bearing 180 gives z = playerZ - distance, directly behind.
            int x = Mth.floor(player.getX() - Mth.sin(bearing * Mth.DEG_TO_RAD) * distance);
            int z = Mth.floor(player.getZ() + Mth.cos(bearing * Mth.DEG_TO_RAD) * distance);

            BlockPos seed = seedInColumn(level, x, z);
            if (seed == null) {
                emptyColumns++;
                continue;
            }
            Optional<StrippedTree> tree = identify(level, seed);
            if (tree.isEmpty()) {
                rejectedTrees++;
                continue;
            }
            FindResult evaluated = evaluate(level, tree.get());
            if (evaluated.found()) {
                return evaluated;
            }
            // Failures are sorted by matching text in evaluate's messages. Rewording a message
            // there moves its count to "unusable", which already absorbs "unsafe leaves".
            String reason = evaluated.detail();
            if (reason.contains("in a player's view")) {
                rejectedView++;
            } else if (reason.contains("too close")) {
                rejectedDistance++;
            } else if (reason.contains("neighboring canopy")) {
                rejectedLone++;
            } else if (reason.contains("player build")) {
                rejectedBuild++;
            } else {
                rejectedTrees++;
            }
        }
        // When nothing is found, the six tallies always add up to the probe count.
        return FindResult.none("probed %d columns: %d empty, %d unusable, %d in view, %d too close, %d lone, %d near builds",
                probes, emptyColumns, rejectedTrees, rejectedView, rejectedDistance, rejectedLone, rejectedBuild);
    }

    /** Resolves the seed block (a log or leaf) into a tree of 3-48 logs and 10-160 leaves, or empty. */
    public static Optional<StrippedTree> identify(ServerLevel level, BlockPos seed) {
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(seed, "seed");
        if (!level.isLoaded(seed)) {
            return Optional.empty();
        }
        BlockPos start = logSeedFrom(level, seed);
        if (start == null) {
            return Optional.empty();
        }
        List<BlockPos> logs = floodLogs(level, start);
        // floodLogs can return up to 50 logs, so an oversized tree reliably exceeds 48 here. A
        // mangrove-tainted trunk comes back empty and fails the lower bound.
        if (logs.size() < StructureDefaults.STRIPPED_TREE_MIN_LOGS
                || logs.size() > StructureDefaults.STRIPPED_TREE_MAX_LOGS) {
            return Optional.empty();
        }
        List<BlockPos> leaves = claimLeaves(level, logs);
        // claimLeaves likewise stops at 162, enough to exceed 160.
        if (leaves.size() < StructureDefaults.STRIPPED_TREE_MIN_LEAVES
                || leaves.size() > StructureDefaults.STRIPPED_TREE_MAX_LEAVES) {
            return Optional.empty();
        }
        // Origin = the lowest trunk block.
        BlockPos origin = lowest(logs);
        return Optional.of(new StrippedTree(origin, List.copyOf(logs), List.copyOf(leaves)));
    }

    /**
     * The gates: not near a player, not in any view, next to a neighbor's canopy, not near a build, and
     * all leaves safe to modify.
     */
    public static FindResult evaluate(ServerLevel level, StrippedTree tree) {
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(tree, "tree");
        // The first gate that fails decides which tally findNear bumps, so reordering these checks
        // changes the reported breakdown.
        if (playerTooClose(level, tree.origin())) {
            return FindResult.none("too close to a player");
        }
        if (watchedByAnyone(level, tree)) {
            return FindResult.none("in a player's view");
        }
        if (!hasNeighborCanopy(level, tree)) {
            return FindResult.none("no neighboring canopy");
        }
        if (StructureSafety.isDensePlayerBuild(level, tree.origin())) {
            return FindResult.none("near a player build");
        }
        if (!StructureSafety.mayModifyAll(level, tree.leaves())) {
            return FindResult.none("unsafe leaves");
        }
        return FindResult.found(tree);
    }

    /**
     * Removes the tree's leaves (converted to air, or water where waterlogged) and reports what was
     * cleared. Snapshots first; restores and returns {@link EvidenceBuildResult#NOTHING} if any block
     * refuses or nothing was cleared.
     */
    public static EvidenceBuildResult strip(ServerLevel level, StrippedTree tree) {
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(tree, "tree");
        // Checked again because the world may have changed since evaluate ran.
        if (!StructureSafety.mayModifyAll(level, tree.leaves())) {
            return EvidenceBuildResult.NOTHING;
        }
        Map<BlockPos, BlockState> snapshot = new LinkedHashMap<>();
        for (BlockPos pos : tree.leaves()) {
            snapshot.put(pos, level.getBlockState(pos));
        }

        int cleared = 0;
        int failed = 0;
        for (Map.Entry<BlockPos, BlockState> entry : snapshot.entrySet()) {
            BlockState previous = entry.getValue();
            // Skipped blocks stay in the snapshot and are rewritten with their old state on a
            // rollback.
            if (!previous.is(BlockTags.LEAVES)) {
                continue;          // no longer a leaf
            }
            // A waterlogged leaf leaves water behind instead of opening an air gap.
            BlockState replacement = previous.hasProperty(BlockStateProperties.WATERLOGGED)
                    && previous.getValue(BlockStateProperties.WATERLOGGED)
                            ? Blocks.WATER.defaultBlockState()
                            : Blocks.AIR.defaultBlockState();
            if (level.setBlock(entry.getKey(), replacement, UPDATE)) {
                cleared++;
            } else {
                failed++;
            }
        }
        // All or nothing: one refused block undoes every change. Zero cleared means every leaf had
        // already gone.
        if (failed > 0 || cleared == 0) {
            restore(level, snapshot);
            return EvidenceBuildResult.NOTHING;
        }
        return new EvidenceBuildResult(cleared, 0, "sheared canopy");
    }

    // ------------------------------------------------------------------------------------------------
    // Probing

    private static float sampleBearing(ServerPlayer player, RandomSource random, int probeIndex) {
        // For example, yaw 90 gives away = 270, so the bearing is drawn uniformly from 160 to 380
        // degrees.
        if (probeIndex < 15) {
            float away = player.getYRot() + 180.0F;
            return away + (random.nextFloat() * 2.0F - 1.0F) * StructureDefaults.STRIPPED_TREE_REAR_ARC_DEGREES;
        }
        return random.nextFloat() * 360.0F;
    }

    private static double sampleDistance(RandomSource random) {
        // Uniform in [14, 40) blocks from the player.
        return StructureDefaults.STRIPPED_TREE_MIN_DISTANCE_BLOCKS + random.nextDouble()
                * (StructureDefaults.STRIPPED_TREE_MAX_DISTANCE_BLOCKS - StructureDefaults.STRIPPED_TREE_MIN_DISTANCE_BLOCKS);
    }

    /**
     * Descends the loaded column from the surface, returning the first log or leaf block within 16 blocks,
     * or null when the column is unloaded or has none - never generating terrain.
     */
    private static BlockPos seedInColumn(ServerLevel level, int x, int z) {
        // hasChunk only checks for a loaded chunk, so nothing is generated. The arithmetic shift
        // floors negatives too: x = -1 gives chunk -1.
        if (!level.hasChunk(x >> 4, z >> 4)) {
            return null;
        }
        // The MOTION_BLOCKING height is one above the highest blocking block, so dy = 0 usually
        // reads air; 17 heights are checked in all.
        int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
        int floor = level.getMinY();
        final int descent = StructureDefaults.STRIPPED_TREE_COLUMN_SEARCH_DEPTH;
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int dy = 0; dy <= descent; dy++) {
            int y = top - dy;
            // Never reads at or below the world's minimum y.
            if (y <= floor) {
                break;
            }
            cursor.set(x, y, z);
            if (!level.isLoaded(cursor)) {
                break;                          // the column ends in an unloaded chunk; abandon the bearing
            }
            BlockState state = level.getBlockState(cursor);
            if (isNaturalLog(state) || state.is(BlockTags.LEAVES)) {
                return cursor.immutable();
            }
        }
        return null;
    }

    // ------------------------------------------------------------------------------------------------
    // Identification

    /** The seed itself if it is a natural non-mangrove log, else such a log near a leaf seed, or null. */
    private static BlockPos logSeedFrom(ServerLevel level, BlockPos seed) {
        BlockState state = level.getBlockState(seed);
        if (isNaturalLog(state)) {
            return isMangrove(state) ? null : seed.immutable();
        }
        if (!state.is(BlockTags.LEAVES)) {
            return null;
        }
        // On a leaf: search a box around it for a trunk.
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        int radius = 4;
        // Covers a 9x9 area from 2 below to 5 above the leaf, lowest layer first. The log found
        // may belong to a different tree than the leaf.
        for (int dy = -2; dy <= 5; dy++) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    cursor.set(seed.getX() + dx, seed.getY() + dy, seed.getZ() + dz);
                    if (!level.isLoaded(cursor)) {
                        continue;
                    }
                    BlockState at = level.getBlockState(cursor);
                    if (isNaturalLog(at) && !isMangrove(at)) {
                        return cursor.immutable();
                    }
                }
            }
        }
        return null;
    }

    /**
     * BFS from the trunk across six-adjacent natural logs, stopping once past 49 logs. Any mangrove log in
     * the trunk rejects the whole tree (empty result).
     */
    private static List<BlockPos> floodLogs(ServerLevel level, BlockPos start) {
        List<BlockPos> result = new ArrayList<>();
        Set<BlockPos> visited = new HashSet<>();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        queue.add(start.immutable());
        visited.add(start.immutable());

        int cap = 49;
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        // Stops once 50 logs are collected; the caller treats anything over 48 as too big.
        while (!queue.isEmpty() && result.size() <= cap) {
            BlockPos pos = queue.removeFirst();
            if (!level.isLoaded(pos)) {
                continue;
            }
            BlockState state = level.getBlockState(pos);
            // Neighbours are queued without a mangrove check, so a mangrove log is caught here
            // when it is dequeued and voids the whole trunk.
            if (!isNaturalLog(state) || isMangrove(state)) {
                result.clear();
                return result;
            }
            result.add(pos);
            for (Direction side : SIDES) {
                cursor.setWithOffset(pos, side);
                BlockPos next = cursor.immutable();
                // Non-log positions enter visited too, so each position is examined at most once.
                if (visited.add(next) && level.isLoaded(next) && isNaturalLog(level.getBlockState(next))) {
                    queue.add(next);
                }
            }
        }
        return result;
    }

    /**
     * Collects the leaves that belong to this tree: within the search radius, owned iff the nearest log
     * (Chebyshev) among this tree's and all nearby logs is one of this tree's - ties go to this tree.
     */
    private static List<BlockPos> claimLeaves(ServerLevel level, List<BlockPos> logs) {
        // Must equal ownedBy's radius, or leaves could be collected that ownedBy can never award,
        // or missed.
        int radius = StructureDefaults.STRIPPED_TREE_LEAF_DECAY_DISTANCE;
        Set<BlockPos> ourLogs = new HashSet<>(logs);

        // Bounding box of our logs, widened by the radius, is scanned for other logs and candidate leaves.
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
        for (BlockPos log : logs) {
            minX = Math.min(minX, log.getX());
            minY = Math.min(minY, log.getY());
            minZ = Math.min(minZ, log.getZ());
            maxX = Math.max(maxX, log.getX());
            maxY = Math.max(maxY, log.getY());
            maxZ = Math.max(maxZ, log.getZ());
        }
        List<BlockPos> allLogs = new ArrayList<>(logs);
        List<BlockPos> candidates = new ArrayList<>();
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        // For example, a one-wide, five-tall trunk scans 15 x 19 x 15 = 4275 positions.
        for (int x = minX - radius; x <= maxX + radius; x++) {
            for (int y = minY - radius; y <= maxY + radius; y++) {
                for (int z = minZ - radius; z <= maxZ + radius; z++) {
                    cursor.set(x, y, z);
                    if (!level.isLoaded(cursor)) {
                        continue;
                    }
                    BlockState state = level.getBlockState(cursor);
                    // Other trees' logs, mangroves included, compete for leaves in ownedBy.
                    if (isNaturalLog(state) && !ourLogs.contains(cursor)) {
                        allLogs.add(cursor.immutable());
                    } else if (state.is(BlockTags.LEAVES)) {
                        candidates.add(cursor.immutable());
                    }
                }
            }
        }

        List<BlockPos> owned = new ArrayList<>();
        final int cap = 161;
        for (BlockPos leaf : candidates) {
            // Candidates are checked in x, then y, then z scan order, so the cap cuts off leaves
            // in that order.
            if (owned.size() > cap) {
                break;
            }
            if (ownedBy(leaf, ourLogs, allLogs)) {
                owned.add(leaf);
            }
        }
        return owned;
    }

    /** A leaf is this tree's iff the nearest (Chebyshev) log overall, in range, is one of our trunk's. */
    private static boolean ownedBy(BlockPos leaf, Set<BlockPos> ourLogs, List<BlockPos> allLogs) {
        int radius = StructureDefaults.STRIPPED_TREE_LEAF_DECAY_DISTANCE;
        // Starting at 8 means only logs within 7 can win.
        int bestDistance = radius + 1;
        boolean bestIsOurs = false;
        for (BlockPos log : allLogs) {
            int distance = chebyshev(leaf, log);
            if (distance > radius) {
                continue;
            }
            boolean ours = ourLogs.contains(log);
            // For example, a leaf 3 from our log and 3 from a foreign one is ours; if the foreign
            // log is 2 away, it is not.
            if (distance < bestDistance || (distance == bestDistance && ours)) {
                bestDistance = distance;
                bestIsOurs = ours;
            }
        }
        return bestIsOurs && bestDistance <= radius;
    }

    /** Whether any log or leaf of another tree lies within 12 blocks horizontally, near the tree's height. */
    private static boolean hasNeighborCanopy(ServerLevel level, StrippedTree tree) {
        Set<BlockPos> ourLeaves = new HashSet<>(tree.leaves());
        Set<BlockPos> ourLogs = new HashSet<>(tree.logs());

        // Samples every second column in a 25x25 square around the origin: 169 columns minus the
        // centre, so 168.
        int radius = StructureDefaults.STRIPPED_TREE_NEIGHBOR_CANOPY_RADIUS;
        int bandSlack = StructureDefaults.STRIPPED_TREE_NEIGHBOR_Y_SLACK;
        // The band is the tree's own vertical span widened by 16 each way.
        int minBand = treeMinY(tree) - bandSlack;
        int maxBand = treeMaxY(tree) + bandSlack;

        BlockPos origin = tree.origin();
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        // Sample every second column around the origin, scanning down from the heightmap top.
        for (int dx = -radius; dx <= radius; dx += 2) {
            for (int dz = -radius; dz <= radius; dz += 2) {
                if (dx == 0 && dz == 0) {
                    continue;
                }
                int x = origin.getX() + dx;
                int z = origin.getZ() + dz;
                if (!level.hasChunk(x >> 4, z >> 4)) {
                    continue;
                }
                int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
                int scanTop = Math.min(top, maxBand);
                if (scanTop < minBand) {
                    continue;
                }
                // At most 17 blocks are read per column, starting no higher than the band top.
                int scanBottom = Math.max(minBand, scanTop - 16);
                for (int y = scanTop; y >= scanBottom; y--) {
                    cursor.set(x, y, z);
                    if (!level.isLoaded(cursor)) {
                        break;
                    }
                    BlockState state = level.getBlockState(cursor);
                    BlockPos at = cursor.immutable();
                    if (isNaturalLog(state) && !ourLogs.contains(at)) {
                        return true;
                    }
                    // Leaves the tree did not claim also count as a neighbour.
                    if (state.is(BlockTags.LEAVES) && !ourLeaves.contains(at)) {
                        return true;
                    }
                    if (isNaturalLog(state)) {
                        // Our own leaves do not stop the descent, but our trunk does.
                        break;            // hit our own trunk column
                    }
                }
            }
        }
        return false;
    }

    private static int treeMinY(StrippedTree tree) {
        int min = tree.origin().getY();
        for (BlockPos pos : tree.logs()) {
            min = Math.min(min, pos.getY());
        }
        for (BlockPos pos : tree.leaves()) {
            min = Math.min(min, pos.getY());
        }
        return min;
    }

    private static int treeMaxY(StrippedTree tree) {
        int max = tree.origin().getY();
        for (BlockPos pos : tree.logs()) {
            max = Math.max(max, pos.getY());
        }
        for (BlockPos pos : tree.leaves()) {
            max = Math.max(max, pos.getY());
        }
        return max;
    }

    /**
     * Spectators are ignored; every other player in the level counts, however far away.
     */
    private static boolean watchedByAnyone(ServerLevel level, StrippedTree tree) {
        BlockPos canopyCenter = canopyCenter(tree);
        for (ServerPlayer viewer : level.players()) {
            if (viewer.isSpectator()) {
                continue;
            }
            if (inHorizontalViewCone(viewer, tree.origin()) || inHorizontalViewCone(viewer, canopyCenter)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether the target falls inside the viewer's horizontal field of view, using the look direction
     * flattened to the ground plane; pitch is ignored.
     */
    private static boolean inHorizontalViewCone(ServerPlayer viewer, BlockPos origin) {
        Vec3 eye = viewer.getEyePosition();
        Vec3 toSite = Vec3.atCenterOf(origin).subtract(eye);
        Vec3 flat = new Vec3(toSite.x, 0.0, toSite.z);
        double flatSq = flat.lengthSqr();
        // A target directly above or below the eye has no horizontal direction, so it counts as
        // seen.
        if (flatSq < 1.0e-6) {
            return true;          // the player is directly at the target
        }
        Vec3 look = viewer.getLookAngle();
        Vec3 flatLook = new Vec3(look.x, 0.0, look.z);
        // Straight up or down has no horizontal facing; fall back to the body's yaw.
        if (flatLook.lengthSqr() < 1.0e-6) {
            float yaw = viewer.getYRot() * Mth.DEG_TO_RAD;
            // Same facing vector as the probe bearing in findNear.
            flatLook = new Vec3(-Mth.sin(yaw), 0.0, Mth.cos(yaw));
        }
        flat = flat.scale(1.0 / Math.sqrt(flatSq));
        flatLook = flatLook.normalize();
        // 0.57 is about cos 55°, so the cone is roughly 110° wide. Distance plays no part.
        return flatLook.dot(flat) >= StructureDefaults.VIEW_CONE_DOT_MIN;
    }

    private static boolean playerTooClose(ServerLevel level, BlockPos origin) {
        // 10 blocks squared, measured horizontally from the trunk's block centre; exactly 10 away
        // is allowed.
        double minSq = 100.0;
        double ox = origin.getX() + 0.5;
        double oz = origin.getZ() + 0.5;
        for (ServerPlayer player : level.players()) {
            if (player.isSpectator()) {
                continue;
            }
            double dx = player.getX() - ox;
            double dz = player.getZ() - oz;
            if (dx * dx + dz * dz < minSq) {
                return true;
            }
        }
        return false;
    }

    private static BlockPos canopyCenter(StrippedTree tree) {
        // Sums are longs so that many large coordinates cannot overflow an int.
        long x = 0L;
        long y = 0L;
        long z = 0L;
        List<BlockPos> leaves = tree.leaves();
        for (BlockPos pos : leaves) {
            x += pos.getX();
            y += pos.getY();
            z += pos.getZ();
        }
        // Guards against dividing by zero when there are no leaves.
        int count = Math.max(1, leaves.size());
        // Division truncates toward zero, so negative averages round up: -3 / 2 gives -1.
        return new BlockPos((int) (x / count), (int) (y / count), (int) (z / count));
    }

    private static BlockPos lowest(List<BlockPos> logs) {
        // Throws on an empty list; identify only calls this with at least 3 logs. Ties keep the
        // earliest log in BFS order.
        BlockPos best = logs.get(0);
        for (BlockPos pos : logs) {
            if (pos.getY() < best.getY()) {
                best = pos;
            }
        }
        return best;
    }

    private static int chebyshev(BlockPos a, BlockPos b) {
        // The largest single-axis gap: (0,0,0) to (3,-5,2) gives 5.
        return Math.max(Math.abs(a.getX() - b.getX()),
                Math.max(Math.abs(a.getY() - b.getY()), Math.abs(a.getZ() - b.getZ())));
    }

    private static boolean isNaturalLog(BlockState state) {
        return state.is(BlockTags.OVERWORLD_NATURAL_LOGS);
    }

    private static boolean isMangrove(BlockState state) {
        return state.is(Blocks.MANGROVE_LOG)
                || state.is(Blocks.MANGROVE_WOOD)
                || state.is(Blocks.STRIPPED_MANGROVE_LOG)
                || state.is(Blocks.STRIPPED_MANGROVE_WOOD)
                || state.is(Blocks.MANGROVE_ROOTS)
                || state.is(Blocks.MUDDY_MANGROVE_ROOTS);
    }

    private static void restore(ServerLevel level, Map<BlockPos, BlockState> snapshot) {
        List<Map.Entry<BlockPos, BlockState>> entries = new ArrayList<>(snapshot.entrySet());
        // Undone in reverse snapshot order. The result of setBlock is not checked, so a refused
        // restore goes unreported.
        for (int i = entries.size() - 1; i >= 0; i--) {
            Map.Entry<BlockPos, BlockState> entry = entries.get(i);
            level.setBlock(entry.getKey(), entry.getValue(), UPDATE);
        }
    }

    /** A tree: its lowest trunk block, its logs and the leaves it owns. */
    public record StrippedTree(BlockPos origin, List<BlockPos> logs, List<BlockPos> leaves) {
        public StrippedTree {
            Objects.requireNonNull(origin, "origin");
            // List.copyOf rejects null lists or elements and yields unmodifiable lists.
            logs = List.copyOf(logs);
            leaves = List.copyOf(leaves);
        }
    }

    /** A stripped-tree hit or miss, with a human-readable reason. */
    public record FindResult(Optional<StrippedTree> tree, String detail) {
        static FindResult found(StrippedTree tree) {
            // findNear returns this unchanged on success.
            return new FindResult(Optional.of(tree),
                    "tree at " + tree.origin().toShortString()
                            + " (" + tree.logs().size() + " logs, " + tree.leaves().size() + " leaves)");
        }

        static FindResult none(String format, Object... args) {
            // findNear classifies failures by matching text in this formatted detail.
            return new FindResult(Optional.empty(), String.format(format, args));
        }

        public boolean found() {
            return tree.isPresent();
        }
    }
}
