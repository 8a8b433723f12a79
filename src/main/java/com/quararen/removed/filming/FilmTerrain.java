/*
 * Computes integer ground heights for a film-set grid from a natural height array. trail smooths
 * the ground along the path rows. actorFloors derives one floor per beat, held near that trail.
 * surface blends natural ground plus relief, the trail, the actor floors and the ray ceilings into
 * one height per column. Callers filling many columns can compute actorFloors once and use the
 * five-argument surface.
 */
package com.quararen.removed.filming;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

public final class FilmTerrain {
    private FilmTerrain() {
    }

    /**
     * Smoothstep of the distance to the nearest border, taking x in 0..95 and z in 0..depth-1: it
     * is 0 at a border and 1 from 14 blocks in. For example, an edge distance of 7 gives fraction
     * 0.5 and a weight of 0.25 * 2 = 0.5.
     */
    public static double edgeWeight(int x, int z, int depth) {
        double edge = Math.min(Math.min(x, 95 - x), Math.min(z, depth - 1 - z));
        double fraction = Math.clamp(edge / 14D, 0D, 1D);
        return fraction * fraction * (3D - 2D * fraction);
    }

    /**
     * Heights start at the natural ground under the path start and chase a nine-row average taken
     * along the path. The target is clamped to within 4 of the start height and the height moves
     * at most 0.25 per row, so a 4-block rise takes 16 rows. The grid must cover rows START_Z - 4
     * to START_Z + distance + 4, and distance must be at least 18.
     */
    public static int[] trail(int[][] natural, int distance) {
        int[] result = new int[distance + 1];
        double height = natural[FilmSetLayout.CENTRE_X][FilmSetLayout.START_Z];
        double first = height;
        for (int i = 0; i <= distance; i++) {
            int z = FilmSetLayout.START_Z + i;
            double desired = 0D;
            for (int dz = -4; dz <= 4; dz++) {
                desired += natural[(int) Math.round(FilmSetLayout.pathX(distance, z + dz))][z + dz] / 9D;
            }
            desired = Math.clamp(desired, first - 4D, first + 4D);
            height += Math.clamp(desired - height, -0.25D, 0.25D);
            result[i] = (int) Math.round(height);
        }
        // The last 19 entries are flattened to the height at index distance - 18.
        for (int i = distance - 18; i <= distance; i++) {
            result[i] = result[distance - 18];
        }
        return result;
    }

    /** Ground elevation under the performer for every beat. */
    public static int[] actorFloors(int[][] natural, int[] trail) {
        int distance = trail.length - 1;
        int[] heights = new int[FilmSetLayout.BEATS];
        for (int beat = 0; beat < heights.length; beat++) {
            Vec3 actor = FilmSetLayout.actor(BlockPos.ZERO, distance, beat);
            // Samples the natural ground halfway along the beat's walk and keeps it within 2
            // blocks of the trail height at the beat's cue.
            int floor = natural[(int) actor.x][(int) actor.z + FilmSetLayout.walkLength(beat) / 2];
            int viewer = trail[FilmSetLayout.cue(distance, beat)];
            heights[beat] = Math.clamp(floor, viewer - 2, viewer + 2);
        }
        return heights;
    }

    public static int surface(int[][] natural, int[] trail, int x, int z) {
        return surface(natural, trail, actorFloors(natural, trail), x, z);
    }

    public static int surface(int[][] natural, int[] trail, int[] actors, int x, int z) {
        int distance = trail.length - 1;
        int depth = natural[0].length;
        double edge = edgeWeight(x, z, depth);
        double relief = 2.7D * Math.sin(x * 0.12D + z * 0.055D) + 1.8D * Math.cos(z * 0.13D - x * 0.035D);
        double ground = natural[x][z] + relief * edge;
        double lateral = Math.abs(x - FilmSetLayout.pathX(distance, z));
        // The trail weight is 1 within 1.2 blocks of the path and falls to 0 at 6 blocks; at 3.6
        // blocks it is 0.5, and it is then scaled by the edge weight.
        double trailWeight = (1D - Math.clamp((lateral - 1.2D) / 4.8D, 0D, 1D)) * edge;
        int trailHeight = trail[Math.clamp(z - FilmSetLayout.START_Z, 0, distance)];
        ground += (trailHeight - ground) * trailWeight;

        Vec3 point = new Vec3(x + 0.5D, 1D, z + 0.5D);
        int pad = -1;
        for (int beat = 0; beat < FilmSetLayout.BEATS; beat++) {
            Vec3 actor = FilmSetLayout.actor(BlockPos.ZERO, distance, beat);
            double gap = FilmSetLayout.segmentDistance(point, actor, actor.add(0D, 0D, FilmSetLayout.walkLength(beat)));
            double weight = 1D - Math.clamp((gap - 1D) / 3D, 0D, 1D);
            ground += (actors[beat] - ground) * weight;
            if (gap <= 1D) {
                pad = beat;
            }
        }

        // Ground near each ray is lowered so it never rises above the line from trail to actor floor.
        for (FilmSetLayout.Ray ray : FilmSetLayout.rays(distance)) {
            double gap = FilmSetLayout.segmentDistance(point, ray.from(), ray.to());
            if (gap >= 4D) continue;
            double dx = ray.to().x - ray.from().x;
            double dz = ray.to().z - ray.from().z;
            double t = Math.clamp(((point.x - ray.from().x) * dx + (point.z - ray.from().z) * dz)
                    / (dx * dx + dz * dz), 0D, 1D);
            int from = trail[Math.clamp((int) (ray.from().z - 0.5D) - FilmSetLayout.START_Z, 0, distance)];
            double ceiling = from + (actors[ray.beat()] - from) * t;
            double weight = 1D - Math.clamp((gap - 1.2D) / 2.8D, 0D, 1D);
            ground = Math.min(ground, ground + (ceiling - ground) * weight);
        }

        // Actor pads and the trail centre are set to their exact heights.
        if (pad >= 0) {
            ground = actors[pad];
        }
        // This applies only where edgeWeight is exactly 1, meaning at least 14 blocks from every
        // border. It runs after the pad override, so the trail height wins where both apply.
        if (lateral <= 1.2D && edge == 1D) {
            ground = trailHeight;
        }
        return (int) Math.round(ground);
    }
}
