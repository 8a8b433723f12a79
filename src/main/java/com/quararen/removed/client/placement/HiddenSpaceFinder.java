/*
 * Finds a nearby walkable spot where a body would be hidden from the player, searching ground
 * cells in order of accumulated travel cost, in the manner of Dijkstra's algorithm.
 * findHiddenRoute snaps the start to the ground and expands up to eight neighbours per cell, using
 * GroundPathfinder's step and cost rules. Each popped node is tested with isHiddenNow, and the
 * first hidden one is returned with its parent chain as waypoints. isHiddenNow checks the screen
 * frustum first and falls back to a line-of-sight test. The work is bounded by expansion and test
 * counts, a square footprint and maxDistance.
 */
package com.quararen.removed.client.placement;

import com.quararen.removed.client.manifestation.CameraFrustum;
import com.quararen.removed.client.manifestation.ObservationDetector;
import com.quararen.removed.world.GroundPathfinder;
import com.quararen.removed.world.GroundSnap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Searches nearby walkable ground, cheapest route first, for a body position that is either
 * off-screen for the current camera or out of its line of sight.
 */
public final class HiddenSpaceFinder {
    /**
     * The waypoints leave out the start cell and end at hide.
     */
    public record HiddenRoute(Vec3 hide, List<Vec3> waypoints) {}

    /**
     * Cap on pops per search, stale pops included, so a large maxDistance cannot make the search
     * unbounded.
     */
    private static final int MAX_EXPANSIONS = 700;
    /** Positions closer than one step from the start are not tested as hiding spots. */
    private static final double MIN_HIDE_COST = 1.0;
    /**
     * Cap on isHiddenNow calls per search. Once it is reached, the search keeps expanding but can
     * no longer return a result, and it runs until another limit stops it.
     */
    private static final int MAX_HIDDEN_TESTS = 120;
    /**
     * Four axis steps followed by four diagonals, paired index by index with NEIGHBOUR_Z.
     */
    private static final int[] NEIGHBOUR_X = {1, -1, 0, 0, 1, 1, -1, -1};
    private static final int[] NEIGHBOUR_Z = {0, 0, 1, -1, 1, -1, 1, -1};

    private HiddenSpaceFinder() {}

    /** True when the body is outside the camera raster or has no line of sight to the eye. */
    public static boolean isHiddenNow(Minecraft minecraft, Level level, LocalPlayer player,
            Vec3 body, double visibilityMarginNdc) {
        Camera camera = minecraft.gameRenderer.mainCamera();
        // With no initialized camera a spot never counts as hidden.
        if (!camera.isInitialized()) {
            return false;
        }
        // When viewLags is true, the frustum is built from the player's eye and rotation with the
        // camera's field of view; otherwise it is built from the camera itself.
        boolean playerView = CameraFrustum.viewLags(camera, player);
        boolean visuallyHidden;
        if (playerView) {
            visuallyHidden = !CameraFrustum.isBodyOnScreen(
                    player.getEyePosition(), player.getYRot(), player.getXRot(),
                    CameraFrustum.verticalFovDegrees(camera), CameraFrustum.aspectRatio(),
                    body.x, body.y, body.z, visibilityMarginNdc);
        } else {
            visuallyHidden = !CameraFrustum.isBodyOnScreen(camera, body.x, body.y, body.z,
                    visibilityMarginNdc);
        }
        if (visuallyHidden) {
            return true;
        }
        // The line-of-sight test uses the same viewpoint as the frustum test above.
        Vec3 eye = playerView ? player.getEyePosition() : camera.position();
        return !ObservationDetector.hasAnyLineOfSight(level, eye, body.x, body.y, body.z, player);
    }

    public static @Nullable Vec3 findNearestHiddenSpace(Level level, LocalPlayer player, Vec3 current,
            double maxDistance, double visibilityMarginNdc) {
        HiddenRoute route = findHiddenRoute(level, player, current, maxDistance, visibilityMarginNdc);
        return route != null ? route.hide() : null;
    }

    /**
     * Travel-cost best-first search over walkable steps; returns the first hidden position found
     * together with the route to it.
     */
    public static @Nullable HiddenRoute findHiddenRoute(Level level, LocalPlayer player, Vec3 current,
            double maxDistance, double visibilityMarginNdc) {
        Minecraft minecraft = Minecraft.getInstance();
        // Without a camera, isHiddenNow would always be false, so the search is skipped.
        if (!minecraft.gameRenderer.mainCamera().isInitialized()) {
            return null;
        }

        int originX = Mth.floor(current.x);
        int originZ = Mth.floor(current.z);
        double standY = GroundSnap.snap(level, originX + 0.5, current.y + 0.5, originZ + 0.5,
                1.0, 3.0);
        // If snapping finds no ground, the search starts at the raw y.
        if (!GroundSnap.found(standY)) {
            standY = current.y;
        }

        PriorityQueue<Node> open = new PriorityQueue<>();
        Map<Long, Double> best = new HashMap<>();
        Node start = new Node(originX, originZ, standY, 0.0, null);
        open.add(start);
        best.put(start.key(), 0.0);
        // Example: maxDistance 6 allows ceil(6) + 2 = 8 blocks each way from the origin column;
        // the footprint is never below 4.
        int footprint = Math.max(4, (int) Math.ceil(maxDistance) + 2);
        int expansions = 0;
        int tests = 0;

        while (expansions++ < MAX_EXPANSIONS && !open.isEmpty()) {
            Node node = open.poll();
            // Nodes pop in cost order, so once one exceeds maxDistance, every later one would too.
            if (node.cost > maxDistance) {
                break;
            }
            Double recorded = best.get(node.key());
            // A stale entry: a cheaper route to this cell was recorded after the node was queued.
            if (recorded != null && node.cost > recorded + 1.0E-6) {
                continue;
            }

            // tests grows only when the cost check passes, so the start cell never uses up a test.
            if (node.cost >= MIN_HIDE_COST && tests++ < MAX_HIDDEN_TESTS) {
                Vec3 body = node.position();
                if (isHiddenNow(minecraft, level, player, body, visibilityMarginNdc)) {
                    return new HiddenRoute(body, reconstruct(node));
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
                // Diagonal steps are dropped unless canCutDiagonal allows them from this cell.
                if (diagonal && !GroundPathfinder.canCutDiagonal(level, node.blockX, node.blockZ, node.y, dx, dz)) {
                    continue;
                }
                double stepY = GroundPathfinder.stepY(level, nx + 0.5, node.y, nz + 0.5);
                // A NaN from stepY means the step cannot be walked.
                if (Double.isNaN(stepY)) {
                    continue;
                }
                double cost = node.cost + GroundPathfinder.stepCost(diagonal, stepY - node.y);
                if (cost > maxDistance) {
                    continue;
                }
                // Cells are keyed by x, floored y and z, so different heights in the same column
                // are separate nodes.
                long key = BlockPos.asLong(nx, Mth.floor(stepY), nz);
                Double previous = best.get(key);
                if (previous != null && previous <= cost + 1.0E-6) {
                    continue;
                }
                best.put(key, cost);
                open.add(new Node(nx, nz, stepY, cost, node));
            }
        }
        return null;
    }

    /**
     * Walks the parent links back from the hidden node, stopping before the start node, then
     * reverses them so the list runs from the first step to the hide spot. The returned list is
     * unmodifiable.
     */
    private static List<Vec3> reconstruct(Node hide) {
        List<Vec3> waypoints = new ArrayList<>();
        for (Node node = hide; node != null && node.parent != null; node = node.parent) {
            waypoints.add(node.position());
        }
        Collections.reverse(waypoints);
        return List.copyOf(waypoints);
    }

    private static final class Node implements Comparable<Node> {
        final int blockX;
        final int blockZ;
        final double y;
        final double cost;
        final @Nullable Node parent;

        Node(int blockX, int blockZ, double y, double cost, @Nullable Node parent) {
            this.blockX = blockX;
            this.blockZ = blockZ;
            this.y = y;
            this.cost = cost;
            this.parent = parent;
        }

        Vec3 position() {
            return new Vec3(blockX + 0.5, y, blockZ + 0.5);
        }

        long key() {
            return BlockPos.asLong(blockX, Mth.floor(y), blockZ);
        }

        @Override
        public int compareTo(Node other) {
            // Orders by cost alone, so the queue breaks ties in no defined order.
            return Double.compare(cost, other.cost);
        }
    }
}
