/*
 * Walks a position along a copied list of waypoints using a horizontal distance budget per call.
 * advance proposes a point toward the current waypoint at that waypoint's height, and the resolver
 * may accept it, adjust it, or refuse it with null. A waypoint counts as reached only when the
 * horizontal gap is covered and the height is within 0.05. The position and index change only
 * inside advance, and arrived holds once the index passes the last waypoint.
 */
package com.quararen.removed.world;

import java.util.List;
import java.util.function.BiFunction;

import net.minecraft.world.phys.Vec3;

public final class TreeCrossingRoute {
    private final List<Vec3> points;
    private Vec3 position;
    private int index;

    public TreeCrossingRoute(Vec3 start, List<Vec3> points) {
        if (points.isEmpty()) {
            throw new IllegalArgumentException("Crossing needs a destination");
        }
        this.points = List.copyOf(points);
        position = start;
    }

    public Vec3 position() {
        return position;
    }

    public List<Vec3> waypoints() {
        return points;
    }

    public boolean arrived() {
        return index == points.size();
    }

    public boolean advance(
            double budget,
            BiFunction<Vec3, Vec3, Vec3> resolver) {
        boolean moved = false;
        while (budget > 1.0E-6D && !arrived()) {
            Vec3 target = points.get(index);
            double remaining = Math.hypot(target.x - position.x, target.z - position.z);
            if (remaining < 1.0E-6D) {
                // Directly over the target but off in height by more than 0.05, the route stalls
                // here and the index does not advance.
                if (Math.abs(target.y - position.y) > 0.05D) {
                    return moved;
                }
                index++;
                continue;
            }

            // Example: budget 0.06 and 0.04 remaining give a step of 0.04; the leftover 0.02
            // carries on toward the next waypoint in the same call.
            double step = Math.min(budget, remaining);
            Vec3 proposed = new Vec3(
                    position.x + (target.x - position.x) * step / remaining,
                    target.y,
                    position.z + (target.z - position.z) * step / remaining);
            Vec3 accepted = resolver.apply(position, proposed);
            if (accepted == null) {
                return moved;
            }

            position = accepted;
            budget -= step;
            moved = true;
            if (step >= remaining - 1.0E-6D
                    && Math.abs(position.y - target.y) <= 0.05D) {
                index++;
            }
        }

        return moved || arrived();
    }
}
