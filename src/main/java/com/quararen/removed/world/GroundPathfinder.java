package com.quararen.removed.world;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * <b>Shortest-path search over the actual ground surface.</b>
 *
 * <p>A* over the {@code blockX+0.5 / blockZ+0.5} lattice. Every node's y is resolved through
 * {@link GroundSnap#snapNearest}: the nearest standable surface to the current altitude, bounded by
 * {@link #STEP_UP}/{@link #STEP_DOWN}, with a body fitting above it and no fluid at the feet. Step
 * cost is the horizontal distance plus a climb or drop penalty; the heuristic is octile distance.</p>
 *
 * <p>{@link #canCutDiagonal} demands traversable ground on both cardinals flanking a diagonal step,
 * so diagonals cannot cut corners.</p>
 *
 * <p>An optional {@link ExtraStepCost} adds a per-cell bias and an optional {@link EdgeFilter} can
 * reject individual steps.</p>
 */
public final class GroundPathfinder {
    /** Maximum climb between adjacent path nodes. */
    public static final double STEP_UP = 1.25;
    /** Maximum drop between adjacent nodes. */
    public static final double STEP_DOWN = 3.0;
    /** Cost per metre climbed; {@link #FALL_COST} is the cost per metre dropped. */
    public static final double CLIMB_COST = 1.4;
    public static final double FALL_COST = 0.5;
    public static final double DIAGONAL_COST = 1.414213562D;

    /**
     * The first four entries are cardinals and the last four diagonals; each index pairs across
     * both arrays.
     */
    private static final int[] NEIGHBOUR_X = {1, -1, 0, 0, 1, 1, -1, -1};
    private static final int[] NEIGHBOUR_Z = {0, 0, 1, -1, 1, -1, 1, -1};
    private static final double COST_EPSILON = 1.0E-6D;

    private GroundPathfinder() {
    }

    /** Nearest traversable feet height at an X/Z within the climb window, or NaN when none is dry and standable. */
    public static double stepY(Level level, double x, double fromY, double z) {
        double feetY = GroundSnap.snapNearest(level, x, fromY, z, STEP_UP, STEP_DOWN);
        // Feet in fluid count as no ground, so the search never routes through fluid.
        if (!GroundSnap.found(feetY) || GroundPathfinder.feetInFluid(level, x, feetY, z)) {
            return Double.NaN;
        }

        return feetY;
    }

    /**
     * A diagonal step is only allowed when both flanking cardinal cells have traversable ground,
     * so the path cannot cut a corner.
     */
    public static boolean canCutDiagonal(Level level, int blockX, int blockZ, double y, int stepX, int stepZ) {
        return !Double.isNaN(GroundPathfinder.stepY(level, blockX + stepX + 0.5D, y, blockZ + 0.5D))
                && !Double.isNaN(GroundPathfinder.stepY(level, blockX + 0.5D, y, blockZ + stepZ + 0.5D));
    }

    public static boolean feetInFluid(Level level, double x, double feetY, double z) {
        BlockPos feet = GroundSnap.feetPos(x, feetY, z);

        // Unloaded feet blocks are treated as dry.
        return level.isLoaded(feet) && !level.getFluidState(feet).isEmpty();
    }

    public static double stepCost(boolean diagonal, double climb) {
        // Climbs cost more per metre than drops. Example: a straight 2 m drop costs 1 + 1.0 = 2.0,
        // and a diagonal 1 m climb costs 1.414 + 1.4 = 2.814.
        double vertical = climb > 0.0D ? climb * CLIMB_COST : -climb * FALL_COST;

        return (diagonal ? DIAGONAL_COST : 1.0D) + vertical;
    }

    /** Situational extra cost per entered cell; negative results count as zero. */
    @FunctionalInterface
    public interface ExtraStepCost {
        ExtraStepCost NONE = (level, x, y, z) -> 0.0D;

        double apply(Level level, int blockX, double y, int blockZ);
    }

    /**
     * Shortest ground route from {@code start} to {@code goal}, or {@code null}.
     *
     * @param maxCost accumulated-step budget in “metre-equivalents” (bounds the search area too)
     * @param maxExpanded node-pop budget (bounds CPU)
     */
    public static @Nullable List<Vec3> findPath(Level level, Vec3 start, Vec3 goal, double maxCost, int maxExpanded) {
        return findPath(level, start, goal, maxCost, maxExpanded, ExtraStepCost.NONE);
    }

    public static @Nullable List<Vec3> findPath(Level level, Vec3 start, Vec3 goal, double maxCost, int maxExpanded,
            ExtraStepCost extraCost) {
        return findPath(level, start, goal, maxCost, maxExpanded, extraCost, EdgeFilter.ALL);
    }

    /**
     * Structural edge gate on real block coordinates; a step is only taken when the filter allows it.
     */
    @FunctionalInterface
    public interface EdgeFilter {
        EdgeFilter ALL = (level, from, to) -> true;

        boolean allows(Level level, Vec3 from, Vec3 to);
    }

    public static @Nullable List<Vec3> findPath(Level level, Vec3 start, Vec3 goal, double maxCost, int maxExpanded,
            ExtraStepCost extraCost, EdgeFilter edgeFilter) {
        int startX = Mth.floor(start.x);
        int startZ = Mth.floor(start.z);
        int goalX = Mth.floor(goal.x);
        int goalZ = Mth.floor(goal.z);
        // A null cost function falls back to no bias.
        ExtraStepCost extra = extraCost != null ? extraCost : ExtraStepCost.NONE;
        double startY = GroundPathfinder.stepY(level, startX + 0.5D, start.y, startZ + 0.5D);
        if (Double.isNaN(startY)) {
            // No traversable ground at the start; search from the raw altitude instead of failing.
            startY = start.y;
        }

        PriorityQueue<Node> open = new PriorityQueue<>();
        Map<Long, Double> bestCost = new HashMap<>();
        Node origin = new Node(startX, startZ, startY, 0.0D, octile(startX, startZ, goalX, goalZ), null);
        open.add(origin);
        bestCost.put(origin.key(), 0.0D);

        // Every pop, including stale ones, counts toward maxExpanded.
        for (int expansions = 0; expansions < maxExpanded && !open.isEmpty(); expansions++) {
            Node node = open.poll();
            Double known = bestCost.get(node.key());
            // Stale queue entry: a cheaper route to this cell was recorded after it was queued, so
            // it is skipped instead of re-expanded. COST_EPSILON keeps rounding noise from
            // discarding equal-cost entries.
            if (known != null && node.cost > known + COST_EPSILON) {
                continue;
            }
            // The goal matches on the X/Z cell plus feet within half a block of goal.y, so
            // reaching the right column on the wrong floor keeps searching.
            if (node.blockX == goalX && node.blockZ == goalZ && Math.abs(node.y - goal.y) <= 0.5D) {
                return GroundPathfinder.reconstruct(node);
            }

            for (int i = 0; i < NEIGHBOUR_X.length; i++) {
                int stepX = NEIGHBOUR_X[i];
                int stepZ = NEIGHBOUR_Z[i];
                int nextX = node.blockX + stepX;
                int nextZ = node.blockZ + stepZ;
                boolean diagonal = stepX != 0 && stepZ != 0;
                // Both flanking cells are probed from the current node's height, not the target's.
                if (diagonal && !canCutDiagonal(level, node.blockX, node.blockZ, node.y, stepX, stepZ)) {
                    continue;
                }

                double nextY = GroundPathfinder.stepY(level, nextX + 0.5D, node.y, nextZ + 0.5D);
                if (Double.isNaN(nextY)) {
                    continue;
                }

                double bias = extra.apply(level, nextX, nextY, nextZ);
                // A negative bias is clamped to zero so step costs never fall below the distance
                // the heuristic assumes.
                if (bias < 0.0D) {
                    bias = 0.0D;
                }
                double nextCost = node.cost + GroundPathfinder.stepCost(diagonal, nextY - node.y) + bias;
                // Over-budget steps are dropped, which caps how far the search can spread.
                if (nextCost > maxCost) {
                    continue;
                }

                // Keys include the floored feet height, so stacked floors in one column are
                // separate nodes with separate best costs.
                long key = BlockPos.asLong(nextX, Mth.floor(nextY), nextZ);
                Double existing = bestCost.get(key);
                if (existing != null && existing <= nextCost + COST_EPSILON) {
                    continue;
                }
                // The edge filter runs last, only for steps that would improve a cell's best cost.
                if (!edgeFilter.allows(level, new Vec3(node.blockX + 0.5D, node.y, node.blockZ + 0.5D),
                        new Vec3(nextX + 0.5D, nextY, nextZ + 0.5D))) {
                    continue;
                }

                bestCost.put(key, nextCost);
                open.add(new Node(nextX, nextZ, nextY, nextCost,
                        octile(nextX, nextZ, goalX, goalZ), node));
            }
        }

        // Reached when the queue empties or the pop budget runs out without matching the goal.
        return null;
    }

    private static double octile(int x, int z, int goalX, int goalZ) {
        int dx = Math.abs(goalX - x);
        int dz = Math.abs(goalZ - z);
        int diag = Math.min(dx, dz);

        // Octile distance ignores height, and climbs and drops only add cost, so it never
        // overestimates. Example: dx 3, dz 5 gives 3 * 1.414 + 2 = 6.24.
        return diag * DIAGONAL_COST + (Math.max(dx, dz) - diag);
    }

    private static List<Vec3> reconstruct(Node goal) {
        List<Vec3> waypoints = new ArrayList<>();
        Node node = goal;
        // The origin node is not emitted, so the list starts at the first step and ends at the
        // goal cell. When the start already matches the goal, the list is empty.
        while (node != null && node.parent != null) {
            waypoints.add(new Vec3(node.blockX + 0.5D, node.y, node.blockZ + 0.5D));
            node = node.parent;
        }
        Collections.reverse(waypoints);

        return waypoints;
    }

    private static final class Node implements Comparable<Node> {
        final int blockX;
        final int blockZ;
        final double y;
        final double cost;
        final double estimate;
        final @Nullable Node parent;

        Node(int blockX, int blockZ, double y, double cost, double heuristic, @Nullable Node parent) {
            this.blockX = blockX;
            this.blockZ = blockZ;
            this.y = y;
            this.cost = cost;
            this.estimate = cost + heuristic;
            this.parent = parent;
        }

        long key() {
            return BlockPos.asLong(this.blockX, Mth.floor(this.y), this.blockZ);
        }

        @Override
        public int compareTo(Node other) {
            return Double.compare(this.estimate, other.estimate);
        }
    }
}
