/*
 * Represents a polyline route with cumulative distances. at maps a distance along the route to a
 * point by interpolating within the segment that contains it. direction gives the horizontal
 * heading across a 4-block window centred on that distance.
 */
package com.quararen.removed.filming;

import java.util.List;

import net.minecraft.world.phys.Vec3;

public final class FilmRoute {
	private final List<Vec3> points;
	private final double[] distances;

	public FilmRoute(List<Vec3> points) {
		// Fewer than two points would leave length with nothing to measure between.
		if (points.size() < 2) {
			throw new IllegalArgumentException("route requires at least two points");
		}
		this.points = List.copyOf(points);
		// distances[0] stays 0, and each later entry adds the length of its segment.
		distances = new double[points.size()];
		for (int i = 1; i < points.size(); i++) {
			distances[i] = distances[i - 1] + points.get(i).distanceTo(points.get(i - 1));
		}
	}

	public List<Vec3> points() {
		return points;
	}

	public double length() {
		return distances[distances.length - 1];
	}

	public double distanceAt(int index) {
		return distances[index];
	}

	public Vec3 at(double distance) {
		distance = Math.clamp(distance, 0.0, length());
		for (int i = 1; i < points.size(); i++) {
			if (distances[i] >= distance) {
				double span = distances[i] - distances[i - 1];
				// For distances [0, 10, 25], a distance of 15 falls in the second segment at
				// fraction 5/15. A zero-length segment returns its end point instead of dividing
				// by zero.
				return points.get(i - 1).lerp(points.get(i), span < 1.0e-6 ? 1.0 : (distance - distances[i - 1]) / span);
			}
		}
		return points.getLast();
	}

	public Vec3 direction(double distance) {
		// Near either end the window shrinks, so at distance 0 it spans only from 0 to 2.
		Vec3 delta = at(Math.min(length(), distance + 2.0)).subtract(at(Math.max(0.0, distance - 2.0)));
		return new Vec3(delta.x, 0.0, delta.z).normalize();
	}
}
