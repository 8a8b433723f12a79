/*
 * Checks that a path stays at least 22 blocks from the route in x and z; y is ignored. clearPath
 * tests the start point and then each consecutive leg. The distance between two segments is 0 when
 * they cross. Otherwise it is the smallest of the four distances from each endpoint to the other
 * segment, which is exact for non-crossing 2D segments.
 */
package com.quararen.removed.filming;

import java.util.List;

import net.minecraft.world.phys.Vec3;

public final class FilmSeparation {
	public static final double ROUTE_CLEARANCE = 22.0;

	private FilmSeparation() {
	}

	public static boolean clearPath(FilmRoute route, Vec3 start, List<Vec3> path) {
		// The start is tested as a zero-length segment, so its cross product is 0 and only the
		// endpoint distances apply.
		if (!clear(route, start, start)) {
			return false;
		}
		Vec3 previous = start;
		for (Vec3 next : path) {
			if (!clear(route, previous, next)) {
				return false;
			}
			previous = next;
		}
		return true;
	}

	public static boolean clear(FilmRoute route, Vec3 from, Vec3 to) {
		List<Vec3> points = route.points();
		for (int i = 1; i < points.size(); i++) {
			// Squared values are compared against 22² = 484, so no square root is needed.
			if (distanceSquared(from, to, points.get(i - 1), points.get(i)) < ROUTE_CLEARANCE * ROUTE_CLEARANCE) {
				return false;
			}
		}
		return true;
	}

	private static double distanceSquared(Vec3 a, Vec3 b, Vec3 c, Vec3 d) {
		double rx = b.x - a.x, rz = b.z - a.z;
		double sx = d.x - c.x, sz = d.z - c.z;
		double cross = rx * sz - rz * sx;
		// Parallel or collinear segments skip the crossing test. If collinear segments overlap, an
		// endpoint lies on the other segment, so the endpoint distances still give 0.
		if (Math.abs(cross) > 1.0e-12) {
			// t is the fraction along a→b and u the fraction along c→d at which the infinite lines
			// meet; both must lie in [0, 1] for the segments to cross.
			double t = ((c.x - a.x) * sz - (c.z - a.z) * sx) / cross;
			double u = ((c.x - a.x) * rz - (c.z - a.z) * rx) / cross;
			if (t >= 0.0 && t <= 1.0 && u >= 0.0 && u <= 1.0) {
				return 0.0;
			}
		}
		return Math.min(Math.min(pointSquared(a, c, d), pointSquared(b, c, d)),
			Math.min(pointSquared(c, a, b), pointSquared(d, a, b)));
	}

	private static double pointSquared(Vec3 p, Vec3 a, Vec3 b) {
		double dx = b.x - a.x, dz = b.z - a.z;
		double length = dx * dx + dz * dz;
		// For a degenerate segment t is 0, which measures the distance to a; otherwise the
		// projection is clamped to the segment.
		double t = length < 1.0e-12 ? 0.0 : Math.clamp(((p.x - a.x) * dx + (p.z - a.z) * dz) / length, 0.0, 1.0);
		double x = p.x - (a.x + t * dx), z = p.z - (a.z + t * dz);
		return x * x + z * z;
	}
}
