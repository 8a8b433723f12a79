package com.quararen.removed.client.manifestation.behaviour;

import com.quararen.removed.world.GroundPathfinder;
import com.quararen.removed.world.GroundSnap;
import com.quararen.removed.world.TreeCrossingCover;
import com.quararen.removed.world.TreeCrossingMotion;
import com.quararen.removed.world.TreeCrossingRoute;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * Picks a crossing from one behind-bole foot A to another behind-bole foot B on a <strong>distinct</strong> tree,
 * both within {@link #SCAN_RADIUS} of the manifestation centre. The returned waypoints are the
 * {@link GroundPathfinder} route between A and B, framed by the exact endpoints, and have been checked by simulating
 * the walk with {@link TreeCrossingRoute}.
 */
public final class CrossingPathFinder {

    /** Horizontal radius, in blocks, of the column scan around the centre. */
    private static final int SCAN_RADIUS = 36;

    /** Max vertical difference between the feet of A and B. */
    private static final double MAX_CROSSING_RISE = 3.5;

    /** How far above the lowest log the trunk flood fill may climb. */
    private static final int BOLE_HEIGHT = 10;

    /** Upper bound on the number of logs visited when identifying one connected trunk. */
    private static final int TRUNK_COMPONENT_MAX = 192;

    /**
     * Four cardinal plus four diagonal offsets; logs touching only at edges still count as one trunk.
     */
    private static final int[] NEIGHBOUR_X = {1, -1, 0, 0, 1, 1, -1, -1};
    private static final int[] NEIGHBOUR_Z = {0, 0, 1, -1, 1, -1, 1, -1};

    private CrossingPathFinder() {}

    /**
     * Both trunk positions are the logs beside the two feet. The waypoints are stored as an
     * unmodifiable copy, so later edits to the caller's list do not reach the crossing.
     */
    public record Crossing(Vec3 start, Vec3 end, List<Vec3> waypoints, BlockPos startTrunk, BlockPos endTrunk) {
        public Crossing {
            waypoints = List.copyOf(waypoints);
            // Store immutable positions so a mutable cursor can't alias them.
            startTrunk = startTrunk.immutable();
            endTrunk = endTrunk.immutable();
        }
    }

    /**
     * Outcome of {@link #findCrossing}: either the planted {@link Crossing}, or the reason the search declined.
     * {@code detail} names the step that failed and the counts it failed on.
     */
    public record Search(@Nullable Crossing crossing, String detail) {
        static Search found(Crossing crossing) {
            return new Search(crossing, "placed");
        }

        static Search abort(String detail) {
            return new Search(null, detail);
        }
    }

    /**
     * Record equality (exact doubles plus trunk key and log) is what distinct() and contains()
     * rely on when deduplicating feet.
     */
    private record TrunkFoot(Vec3 feet, long trunkKey, BlockPos adjacentLog) {}

    private record ScoredPair(TrunkFoot a, TrunkFoot b, double score) {}

    /**
     * Collects feet, keeps those hidden behind a bole, scores every ordered A→B pair on distinct
     * trunks, then routes the best 18 and returns the first that passes every walk and shape
     * check.
     */
    public static Search findCrossing(Level level, Vec3 center, LocalPlayer viewer) {
        Minecraft minecraft = Minecraft.getInstance();
        Vec3 viewerEye = viewer.getEyePosition();
        Map<Long, Long> trunkKeys = new HashMap<>();
        // Cap the candidates per trunk, preferring feet far from the player.
        List<TrunkFoot> collected = prefilterFeet(collectTrunkFeet(level, center, viewer.position(), trunkKeys), viewer.position());
        if (collected.size() < 2) {
            return Search.abort(String.format(
                    "only %d standable trunk feet within %d blocks (need 2+ on distinct trees)",
                    collected.size(), SCAN_RADIUS));
        }

        // Bound the O(n^2) pair enumeration. Behind-bole feet go first — they are the only ones a pair can use.
        boolean[] behind = new boolean[collected.size()];
        int hiddenEnds = 0;
        for (int i = 0; i < collected.size(); i++) {
            behind[i] = isBehindBole(minecraft, level, viewer, viewerEye, collected.get(i));
            if (behind[i]) {
                hiddenEnds++;
            }
        }
        if (hiddenEnds < 2) {
            return Search.abort(String.format(
                    "%d trunk feet but only %d are hidden behind a bole — need two dest-quality hides",
                    collected.size(), hiddenEnds));
        }
        List<TrunkFoot> feet = thinFeet(collected, behind);
        // Thinning changes the indices, so the hidden flags are recomputed for the kept feet.
        if (feet.size() != collected.size()) {
            boolean[] recomputed = new boolean[feet.size()];
            hiddenEnds = 0;
            for (int i = 0; i < feet.size(); i++) {
                recomputed[i] = isBehindBole(minecraft, level, viewer, viewerEye, feet.get(i));
                if (recomputed[i]) {
                    hiddenEnds++;
                }
            }
            behind = recomputed;
        }

        // Enumerate all pairs matching the geometric rules (both ends behind a bole, distinct trees, within
        // span/rise), then route-validate them in score order (best first) and take the first that routes unblocked.
        int sameTrunkPairs = 0;
        int spanPairs = 0;
        int risePairs = 0;
        List<ScoredPair> pairs = new ArrayList<>();
        for (int i = 0; i < feet.size(); i++) {
            if (!behind[i]) {
                continue;
            }
            TrunkFoot a = feet.get(i);
            // Pairs are ordered: (i, j) and (j, i) are both scored, because the score treats start
            // and destination differently.
            for (int j = 0; j < feet.size(); j++) {
                if (i == j || !behind[j]) {
                    continue;
                }
                TrunkFoot b = feet.get(j);
                if (a.trunkKey() == b.trunkKey()) {
                    sameTrunkPairs++;
                    continue;
                }
                double horiz = Math.hypot(b.feet().x - a.feet().x, b.feet().z - a.feet().z);
                // The horizontal span must lie within 8–22 blocks; the limits are inclusive at
                // both ends.
                if (horiz < 8.0 || horiz > 22.0) {
                    spanPairs++;
                    continue;
                }
                if (Math.abs(b.feet().y - a.feet().y) > MAX_CROSSING_RISE) {
                    risePairs++;
                    continue;
                }
                pairs.add(new ScoredPair(a, b, scorePair(viewerEye, center, a, b, horiz)));
            }
        }
        if (pairs.isEmpty()) {
            return Search.abort(String.format(
                    "%d trunk feet (%d behind-bole) but no A→B pair on distinct trees within span %.0f–%.0f (%d same bole, %d outside span, %d too steep)",
                    feet.size(), hiddenEnds, 8.0, 22.0, sameTrunkPairs, spanPairs, risePairs));
        }
        // Descending by score, so index 0 is the best pair.
        pairs.sort((l, r) -> Double.compare(r.score(), l.score()));

        int unroutable = 0;
        int blockedRoutes = 0;
        int corridorRoutes = 0;
        int tourRoutes = 0;
        int attempts = Math.min(pairs.size(), 18);
        for (int i = 0; i < attempts; i++) {
            ScoredPair pair = pairs.get(i);
            // Cells whose centre is not ground get infinite cost, so the planner only steps across
            // ground cells.
            List<Vec3> waypoints = GroundPathfinder.findPath(level, pair.a().feet(), pair.b().feet(),
                    56.0, 900, (l, x, y, z) ->
                            TreeCrossingMotion.ground(l, x + 0.5, y, z + 0.5)
                                    ? 0.0
                                    : Double.POSITIVE_INFINITY,
                    TreeCrossingMotion::canTraverse);
            if (waypoints == null || waypoints.isEmpty()) {
                unroutable++;
                continue;
            }
            Vec3 a = pair.a().feet();
            Vec3 b = pair.b().feet();
            List<Vec3> exact = new ArrayList<>();
            // Start at the cell centre under A and end exactly at B.
            exact.add(new Vec3(Math.floor(a.x) + 0.5, a.y, Math.floor(a.z) + 0.5));
            exact.addAll(waypoints);
            exact.add(b);
            waypoints = List.copyOf(exact);
            // The walk starts at A itself, so its first leg runs from A to the centre of A's cell.
            if (!canWalkRoute(level, a, waypoints, viewer)) {
                blockedRoutes++;
                continue;
            }
            if (entityBlocked(level, a.x, a.y, a.z, viewer) || anyWaypointBlocked(level, waypoints, viewer)) {
                blockedRoutes++;
                continue;
            }
            // Reject routes that stray too far from the straight A→B segment.
            if (!staysInCorridor(waypoints, a, b)) {
                corridorRoutes++;
                continue;
            }
            // A route may bow around trees, but a long planar path is a tour, not a hide. Keep searching.
            if (isTour(waypoints, a, b)) {
                tourRoutes++;
                continue;
            }
            return Search.found(new Crossing(a, b, waypoints, pair.a().adjacentLog(), pair.b().adjacentLog()));
        }
        return Search.abort(String.format(
                "%d behind-bole pairs but the %d best routes all failed: %d unwalkable, %d blocked, %d left the A→B corridor, %d tours",
                pairs.size(), attempts, unroutable, blockedRoutes, corridorRoutes, tourRoutes));
    }

    /**
     * Example: span 10 gives 0.45. A start 12 blocks and a destination 20 blocks from the eye add
     * (20 - 12) * 0.04 = 0.32. A start 5 blocks from the centre subtracts 0.15. The total is 0.62.
     */
    private static double scorePair(Vec3 viewerEye, Vec3 center, TrunkFoot a,
                                    TrunkFoot b, double horiz) {
        /*
         * Shorter spans get the larger base credit. Destinations farther from the viewer than the start are
         * rewarded, and starts far from the centre are penalised.
         */
        double span = horiz <= 14.0 ? 0.45 : 0.15;
        double startDist = Math.hypot(a.feet().x - viewerEye.x, a.feet().z - viewerEye.z);
        double destDist = Math.hypot(b.feet().x - viewerEye.x, b.feet().z - viewerEye.z);
        double withdraw = (destDist - startDist) * 0.04;
        double around = -Math.hypot(a.feet().x - center.x, a.feet().z - center.z) * 0.03;
        return span + withdraw + around;
    }

    private static boolean isBehindBole(Minecraft minecraft, Level level, LocalPlayer viewer,
                                        Vec3 viewerEye, TrunkFoot foot) {
        return hiddenAt(minecraft, level, viewer, foot.feet(), foot.adjacentLog());
    }

    /**
     * A foot hides the Stand only if the sight lines from both the viewer's eye and the main camera are blocked by
     * {@code trunk}, as judged by {@link TreeCrossingCover#isHiddenByTrunk}. An uninitialized camera counts as not
     * hidden.
     */
    public static boolean hiddenAt(Minecraft minecraft, Level level, LocalPlayer viewer, Vec3 feet, BlockPos trunk) {
        // The camera is only consulted when the eye line is already blocked, and both must be
        // blocked for the foot to count as hidden.
        if (!TreeCrossingCover.isHiddenByTrunk(level, viewer.getEyePosition(), feet, trunk, viewer)) {
            return false;
        }
        Camera camera = minecraft.gameRenderer.mainCamera();
        return camera.isInitialized()
                && TreeCrossingCover.isHiddenByTrunk(level, camera.position(), feet, trunk, viewer);
    }

    /**
     * Simulates walking the route from {@code start} in small steps; fails if a step is refused by terrain or blocked
     * by an entity, or if the step budget runs out before arrival.
     */
    public static boolean canWalkRoute(Level level, Vec3 start, List<Vec3> points, Entity viewer) {
        // Returns false if a step is refused, and also if the budget of 1033 advances runs out
        // before arrival.
        TreeCrossingRoute route = new TreeCrossingRoute(start, points);
        // Upper bound on simulated steps.
        int budget = 1033;
        while (!route.arrived() && budget-- > 0) {
            if (!route.advance(0.06, (from, proposed) -> {
                Vec3 step = TreeCrossingMotion.step(level, from, proposed);
                // A null step, from terrain or from a living entity at the new position, makes
                // advance fail and ends the walk.
                return step != null && !entityBlocked(
                        level, step.x, step.y, step.z, viewer) ? step : null;
            })) {
                return false;
            }
        }
        return route.arrived();
    }

    private static boolean isTour(List<Vec3> waypoints, Vec3 a, Vec3 b) {
        double chord = Math.hypot(b.x - a.x, b.z - a.z);
        // A and B in the same column leave no chord to compare against, so the route is always
        // treated as a tour.
        if (chord < 0.0001) {
            return true;
        }
        // The length is horizontal only and starts from A, so the leg to A's cell centre counts
        // too.
        double length = 0.0;
        Vec3 prev = a;
        for (Vec3 waypoint : waypoints) {
            length += Math.hypot(waypoint.x - prev.x, waypoint.z - prev.z);
            prev = waypoint;
        }
        // A path more than 65% longer than the chord is a tour, not a hide.
        return length > chord * 1.65;
    }

    private static boolean staysInCorridor(List<Vec3> waypoints, Vec3 a, Vec3 b) {
        // The slack is horizontal distance to the clamped segment. Points past either end are
        // measured to that endpoint.
        double slack = 8.0;
        for (Vec3 w : waypoints) {
            if (distToSegment(w, a, b) > slack) {
                return false;
            }
        }
        return true;
    }

    private static double segmentProjection(Vec3 point, Vec3 a, Vec3 b) {
        double dx = b.x - a.x;
        double dz = b.z - a.z;
        double lenSq = dx * dx + dz * dz;
        // A degenerate segment projects everything onto A, so distances become plain distances to
        // A.
        if (lenSq < 0.0001) {
            return 0.0;
        }
        return ((point.x - a.x) * dx + (point.z - a.z) * dz) / lenSq;
    }

    private static double distToSegment(Vec3 point, Vec3 a, Vec3 b) {
        // Example: t = 1.5 clamps to 1, so the distance is measured to B.
        double t = Mth.clamp(segmentProjection(point, a, b), 0.0, 1.0);
        double x = a.x + (b.x - a.x) * t;
        double z = a.z + (b.z - a.z) * t;
        return Math.hypot(point.x - x, point.z - z);
    }

    private static boolean anyWaypointBlocked(Level level, List<Vec3> waypoints, Entity viewer) {
        // This applies to every waypoint, including A's cell centre and B, measured horizontally
        // from the player's feet.
        double minDistSq = 6.0 * 6.0; // too close to the player
        Vec3 playerPos = viewer.position();
        for (Vec3 waypoint : waypoints) {
            double dx = waypoint.x - playerPos.x;
            double dz = waypoint.z - playerPos.z;
            if (dx * dx + dz * dz < minDistSq) {
                return true;
            }
            // Every waypoint must be dry, walkable ground with standing room and no entity in the way.
            if (!isWalkableGround(level, waypoint.x, waypoint.y, waypoint.z)
                    || !GroundSnap.hasStandingRoom(level, waypoint.x, waypoint.y, waypoint.z)
                    || GroundPathfinder.feetInFluid(level, waypoint.x, waypoint.y, waypoint.z)
                    || entityBlocked(level, waypoint.x, waypoint.y, waypoint.z, viewer)) {
                return true;
            }
        }
        return false;
    }

    // ───────────────────────────── trunk-foot collection ─────────────────────────────

    /**
     * Scans every column within {@link #SCAN_RADIUS} of the centre (skipping those within 10 blocks of the player)
     * for standable feet next to a log rooted in the ground, and adds extra feet on the log's side facing away from
     * the player.
     */
    private static List<TrunkFoot> collectTrunkFeet(Level level, Vec3 center, Vec3 playerPos, Map<Long, Long> trunkKeys) {
        List<TrunkFoot> out = new ArrayList<>();
        BlockPos origin = BlockPos.containing(center);
        final int r = SCAN_RADIUS;
        final double minDistSq = 10.0 * 10.0;

        for (int dx = -r; dx <= r; dx++) {
            for (int dz = -r; dz <= r; dz++) {
                // Keeps a disc rather than a square, so corners beyond 36 blocks are skipped.
                if (dx * dx + dz * dz > r * r) {
                    continue;
                }
                double x = origin.getX() + dx + 0.5;
                double z = origin.getZ() + dz + 0.5;
                double px = x - playerPos.x;
                double pz = z - playerPos.z;
                // Columns whose centre is within 10 blocks of the player are never candidates.
                if (px * px + pz * pz < minDistSq) {
                    continue;
                }
                double feetY = forestFloor(level, x, center.y, z, origin.getX() + dx, origin.getZ() + dz);
                // The floor must be found and lie within 16 blocks vertically of the centre.
                if (!GroundSnap.found(feetY) || Math.abs(feetY - center.y) > 16.0) {
                    continue;
                }
                if (!GroundSnap.hasStandingRoom(level, x, feetY, z)
                        || !isWalkableGround(level, x, feetY, z)
                        || GroundPathfinder.feetInFluid(level, x, feetY, z)) {
                    continue;
                }
                BlockPos log = adjacentGroundLog(level, BlockPos.containing(x, feetY, z));
                if (log != null) {
                    // The same cache is shared across the whole scan, so each trunk is
                    // flood-filled at most once per seed component.
                    long trunkKey = connectedTrunkKey(level, log, trunkKeys);
                    out.add(new TrunkFoot(new Vec3(x, feetY, z), trunkKey, log));
                    // Also offer feet just behind the log, on the side facing away from the player.
                    double awayX = log.getX() + 0.5 - playerPos.x;
                    double awayZ = log.getZ() + 0.5 - playerPos.z;
                    double distance = Math.hypot(awayX, awayZ);
                    // A log directly under the player gives no away direction, so no extra feet
                    // are added.
                    if (distance > 1.0e-6) {
                        for (double radius : new double[]{1.25, 1.65}) {
                            double hx = log.getX() + 0.5 + awayX / distance * radius;
                            double hz = log.getZ() + 0.5 + awayZ / distance * radius;
                            // Extra feet must snap within 1.05 blocks of the column foot's height.
                            double hy = GroundSnap.snapNearest(level, hx, feetY, hz, 1.05, 1.05);
                            if (GroundSnap.found(hy) && isWalkableGround(level, hx, hy, hz)
                                    && GroundSnap.hasStandingRoom(level, hx, hy, hz)
                                    && Math.hypot(hx - playerPos.x, hz - playerPos.z) >= 10.0) {
                                out.add(new TrunkFoot(new Vec3(hx, hy, hz), trunkKey, log));
                            }
                        }
                    }
                }
            }
        }
        // Neighbouring columns may produce the same foot. Deduplicate before the O(n^2) pair step.
        return out.stream().distinct().toList();
    }

    /**
     * Above 240 feet, keeps at most the four feet farthest from the player per trunk, then spreads evenly down to
     * 240 if still too many.
     */
    private static List<TrunkFoot> prefilterFeet(List<TrunkFoot> feet, Vec3 playerPos) {
        // Lists of 240 or fewer are returned unchanged, as the same instance.
        if (feet.size() <= 240) {
            return feet;
        }
        Map<Long, List<TrunkFoot>> byTrunk = new LinkedHashMap<>();
        for (TrunkFoot foot : feet) {
            // The insertion-ordered map keeps trunks in scan order, so the later stride picks feet
            // in a stable order.
            byTrunk.computeIfAbsent(foot.trunkKey(), key -> new ArrayList<>()).add(foot);
        }
        List<TrunkFoot> farSide = new ArrayList<>();
        for (List<TrunkFoot> group : byTrunk.values()) {
            // Sorted farthest-first, so the four kept feet are each trunk's farthest from the
            // player.
            group.sort((l, r) -> Double.compare(distSq(playerPos, r.feet()), distSq(playerPos, l.feet())));
            int keep = Math.min(4, group.size());
            for (int i = 0; i < keep; i++) {
                farSide.add(group.get(i));
            }
        }
        if (farSide.size() <= 240) {
            return farSide;
        }
        return spatiallySpread(farSide, 240);
    }

    private static double distSq(Vec3 from, Vec3 to) {
        double dx = to.x - from.x;
        double dz = to.z - from.z;
        return dx * dx + dz * dz;
    }

    /**
     * Above 96 feet, keeps one hidden foot per trunk and fills the rest of the 96 slots with the remaining feet
     * taken at an even stride.
     */
    private static List<TrunkFoot> thinFeet(List<TrunkFoot> feet, boolean[] behind) {
        // At 96 or fewer the list is returned unchanged, and the caller's hidden flags still line
        // up with its indices.
        if (feet.size() <= 96) {
            return feet;
        }
        Map<Long, TrunkFoot> hidden = new LinkedHashMap<>();
        List<TrunkFoot> rest = new ArrayList<>();
        for (int i = 0; i < feet.size(); i++) {
            TrunkFoot foot = feet.get(i);
            // Only the first hidden foot per trunk, in list order, is reserved. Later hidden feet
            // of that trunk compete in the rest.
            if (behind[i] && !hidden.containsKey(foot.trunkKey())) {
                hidden.put(foot.trunkKey(), foot);
            } else {
                rest.add(foot);
            }
        }
        List<TrunkFoot> out = new ArrayList<>(hidden.values());
        // More than 96 trunks with a hidden foot means no non-hidden feet are kept at all.
        if (out.size() > 96) {
            return spatiallySpread(out, 96);
        }
        return spatiallySpreadFill(out, rest, 96);
    }

    private static List<TrunkFoot> spatiallySpread(List<TrunkFoot> source, int cap) {
        if (source.size() <= cap) {
            return source;
        }
        List<TrunkFoot> out = new ArrayList<>();
        // Integer stride. Example: 250 feet with cap 96 gives step 2, so indices 0, 2, … 190 are
        // taken and the tail is never reached. With 150 feet the step is 1, so only the first 96
        // are kept.
        int step = Math.max(1, source.size() / cap);
        for (int i = 0; i < source.size() && out.size() < cap; i += step) {
            out.add(source.get(i));
        }
        return out;
    }

    private static List<TrunkFoot> spatiallySpreadFill(List<TrunkFoot> out, List<TrunkFoot> extra, int cap) {
        if (extra.isEmpty() || out.size() >= cap) {
            return out;
        }
        // Example: 200 extras for 40 free slots gives step 5, spreading picks over indices 0–195.
        int step = Math.max(1, extra.size() / Math.max(1, cap - out.size()));
        for (int i = 0; i < extra.size() && out.size() < cap; i += step) {
            TrunkFoot foot = extra.get(i);
            // This is a linear equality check per candidate, which is acceptable because out never
            // exceeds the cap.
            if (!out.contains(foot)) {
                out.add(foot);
            }
        }
        return out;
    }

    private static @Nullable BlockPos adjacentGroundLog(Level level, BlockPos feet) {
        for (int i = 0; i < NEIGHBOUR_X.length; i++) {
            int ox = NEIGHBOUR_X[i];
            int oz = NEIGHBOUR_Z[i];
            // Checks the log at foot height and one above. The first match in neighbour order
            // wins, cardinals before diagonals.
            for (int dy = 0; dy <= 1; dy++) {
                BlockPos logPos = feet.offset(ox, dy, oz);
                if (isLog(level.getBlockState(logPos)) && trunkRootedInGround(level, logPos)) {
                    return logPos;
                }
            }
        }
        return null;
    }

    /**
     * Flood-fills from the trunk's lowest log. Every log visited is cached under the resulting
     * key, so later seeds on the same trunk reuse it.
     */
    private static long connectedTrunkKey(Level level, BlockPos seed, Map<Long, Long> cache) {
        Long cached = cache.get(seed.asLong());
        if (cached != null) {
            return cached;
        }
        BlockPos root = lowestLog(level, seed);
        ArrayDeque<BlockPos> open = new ArrayDeque<>();
        Set<Long> seen = new HashSet<>();
        open.add(root);
        seen.add(root.asLong());
        int minX = root.getX();
        int minZ = root.getZ();
        int rootY = root.getY();
        // The limit counts logs enqueued, not processed, so at most 192 logs are ever added and
        // larger trunks are explored only partly.
        while (!open.isEmpty() && seen.size() < TRUNK_COMPONENT_MAX) {
            BlockPos pos = open.poll();
            minX = Math.min(minX, pos.getX());
            minZ = Math.min(minZ, pos.getZ());
            for (int i = 0; i < NEIGHBOUR_X.length; i++) {
                for (int dy = -1; dy <= 1; dy++) {
                    BlockPos next = pos.offset(NEIGHBOUR_X[i], dy, NEIGHBOUR_Z[i]);
                    // The fill stays within one block below the root and 10 above it, and never
                    // reads unloaded positions.
                    if (next.getY() < rootY - 1 || next.getY() > rootY + BOLE_HEIGHT
                            || !level.isLoaded(next)
                            || !isLog(level.getBlockState(next))
                            || !seen.add(next.asLong())) {
                        continue;
                    }
                    open.add(next);
                }
            }
        }
        // The key packs the smallest X and Z seen with Y fixed at 0, so it need not be the
        // position of any log.
        long key = BlockPos.asLong(minX, 0, minZ);
        for (Long pos : seen) {
            cache.put(pos, key);
        }
        return key;
    }

    /**
     * Returns the log above the first non-log or unloaded block below the seed. If all 16 blocks
     * below are logs, it returns the 16th, which is itself a log.
     */
    private static BlockPos lowestLog(Level level, BlockPos seed) {
        BlockPos.MutableBlockPos cursor = seed.mutable();
        // Descend at most 16 blocks.
        for (int i = 0; i < 16; i++) {
            cursor.move(0, -1, 0);
            if (!level.isLoaded(cursor) || !isLog(level.getBlockState(cursor))) {
                return cursor.offset(0, 1, 0);
            }
        }
        return cursor.immutable();
    }

    /**
     * A log is rooted when the first non-log block below it (within 12 blocks) is solid, motion-blocking ground
     * rather than leaves or air.
     */
    private static boolean trunkRootedInGround(Level level, BlockPos logPos) {
        BlockPos.MutableBlockPos cursor = logPos.mutable();
        for (int i = 0; i < 12; i++) {
            cursor.move(0, -1, 0);
            if (!level.isLoaded(cursor)) {
                return false;
            }
            BlockState below = level.getBlockState(cursor);
            if (isLog(below)) {
                continue;
            }
            // Leaves or air under the log mean it is not standing on ground.
            if (below.is(BlockTags.LEAVES) || below.isAir()) {
                return false;
            }
            VoxelShape shape = below.getCollisionShape(level, cursor);
            // The first block that is not a log, leaf or air decides the result: it needs a
            // non-empty collision shape and must block motion.
            return !shape.isEmpty() && below.blocksMotion();
        }
        // Twelve logs in a row with nothing else below counts as unrooted.
        return false;
    }

    private static double forestFloor(Level level, double x, double approxY, double z,
                                      int blockX, int blockZ) {
        // Nearest surface around the approximate height; if it isn't walkable ground, descend to walkable ground,
        // else fall back to the heightmap surface that ignores leaves.
        double feetY = GroundSnap.snapNearest(level, x, approxY + 0.5, z, 2.0, 10.0);
        if (GroundSnap.found(feetY) && isWalkableGround(level, x, feetY, z)) {
            return feetY;
        }
        if (GroundSnap.found(feetY)) {
            double dropped = snapDownToWalkable(level, x, feetY, z);
            if (GroundSnap.found(dropped)) {
                return dropped;
            }
        }
        int surfaceY = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, blockX, blockZ);
        // May return a not-found value. Callers check GroundSnap.found before using it.
        return GroundSnap.snap(level, x, surfaceY, z, 1.0, 8.0);
    }

    /** Descends up to 12 blocks to the first walkable floor with standing room; NaN if none. */
    private static double snapDownToWalkable(Level level, double x, double fromY, double z) {
        // Example: from 64.0 it probes 63.5, 62.5, … 52.5, which is twelve probes.
        for (double y = fromY - 0.5; y > fromY - 12.0; y -= 1.0) {
            double feetY = GroundSnap.snapNearest(level, x, y, z, 0.25, 1.25);
            if (GroundSnap.found(feetY)
                    && isWalkableGround(level, x, feetY, z)
                    && GroundSnap.hasStandingRoom(level, x, feetY, z)) {
                return feetY;
            }
        }
        return Double.NaN;
    }

    /**
     * The feet must not be in fluid, and the loaded support block under them must have a collision shape and be
     * neither air, a log, leaves nor fluid.
     */
    static boolean isWalkableGround(Level level, double x, double feetY, double z) {
        if (GroundPathfinder.feetInFluid(level, x, feetY, z)) {
            return false;
        }
        BlockPos support = GroundSnap.supportPos(x, feetY, z);
        if (!level.isLoaded(support)) {
            return false;
        }
        BlockState state = level.getBlockState(support);
        // Standing on logs or leaves would put feet on the trunk or the canopy rather than the
        // floor.
        if (state.isAir() || isLog(state) || state.is(BlockTags.LEAVES)) {
            return false;
        }
        if (!state.getFluidState().isEmpty()) {
            return false;
        }
        VoxelShape shape = state.getCollisionShape(level, support);
        return !shape.isEmpty();
    }

    private static boolean isLog(BlockState state) {
        return state.is(BlockTags.LOGS) || state.is(BlockTags.OVERWORLD_NATURAL_LOGS);
    }

    /** Living-entity capsule at {@code (x,y,z)} excluding {@code ignore}. */
    static boolean entityBlocked(Level level, double x, double y, double z, Entity ignore) {
        // The box is 0.6 wide and 1.8 tall from the feet up. Only living entities count.
        AABB body = new AABB(x - 0.3, y, z - 0.3, x + 0.3, y + 1.8, z + 0.3);
        return !level.getEntities(ignore, body, e -> e instanceof LivingEntity && e.isAlive()).isEmpty();
    }

    /**
     * Tries a hiding spot 1.25 or 1.65 blocks behind {@code trunk}, on the side away from the viewer, that is hidden
     * and reachable from {@code from} by the ground planner and a simulated walk. Returns that route, or
     * {@code null} if no such spot exists.
     */
    public static @Nullable List<Vec3> destinationTuck(Level level, LocalPlayer viewer, Vec3 from, BlockPos trunk) {
        // The away direction is taken from the viewer's feet position, not the eye, matching the
        // extra feet in the scan.
        double dx = trunk.getX() + 0.5 - viewer.getX();
        double dz = trunk.getZ() + 0.5 - viewer.getZ();
        double distance = Math.hypot(dx, dz);
        if (distance < 1.0e-6) {
            return null;
        }
        for (double radius : new double[]{1.25, 1.65}) {
            double x = trunk.getX() + 0.5 + dx / distance * radius;
            double z = trunk.getZ() + 0.5 + dz / distance * radius;
            // The hide must snap within 1.05 blocks of the starting height.
            double y = GroundSnap.snapNearest(level, x, from.y, z, 1.05, 1.05);
            if (!GroundSnap.found(y)) {
                continue;
            }
            Vec3 hide = new Vec3(x, y, z);
            if (!hiddenAt(Minecraft.getInstance(), level, viewer, hide, trunk)) {
                continue;
            }
            List<Vec3> path = GroundPathfinder.findPath(level, from, hide, 8.0, 160,
                    (l, bx, by, bz) -> TreeCrossingMotion.ground(l, bx + 0.5, by, bz + 0.5)
                            ? 0.0
                            : Double.POSITIVE_INFINITY,
                    TreeCrossingMotion::canTraverse);
            // An empty path still yields a route of the start cell centre followed by the hide.
            if (path != null) {
                List<Vec3> exact = new ArrayList<>();
                exact.add(new Vec3(Math.floor(from.x) + 0.5, from.y, Math.floor(from.z) + 0.5));
                exact.addAll(path);
                exact.add(hide);
                if (canWalkRoute(level, from, exact, viewer)) {
                    return List.copyOf(exact);
                }
            }
        }
        return null;
    }

}
