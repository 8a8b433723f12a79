/*
 * Computes, in set-local block coordinates, where the trail winds, where each of the four beats
 * places its actor and viewer cue, which columns stay open as sight lanes, and where trees go.
 * Rays, tree lists and trail extents are cached per distance in concurrent maps, so each is
 * computed once per distance and reused. Tree planting depends on rays and sightLane, which in
 * turn depend on pathX, cue and actor. These must therefore agree with what FilmSet builds from
 * them.
 */
package com.quararen.removed.filming;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Geometry, cues and planting for a beat-driven filming set. */
public final class FilmSetLayout {
	public static final int WIDTH = 96;
	public static final int HEIGHT = 14;
	public static final int START_Z = 24;
	public static final int CENTRE_X = 48;
	public static final int BEATS = 4;

	/** A one-cell tree. Coordinates are relative to the set origin. */
	public record Tree(int x, int z, int width, int depth, int height, boolean cover) {}

	/**
	 * Sight segment from a trail viewer to a point on one beat's actor walk, built with origin
	 * ZERO.
	 */
	public record Ray(Vec3 from, Vec3 to, int beat) {}

	private static final ConcurrentHashMap<Integer, List<Tree>> TREES = new ConcurrentHashMap<>();
	private static final ConcurrentHashMap<Integer, List<Ray>> RAYS = new ConcurrentHashMap<>();
	private static final ConcurrentHashMap<Integer, double[]> EXTENTS = new ConcurrentHashMap<>();

	public static int depth(int distance) { return distance + 80; }
	/**
	 * Trail step where a beat's cue falls; with distance 100, beat 0 cues at 12 and beat 1 at 32.
	 */
	public static int cue(int distance, int beat) { return (int) (distance * (0.12 + 0.2 * beat)); }
	public static int cue(int distance, boolean first) { return cue(distance, first ? 0 : 1); }
	public static int side(int beat) { return beat % 2 == 0 ? -1 : 1; }
	public static boolean reacts(int beat) { return beat % 2 == 1; }
	public static boolean watches(int beat) { return beat == 1 || beat == 3; }
	public static int walkLength(int beat) { return new int[] { 5, 8, 6, 7 }[beat]; }

	/** Winding x position of the trail at a local z. */
	public static double pathX(int distance, double z) {
		// The trail runs straight at x 48 before START_Z and stays fixed past distance - 18; a
		// distance below 18 gives inverted bounds, which makes Math.clamp throw.
		double local = Math.clamp(z - START_Z, 0, distance - 18);
		return CENTRE_X + 5 * Math.sin(local * 0.065) + 2 * Math.sin(local * 0.150);
	}

	public static Vec3 point(BlockPos origin, double x, double z) {
		return new Vec3(origin.getX() + x + 0.5, origin.getY() + 1, origin.getZ() + z + 0.5);
	}

	public static Vec3 start(BlockPos origin) { return point(origin, CENTRE_X, START_Z); }
	public static Vec3 viewer(int distance, double zOffset) {
		return point(BlockPos.ZERO, pathX(distance, START_Z + zOffset), START_Z + zOffset);
	}

	public static Vec3 actor(BlockPos origin, int distance, boolean first) { return actor(origin, distance, first ? 0 : 1); }
	public static Vec3 actor(BlockPos origin, int distance, int beat) {
		// Cached minimum and maximum trail x over steps 0..distance.
		double[] bounds = EXTENTS.computeIfAbsent(distance, d -> {
			double minimum = CENTRE_X, maximum = CENTRE_X;
			for (int i = 0; i <= d; i++) {
				double x = pathX(d, START_Z + i);
				minimum = Math.min(minimum, x);
				maximum = Math.max(maximum, x);
			}
			return new double[] { minimum, maximum };
		});
		// Even beats measure from the trail's largest x and add the offset, odd beats from the
		// smallest x and subtract it, keeping actors 25 to 28 blocks clear of its widest swing.
		double edge = bounds[side(beat) < 0 ? 1 : 0];
		double x = Math.floor(edge) - side(beat) * new int[] { 26, 27, 25, 28 }[beat];
		// E.g. distance 100, beat 0: 12 + 26 = 38, so z = 24 + 38 = 62; the walk runs from there
		// in +z for walkLength blocks.
		int offset = cue(distance, beat) + new int[] { 26, 33, 29, 35 }[beat];
		return point(origin, x, START_Z + offset);
	}

	/** Where the actor is first seen: near the end of the walk for watching beats, at its start otherwise. */
	public static Vec3 sightingStart(BlockPos origin, int distance, int beat) {
		return actor(origin, distance, beat).add(0, 0, watches(beat) ? walkLength(beat) - 2 : 0);
	}

	public static List<Ray> rays(int distance) { return RAYS.computeIfAbsent(distance, FilmSetLayout::makeRays); }

	private static List<Ray> makeRays(int distance) {
		var rays = new ArrayList<Ray>();
		for (int beat = 0; beat < BEATS; beat++) {
			// 4 advances times 4 walk points per beat gives 64 rays; for non-watching beats the
			// fourth point repeats the walk start.
			for (int advance : new int[] { 0, 3, 6, 10 }) {
				for (double z : new double[] { 0, walkLength(beat) * 0.5, walkLength(beat), watches(beat) ? walkLength(beat) - 2 : 0 }) {
					rays.add(new Ray(viewer(distance, cue(distance, beat) + advance),
							actor(BlockPos.ZERO, distance, beat).add(0, 0, z), beat));
				}
			}
		}
		return List.copyOf(rays);
	}

	public static double segmentDistance(Vec3 point, Vec3 from, Vec3 to) {
		// Horizontal distance only; t is clamped to the segment, and a near-zero-length segment
		// measures to its start.
		double lx = to.x - from.x, lz = to.z - from.z, d = lx * lx + lz * lz;
		double t = d < 1.0e-9 ? 0 : Math.clamp(((point.x - from.x) * lx + (point.z - from.z) * lz) / d, 0, 1);
		return Math.hypot(point.x - from.x - t * lx, point.z - from.z - t * lz);
	}

	public static boolean sightLane(int distance, int x, int z) {
		// A lane lies within 2.5 of the trail, within 1.6 of any ray, or within 2 of any actor
		// walk.
		if (Math.abs(x - pathX(distance, z)) <= 2.5) return true;
		var cell = new Vec3(x + 0.5, 1, z + 0.5);
		for (var ray : rays(distance)) {
			if (segmentDistance(cell, ray.from(), ray.to()) < 1.6) return true;
		}
		for (int beat = 0; beat < BEATS; beat++) {
			var walk = actor(BlockPos.ZERO, distance, beat);
			if (segmentDistance(cell, walk, walk.add(0, 0, walkLength(beat))) < 2) return true;
		}
		return false;
	}

	public static List<Tree> trees(int distance) { return TREES.computeIfAbsent(distance, FilmSetLayout::planting); }

	/**
	 * Two cover trees per beat come first, then random fill aiming at one tree per 65 cells;
	 * distance 100 gives 96 * 180 / 65 = 265, though 5000 attempts may stop short.
	 */
	private static List<Tree> planting(int distance) {
		var trees = new ArrayList<Tree>();
		for (int beat = 0; beat < BEATS; beat++) {
			trees.add(coverTree(distance, beat, true));
			trees.add(coverTree(distance, beat, false));
		}

		var random = new Random(81971L + distance);
		var rays = rays(distance);
		int target = WIDTH * depth(distance) / 65;
		for (int attempt = 0; attempt < 5000 && trees.size() < target; attempt++) {
			int x = 4 + random.nextInt(WIDTH - 8), z = 4 + random.nextInt(depth(distance) - 8);
			if (Math.abs(x - pathX(distance, z)) < 3.5) continue;
			// Density varies between 0.35 and 0.85 across the set.
			double density = 0.6 + 0.25 * Math.sin(x * 0.18 + z * 0.11);
			if (random.nextDouble() > density) continue;
			var cell = new Vec3(x + 0.5, 1, z + 0.5);
			// Rays get a wider 2.8 clearance here than sightLane's 1.6, and trees keep at least 3
			// apart, cover trees included.
			if (rays.stream().anyMatch(ray -> segmentDistance(cell, ray.from(), ray.to()) < 2.8)
					|| sightLane(distance, x, z)
					|| trees.stream().anyMatch(tree -> Math.hypot(tree.x() - x, tree.z() - z) < 3)) continue;
			trees.add(new Tree(x, z, 1, 1, 5 + random.nextInt(3), false));
		}
		return List.copyOf(trees);
	}

	/**
	 * Searches from 92% down to 28% of the way from eye to entrance, trying the 3x3 columns around
	 * each point; a miss throws, and inside computeIfAbsent that leaves nothing cached.
	 */
	private static Tree coverTree(int distance, int beat, boolean coversSightingStart) {
		var walk = actor(BlockPos.ZERO, distance, beat);
		var actor = watches(beat) ? sightingStart(BlockPos.ZERO, distance, beat) : walk.add(0, 0, walkLength(beat) * 0.5);
		// The first cover tree hides the sighting start from the cue viewer, the second hides the
		// walk's end from 8 blocks further on.
		var eye = viewer(distance, cue(distance, beat) + (coversSightingStart ? 0 : 8));
		var entrance = coversSightingStart ? sightingStart(BlockPos.ZERO, distance, beat) : walk.add(0, 0, walkLength(beat));
		for (double along : new double[] { .92, .88, .84, .8, .76, .72, .68, .64, .6, .56, .52, .48, .44, .4, .36, .32, .28 }) {
			var point = eye.lerp(entrance, along);
			for (int dx = -1; dx <= 1; dx++) {
				for (int dz = -1; dz <= 1; dz++) {
					int x = (int) Math.floor(point.x) + dx, z = (int) Math.floor(point.z) + dz;
					var blocker = new AABB(x, 0, z, x + 1, 9, z + 1);
					// Accepts a column whose inflated trunk box stays off the walk, blocks all
					// four lines to the entrance, leaves the face edges open for watching beats
					// and keeps the cue + 5 view to the actor open.
					if (!blocker.inflate(.35).clip(walk, walk.add(0, 0, walkLength(beat))).isPresent()
							&& covered(blocker, eye, entrance)
							&& (!watches(beat) || faceClear(blocker, viewer(distance, cue(distance, beat) + 3), sightingStart(BlockPos.ZERO, distance, beat)))
							&& !blocker.clip(viewer(distance, cue(distance, beat) + 5).add(0, 1.62, 0), actor.add(0, 1.62, 0)).isPresent()) {
						return new Tree(x, z, 1, 1, 6, true);
					}
				}
			}
		}
		throw new IllegalStateException("No single-trunk cover for beat " + beat + " distance " + distance + " entrance " + coversSightingStart);
	}

	private static boolean covered(AABB blocker, Vec3 from, Vec3 actor) {
		// True only when all four lines from eye height 1.62 hit the box: to 1.75 and 0.60 up the
		// actor, and to 1.40 at 0.28 on either side.
		var side = actor.subtract(from);
		side = new Vec3(-side.z, 0, side.x).normalize().scale(0.28);
		for (var target : List.of(actor.add(0, 1.75, 0), actor.add(0, 0.60, 0), actor.add(side).add(0, 1.40, 0), actor.subtract(side).add(0, 1.40, 0))) {
			if (blocker.clip(from.add(0, 1.62, 0), target).isEmpty()) return false;
		}
		return true;
	}

	private static boolean faceClear(AABB blocker, Vec3 from, Vec3 actor) {
		// True when both side lines at face height 1.62 miss the box.
		var side = actor.subtract(from);
		side = new Vec3(-side.z, 0, side.x).normalize().scale(0.28);
		return blocker.clip(from.add(0, 1.62, 0), actor.add(side).add(0, 1.62, 0)).isEmpty()
				&& blocker.clip(from.add(0, 1.62, 0), actor.subtract(side).add(0, 1.62, 0)).isEmpty();
	}

	private FilmSetLayout() {}
}
