package com.quararen.removed.entity;

import com.quararen.removed.world.GroundPathfinder;
import com.quararen.removed.world.GroundSnap;
import com.quararen.removed.world.WaterSurface;

import java.util.HashMap;
import java.util.Map;
import java.util.PriorityQueue;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * Finds somewhere the pathing body can withdraw to: a spot hidden from the viewer, an opening leading away from
 * them, or a concealed cliff edge to drop from.
 */
final class WithdrawalGoalPlanner {
    /**
     * The search stops after this many polled nodes, even if the queue still holds reachable
     * tiles.
     */
    private static final int MAX_EXPANSIONS = 900;
    private static final int MAX_RADIUS = 28;
    private static final double MIN_COVER_COST = 1.0D;
    private static final double COVER_TIE_SLACK = 1.0e-4D;
    /**
     * Only the first this-many eligible nodes get a visibility test. Later nodes cannot become
     * cover.
     */
    private static final int MAX_COVER_TESTS = 140;
    private static final int MAX_CLIFF_TESTS = 90;
    private static final double MIN_CLIFF_COST = 0.0D;
    private static final double OPENING_MIN_COST = 3.0D;
    /**
     * NEIGHBOUR_X and NEIGHBOUR_Z are read in pairs by index. The first four pairs are cardinal
     * steps and the last four are diagonal.
     */
    private static final int[] NEIGHBOUR_X = {1, -1, 0, 0, 1, 1, -1, -1};
    private static final int[] NEIGHBOUR_Z = {0, 0, 1, -1, 1, -1, 1, -1};

    private WithdrawalGoalPlanner() {
    }

    /**
     * Everything one bounded search produced.
     *
     * @param cover        cheapest standing spot the viewer cannot see, or {@code null}
     * @param coverCost    its path cost (positive infinity when absent)
     * @param opening      a reachable tile at a natural distance away from the viewer, or {@code null}
     * @param openingCost  its path cost (positive infinity when absent)
     * @param cliffEdge    the best concealed cliff edge, or {@code null}
     * @param cliffLip     the standing spot next to the edge
     * @param cliffCost    its cost to reach the edge (positive infinity when absent)
     * @param cliffDrop    the descent depth, in whole blocks
     * @param cliffAway    how directly the ledge faces away from the player
     * @param cliffHidden  whether the drop is concealed from the player
     * @param awayFallback a point eight blocks straight away from the viewer
     */
    record Survey(@Nullable Vec3 cover,
                  double coverCost,
                  @Nullable Vec3 opening,
                  double openingCost,
                  @Nullable Vec3 cliffEdge,
                  @Nullable Vec3 cliffLip,
                  double cliffCost,
                  int cliffDrop,
                  double cliffAway,
                  boolean cliffHidden,
                  @Nullable Vec3 awayFallback) {
        /** First valid goal in priority order: cover, then opening. */
        @Nullable Vec3 anyGoal() {
            return cover != null ? cover : opening;
        }
    }

    /** Convenience first-valid answer for callers that do not need to report why a lower tier was chosen. */
    static @Nullable Vec3 findGoal(Level level, ServerPlayer viewer, Vec3 from) {
        Survey survey = survey(level, viewer, from);
        Vec3 goal = survey.anyGoal();
        return goal != null ? goal : survey.awayFallback();
    }

    static Survey survey(Level level, ServerPlayer viewer, Vec3 from) {
        return survey(level, viewer, from, null);
    }

    static Survey survey(Level level, ServerPlayer viewer, Vec3 from, @Nullable Vec3 failedGoal) {
        int startX = Mth.floor(from.x);
        int startZ = Mth.floor(from.z);
        // If no ground is found under the start, the raw Y is used so the search can still begin.
        double startY = GroundSnap.snap(level, centre(startX), from.y + 0.5D, centre(startZ), 1.0D, 3.0D);
        if (!GroundSnap.found(startY)) {
            startY = from.y;
        }
        // Nodes are polled cheapest first, with best-known costs kept per key, so each tile's
        // settled cost is its cheapest path within the expansion cap.
        Node origin = new Node(startX, startZ, startY, 0.0D, null);
        PriorityQueue<Node> open = new PriorityQueue<>();
        Map<Long, Double> bestCost = new HashMap<>();
        open.add(origin);
        bestCost.put(origin.key(), 0.0D);

        Vec3 cameraEye = viewer.getEyePosition();
        Vec3 playerPos = viewer.position();
        Vec3 startPos = origin.position();
        double awayX = startPos.x - playerPos.x;
        double awayZ = startPos.z - playerPos.z;
        double awayLen = Math.sqrt(awayX * awayX + awayZ * awayZ);
        // When the body is horizontally on top of the viewer, no away direction exists. +Z is used
        // so the scoring below stays finite.
        if (awayLen > 1.0e-4D) {
            awayX /= awayLen;
            awayZ /= awayLen;
        } else {
            awayX = 0.0D;
            awayZ = 1.0D;
        }
        Node cover = null;
        double coverRank = Double.NEGATIVE_INFINITY;
        Node opening = null;
        double bestOpeningScore = Double.NEGATIVE_INFINITY;
        int coverTests = 0;
        CliffCandidate cliff = null;
        int cliffTests = 0;
        // A one-element array lets probeCliff share one counter across all nodes, capping
        // concealment checks at 12 per survey.
        int[] arcTests = {0};
        final double openingMax = 12.0D;
        final double openingTarget = 8.0D;

        for (int expansions = 0; expansions < MAX_EXPANSIONS && !open.isEmpty(); expansions++) {
            Node node = open.poll();
            // Nodes come out in cost order, so once cover is held nothing cheaper can follow.
            // Nodes within the slack still run so the rank tie-break can apply.
            if (cover != null && node.cost > cover.cost + COVER_TIE_SLACK) {
                break;
            }
            // The queue can hold stale copies of a node that was later reached more cheaply. Those
            // copies are skipped.
            Double known = bestCost.get(node.key());
            if (known != null && node.cost > known + 1.0e-6D) {
                continue;
            }
            // Cover: the cheapest tile the viewer cannot see, excluding the start tile.
            if (node.cost >= MIN_COVER_COST && coverTests < MAX_COVER_TESTS) {
                coverTests++;
                // 2.25 is 1.5 blocks squared. Tiles that close to a goal that already failed are
                // not offered again.
                if ((failedGoal == null || node.position().distanceToSqr(failedGoal) > 2.25D)
                        && !isExposed(level, cameraEye, viewer, node.position())) {
                    double rank = shadowRank(startPos, awayX, awayZ, node);
                    // Cost decides. Rank only breaks ties within COVER_TIE_SLACK.
                    boolean cheaper = cover == null || node.cost < cover.cost - COVER_TIE_SLACK;
                    boolean tiedBetter = cover != null
                            && node.cost <= cover.cost + COVER_TIE_SLACK
                            && rank > coverRank + COVER_TIE_SLACK;
                    if (cheaper || tiedBetter) {
                        cover = node;
                        coverRank = rank;
                    }
                }
            }
            // Opening fallback: a tile at a natural withdrawal distance, scored by how far it lies away from the
            // viewer. Shelter still wins whenever it exists.
            if (node.cost >= OPENING_MIN_COST && node.cost <= openingMax && node != origin) {
                double dx = node.position().x - startPos.x;
                double dz = node.position().z - startPos.z;
                double along = dx * awayX + dz * awayZ;
                // For example, along 6 at cost 8 scores 6 - 0 - 0.8 = 5.2. Along 7 at cost 11
                // scores 7 - 1.35 - 1.1 = 4.55.
                double openingScore = along - Math.abs(node.cost - openingTarget) * 0.45D - node.cost * 0.1D;
                if (openingScore > bestOpeningScore
                        && (failedGoal == null || node.position().distanceToSqr(failedGoal) > 2.25D)) {
                    bestOpeningScore = openingScore;
                    opening = node;
                }
            }
            // Cliff: probe the earliest nodes for a deep, concealed drop beside them.
            if (node.cost >= MIN_CLIFF_COST && cliffTests < MAX_CLIFF_TESTS) {
                cliffTests++;
                CliffCandidate found = probeCliff(level, viewer, node, playerPos, arcTests);
                if (found != null && found.betterThan(cliff)
                        && (failedGoal == null || found.edge.distanceToSqr(failedGoal) > 2.25D)) {
                    cliff = found;
                }
            }
            for (int i = 0; i < NEIGHBOUR_X.length; i++) {
                int stepX = NEIGHBOUR_X[i];
                int stepZ = NEIGHBOUR_Z[i];
                int nextX = node.blockX + stepX;
                int nextZ = node.blockZ + stepZ;
                // This keeps the search inside a square of 57 by 57 columns centred on the start.
                if (Math.abs(nextX - startX) > MAX_RADIUS || Math.abs(nextZ - startZ) > MAX_RADIUS) {
                    continue;
                }
                boolean diagonal = stepX != 0 && stepZ != 0;
                if (diagonal && !GroundPathfinder.canCutDiagonal(level, node.blockX, node.blockZ, node.y, stepX, stepZ)) {
                    continue;
                }
                double nextY = GroundPathfinder.stepY(level, centre(nextX), node.y, centre(nextZ));
                // NaN from stepY means the neighbour cannot be stepped onto.
                if (Double.isNaN(nextY)) {
                    continue;
                }
                double nextCost = node.cost + GroundPathfinder.stepCost(diagonal, nextY - node.y);
                // The key includes the floored Y, so the same column at two heights gives two
                // distinct nodes.
                long key = BlockPos.asLong(nextX, Mth.floor(nextY), nextZ);
                Double existing = bestCost.get(key);
                // A neighbour is requeued only when it beats the known cost by more than 1e-6.
                if (existing != null && existing <= nextCost + 1.0e-6D) {
                    continue;
                }
                bestCost.put(key, nextCost);
                open.add(new Node(nextX, nextZ, nextY, nextCost, node));
            }
        }
        return new Survey(
                cover != null ? cover.position() : null,
                cover != null ? cover.cost : Double.POSITIVE_INFINITY,
                opening != null && opening != origin ? opening.position() : null,
                opening != null ? opening.cost : Double.POSITIVE_INFINITY,
                cliff != null ? cliff.edge : null,
                cliff != null ? cliff.lip : null,
                cliff != null ? cliff.cost : Double.POSITIVE_INFINITY,
                cliff != null ? cliff.drop : 0,
                cliff != null ? cliff.away : 0.0D,
                cliff != null && cliff.hidden,
                awayFallback(from, viewer));
    }

    /**
     * Ranks equal-cost shelter by how far it lies along the away ray, penalising its sideways offset.
     */
    private static double shadowRank(Vec3 from, double awayX, double awayZ, Node node) {
        // along is the distance down the away ray. lateral is the signed sideways offset. For
        // example, 3 along and 2 sideways gives 3 - 1.1 = 1.9.
        double dx = node.position().x - from.x;
        double dz = node.position().z - from.z;
        double along = dx * awayX + dz * awayZ;
        double lateral = dx * -awayZ + dz * awayX;
        return along - Math.abs(lateral) * 0.55D;
    }

    private record CliffCandidate(Vec3 edge, Vec3 lip, double cost, int drop, double away, boolean hidden) {
        private double rank() {
            // Drops deeper than 40 blocks score no higher than 40. For example, away 1, drop 10,
            // cost 5 and hidden give 0.6 + 0.0625 - 1.75 + 0.4 = -0.6875.
            double dropScore = Math.min(this.drop, 40) / 40.0D;
            return this.away * 0.6D + dropScore * 0.25D - this.cost * 0.35D + (this.hidden ? 0.4D : 0.0D);
        }

        private boolean betterThan(@Nullable CliffCandidate other) {
            // Lower cost wins outright. rank() only separates candidates whose costs lie within
            // the slack.
            return other == null
                    || this.cost < other.cost - COVER_TIE_SLACK
                    || Math.abs(this.cost - other.cost) <= COVER_TIE_SLACK && this.rank() > other.rank();
        }

        private CliffCandidate withHidden(boolean value) {
            return new CliffCandidate(this.edge, this.lip, this.cost, this.drop, this.away, value);
        }
    }

    /**
     * Looks for a horizontal neighbour of the node with a drop of at least four blocks whose descent can be
     * concealed from the viewer.
     */
    private static @Nullable CliffCandidate probeCliff(Level level, ServerPlayer viewer, Node node, Vec3 playerPos, int[] arcTests) {
        // The away direction is measured per node, from the player to this node's centre. A node
        // directly over the player yields no candidate.
        double awayX = node.blockX + 0.5D - playerPos.x;
        double awayZ = node.blockZ + 0.5D - playerPos.z;
        double awayLen = Math.sqrt(awayX * awayX + awayZ * awayZ);
        if (awayLen < 1.0e-4D) {
            return null;
        }
        awayX /= awayLen;
        awayZ /= awayLen;
        CliffCandidate best = null;
        // The small bias stops a Y just under a whole block from flooring one block low.
        int feetY = Mth.floor(node.y + 1.0e-3D);
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            double align = dir.getStepX() * awayX + dir.getStepZ() * awayZ;
            int edgeX = node.blockX + dir.getStepX();
            int edgeZ = node.blockZ + dir.getStepZ();
            int landingY = landingBelow(level, edgeX, edgeZ, feetY);
            if (landingY == Integer.MIN_VALUE) {
                continue;
            }
            int drop = feetY - landingY;
            if (drop < 4) {
                continue;
            }
            Vec3 edge = new Vec3(edgeX + 0.5D, node.y, edgeZ + 0.5D);
            if (!GroundSnap.hasStandingRoom(level, edge.x, edge.y, edge.z)) {
                continue;
            }
            // Once the shared budget of 12 is spent, later ledges are skipped, even on later
            // nodes.
            if (arcTests[0] >= 12) {
                continue;
            }
            arcTests[0]++;
            // This samples ground one block beyond the edge, near the node's height, to set the
            // shaft flag passed to canConceal.
            double farY = GroundSnap.snap(level, edge.x + dir.getStepX(), node.y,
                    edge.z + dir.getStepZ(), 0.4D, 1.25D);
            boolean shaft = GroundSnap.found(farY) && farY > node.y - 0.6D;
            if (!CliffJumpPlanner.canConceal(level, viewer, node.position(), edge, shaft)) {
                continue;
            }
            // The extra 1.0 is the step from the node onto the edge. Every candidate built here is
            // marked hidden.
            CliffCandidate candidate = new CliffCandidate(edge, node.position(), node.cost + 1.0D, drop, align, true);
            if (best == null || candidate.betterThan(best)) {
                best = candidate;
            }
        }
        return best;
    }

    /**
     * Returns the floor Y of the first standing surface up to 48 blocks below, or {@link Integer#MIN_VALUE} when
     * the column is unloaded, the surface is water, or it has no standing room.
     */
    private static int landingBelow(Level level, int blockX, int blockZ, int fromY) {
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        // The scan covers 48 blocks below fromY, starting one block under it.
        int bottom = fromY - MAX_RADIUS - 20;
        for (int y = fromY - 1; y >= bottom; y--) {
            cursor.set(blockX, y, blockZ);
            if (!level.isLoaded(cursor)) {
                return Integer.MIN_VALUE;
            }
            BlockState state = level.getBlockState(cursor);
            VoxelShape shape = state.getCollisionShape(level, cursor);
            // Blocks with no collision, such as air, are passed through.
            if (shape.isEmpty()) {
                continue;
            }
            double x = blockX + 0.5D;
            double z = blockZ + 0.5D;
            double surface = y + shape.max(Direction.Axis.Y);
            // The first solid surface decides. Water or a lack of room there rejects the column
            // instead of scanning deeper.
            if (WaterSurface.isWaterAtFeet(level, x, surface, z) || !GroundSnap.hasStandingRoom(level, x, surface, z)) {
                return Integer.MIN_VALUE;
            }
            return Mth.floor(surface + 1.0e-3D);
        }
        return Integer.MIN_VALUE;
    }

    private static @Nullable Vec3 awayFallback(Vec3 from, ServerPlayer viewer) {
        Vec3 away = from.subtract(viewer.getX(), from.y, viewer.getZ());
        if (away.lengthSqr() < 1.0e-4D) {
            return null;
        }
        away = away.normalize().scale(8.0D);
        return new Vec3(from.x + away.x, from.y, from.z + away.z);
    }

    private static boolean isExposed(Level level, Vec3 cameraEye, ServerPlayer viewer, Vec3 feet) {
        return BodyVisibility.hasCoreLineOfSight(level, cameraEye, feet.x, feet.y, feet.z, viewer);
    }

    private static double centre(int block) {
        return block + 0.5D;
    }

    private static final class Node implements Comparable<Node> {
        private final int blockX;
        private final int blockZ;
        private final double y;
        private final double cost;
        private final @Nullable Node parent;

        private Node(int blockX, int blockZ, double y, double cost, @Nullable Node parent) {
            this.blockX = blockX;
            this.blockZ = blockZ;
            this.y = y;
            this.cost = cost;
            this.parent = parent;
        }

        private Vec3 position() {
            return new Vec3(centre(this.blockX), this.y, centre(this.blockZ));
        }

        private long key() {
            return BlockPos.asLong(this.blockX, Mth.floor(this.y), this.blockZ);
        }

        @Override
        public int compareTo(Node other) {
            // Ordering uses cost alone, so nodes of equal cost leave the queue in no fixed order.
            return Double.compare(this.cost, other.cost);
        }
    }
}
