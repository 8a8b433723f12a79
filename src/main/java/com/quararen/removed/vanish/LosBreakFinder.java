package com.quararen.removed.vanish;

import com.quararen.removed.world.GroundPathfinder;
import com.quararen.removed.world.GroundSnap;
import com.quararen.removed.world.SightingClipContext;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

import org.jspecify.annotations.Nullable;

/**
 * Server-side line-of-sight checks against a standing body, and a search for the nearest spot
 * where the body breaks every viewer's line of sight. Sight rays are block-only: leaves block
 * them, glass and panes do not.
 */
public final class LosBreakFinder {
    /**
     * Heights above the feet sampled for the whole body: feet, lower torso, upper torso, head.
     */
    private static final double[] BODY_HEIGHTS = {0.1D, 0.7D, 1.2D, 1.7D};
    /** Sideways offsets of the body samples, across the line of sight. */
    private static final double[] BODY_OFFSETS = {0.0D, -0.28D, 0.28D};
    /** Heights of the core samples on the body's centre line: lower torso, upper torso, head. */
    private static final double[] CORE_HEIGHTS = {0.7D, 1.2D, 1.62D};
    /** A ray stopped this close before its target still reaches it. */
    private static final double TARGET_TOLERANCE = 0.05D;

    /** Walking budget of the viewer-only cover search; bindCommittedHide paths up to 20. */
    private static final double DEFAULT_COVER_RADIUS = 12.0D;
    /** Caps queue polls, stale entries included. */
    private static final int MAX_EXPANSIONS = 700;
    /** Caps the visibility tests per search, separately from the expansion cap. */
    private static final int MAX_COVER_TESTS = 120;
    /** Positions closer than one step from the start are not offered as cover. */
    private static final double MIN_COVER_COST = 1.0D;
    private static final int[] NEIGHBOUR_X = {1, -1, 0, 0, 1, 1, -1, -1};
    private static final int[] NEIGHBOUR_Z = {0, 0, 1, -1, 1, -1, 1, -1};

    private LosBreakFinder() {
    }

    /** True when any sample of a body standing at the feet can be seen from the eye. */
    public static boolean hasAnyLineOfSight(Level level, Vec3 eye, double footX, double footY, double footZ,
            ServerPlayer viewer) {
        return anySampleVisible(level, eye, footX, footY, footZ, CollisionContext.of(viewer));
    }

    /**
     * True when one of the core points (centre line at lower torso, upper torso and head) can be
     * seen. A fingertip or a foot peeking out of cover does not count.
     */
    public static boolean hasCoreLineOfSight(Level level, Vec3 eye, double footX, double footY, double footZ,
            ServerPlayer viewer) {
        CollisionContext context = CollisionContext.of(viewer);
        for (double y : CORE_HEIGHTS) {
            if (isClear(level, eye, new Vec3(footX, footY + y, footZ), context)) {
                return true;
            }
        }
        return false;
    }

    /** Nearest walkable cover from a single viewer, within the default walking budget. */
    public static @Nullable Vec3 findNearestCover(ServerLevel level, ServerPlayer viewer, Vec3 from) {
        return findNearestCover(level, List.of(VanishViewer.of(viewer)), from, DEFAULT_COVER_RADIUS, viewer);
    }

    /**
     * Cheapest-route-first search over walkable steps from the feet for a standing spot no viewer
     * has any line of sight to. The radius is a walking cost, so a spot behind a wall that can
     * only be reached the long way round does not count as near. Returns {@code null} when no
     * such spot lies within it.
     */
    public static @Nullable Vec3 findNearestCover(Level level, List<VanishViewer> viewers, Vec3 feet, double radius,
            Player player) {
        int originX = Mth.floor(feet.x);
        int originZ = Mth.floor(feet.z);
        // If no ground is found under the start, the raw Y is used so the search can still begin.
        double standY = GroundSnap.snap(level, originX + 0.5D, feet.y + 0.5D, originZ + 0.5D, 1.0D, 3.0D);
        if (!GroundSnap.found(standY)) {
            standY = feet.y;
        }

        PriorityQueue<Node> open = new PriorityQueue<>();
        Map<Long, Double> best = new HashMap<>();
        Node start = new Node(originX, originZ, standY, 0.0D);
        open.add(start);
        best.put(start.key(), 0.0D);
        // Steps are never shorter than one block, so nothing reachable lies outside this square.
        int footprint = (int) Math.ceil(radius) + 1;
        CollisionContext context = CollisionContext.of(player);
        int expansions = 0;
        int tests = 0;

        while (expansions++ < MAX_EXPANSIONS && !open.isEmpty()) {
            Node node = open.poll();
            // The queue is ordered by cost, so once one node is over the radius all the rest are.
            if (node.cost > radius) {
                break;
            }
            Double recorded = best.get(node.key());
            // Stale entry: a cheaper path to this key was recorded after it was queued.
            if (recorded != null && node.cost > recorded + 1.0E-6D) {
                continue;
            }

            if (node.cost >= MIN_COVER_COST && tests++ < MAX_COVER_TESTS) {
                Vec3 body = node.position();
                if (!seenByAny(level, viewers, body, context)) {
                    return body;
                }
            }

            for (int i = 0; i < NEIGHBOUR_X.length; i++) {
                int dx = NEIGHBOUR_X[i];
                int dz = NEIGHBOUR_Z[i];
                int nx = node.blockX + dx;
                int nz = node.blockZ + dz;
                if (Math.abs(nx - originX) > footprint || Math.abs(nz - originZ) > footprint) {
                    continue;
                }
                boolean diagonal = dx != 0 && dz != 0;
                if (diagonal && !GroundPathfinder.canCutDiagonal(level, node.blockX, node.blockZ, node.y, dx, dz)) {
                    continue;
                }
                double stepY = GroundPathfinder.stepY(level, nx + 0.5D, node.y, nz + 0.5D);
                // NaN means no walkable step into that column.
                if (Double.isNaN(stepY)) {
                    continue;
                }
                double cost = node.cost + GroundPathfinder.stepCost(diagonal, stepY - node.y);
                if (cost > radius) {
                    continue;
                }
                // The key includes the floored Y, so one column at two heights gives two nodes.
                long key = BlockPos.asLong(nx, Mth.floor(stepY), nz);
                Double previous = best.get(key);
                if (previous != null && previous <= cost + 1.0E-6D) {
                    continue;
                }
                best.put(key, cost);
                open.add(new Node(nx, nz, stepY, cost));
            }
        }
        return null;
    }

    /**
     * True when some viewer has the body roughly on screen and can see any part of it. A body
     * outside every viewer's view cone counts as unexposed even in the open.
     */
    public static boolean isExposedToAny(Level level, List<VanishViewer> viewers, Vec3 feet, Player player) {
        CollisionContext context = CollisionContext.of(player);
        for (VanishViewer viewer : viewers) {
            // Feet, middle and head are tried against the cone, so a body half in view counts.
            boolean inView = viewer.roughlyOnScreen(feet.add(0.0D, 0.1D, 0.0D))
                    || viewer.roughlyOnScreen(feet.add(0.0D, 1.0D, 0.0D))
                    || viewer.roughlyOnScreen(feet.add(0.0D, 1.7D, 0.0D));
            if (inView && anySampleVisible(level, viewer.eye(), feet.x, feet.y, feet.z, context)) {
                return true;
            }
        }
        return false;
    }

    private static boolean seenByAny(Level level, List<VanishViewer> viewers, Vec3 feet, CollisionContext context) {
        for (VanishViewer viewer : viewers) {
            if (anySampleVisible(level, viewer.eye(), feet.x, feet.y, feet.z, context)) {
                return true;
            }
        }
        return false;
    }

    /** True when any body sample (the client's observation uses the same ones) is visible from the eye. */
    public static boolean anySampleVisible(Level level, Vec3 eye, double footX, double footY, double footZ,
            CollisionContext context) {
        // The sideways axis is horizontal and square to the line of sight, so the outer samples
        // mark the body's silhouette as the viewer sees it. Looking straight down falls back to +X.
        double dx = footX - eye.x;
        double dz = footZ - eye.z;
        double horiz = Math.sqrt(dx * dx + dz * dz);
        double sideX = horiz < 1.0E-4D ? 1.0D : dz / horiz;
        double sideZ = horiz < 1.0E-4D ? 0.0D : -dx / horiz;
        // Centre samples come first; they are the likeliest to be seen, which ends the loop early.
        for (double offset : BODY_OFFSETS) {
            for (double y : BODY_HEIGHTS) {
                Vec3 sample = new Vec3(footX + sideX * offset, footY + y, footZ + sideZ * offset);
                if (isClear(level, eye, sample, context)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** True when one sight ray from {@code from} reaches {@code to}, or stops right at it. */
    public static boolean isClear(Level level, Vec3 from, Vec3 to, CollisionContext context) {
        HitResult hit = level.clip(new SightingClipContext(from, to, context));
        if (hit.getType() == HitResult.Type.MISS) {
            return true;
        }
        // A block hit right at the target, such as the floor under the feet sample, still lets
        // the ray reach it.
        return from.distanceTo(hit.getLocation()) >= from.distanceTo(to) - TARGET_TOLERANCE;
    }

    private static final class Node implements Comparable<Node> {
        private final int blockX;
        private final int blockZ;
        private final double y;
        private final double cost;

        private Node(int blockX, int blockZ, double y, double cost) {
            this.blockX = blockX;
            this.blockZ = blockZ;
            this.y = y;
            this.cost = cost;
        }

        private Vec3 position() {
            return new Vec3(this.blockX + 0.5D, this.y, this.blockZ + 0.5D);
        }

        private long key() {
            return BlockPos.asLong(this.blockX, Mth.floor(this.y), this.blockZ);
        }

        @Override
        public int compareTo(Node other) {
            // Ordered by cost alone; ties poll in no fixed order.
            return Double.compare(this.cost, other.cost);
        }
    }
}
