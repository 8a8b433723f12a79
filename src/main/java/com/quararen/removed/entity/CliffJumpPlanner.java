/*
 * Decides whether a jump or drop from a launch point toward a landing point would leave the body
 * hidden from a viewer, by stepping a simple gravity simulation tick by tick. canConceal builds a
 * swept-box collision test and a viewer concealment test, then hands both to trace, which succeeds
 * once the body has stayed hidden long enough.
 */
package com.quararen.removed.entity;

import com.quararen.removed.world.GroundSnap;

import java.util.function.BiPredicate;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Simulates a jump or drop to check that the body ends up concealed from the viewer. */
final class CliffJumpPlanner {
	private CliffJumpPlanner() {
	}

	static boolean canConceal(
			Level level,
			ServerPlayer viewer,
			Vec3 launch,
			Vec3 landing,
			boolean air) {
		Vec3 direction = landing.subtract(launch).normalize();
		// A drop in the air starts at the landing point itself, while a ground jump starts 0.2
		// blocks past launch, toward the landing.
		Vec3 origin = air ? landing : launch.add(direction.scale(0.2D));
		BiPredicate<Vec3, Vec3> clear = (start, end) -> {
			AABB path = GroundSnap.bodyBox(start.x, start.y, start.z)
				.expandTowards(end.subtract(start));
			for (BlockPos p : BlockPos.betweenClosed(
				BlockPos.containing(path.minX, path.minY, path.minZ),
				BlockPos.containing(path.maxX, path.maxY, path.maxZ))) {
				// An unloaded block or any fluid in the swept box fails the step before block
				// collision is checked.
				if (!level.isLoaded(p) || !level.getFluidState(p).isEmpty()) {
					return false;
				}
			}
			return level.noCollision(path);
		};
		Predicate<Vec3> concealed = footPos -> !BodyVisibility.hasAnyLineOfSight(
			level, viewer.getEyePosition(), footPos.x, footPos.y, footPos.z, viewer);
		if (air) {
			return trace(origin, direction, 0.0D, true, clear, concealed);
		}
		// A ground jump must conceal at both a slow (0.1) and a faster (0.32) starting horizontal
		// speed.
		return trace(origin, direction, 0.1D, false, clear, concealed)
			&& trace(origin, direction, 0.32D, false, clear, concealed);
	}

	static boolean trace(
			Vec3 launch,
			Vec3 forward,
			double horizontal,
			boolean air,
			BiPredicate<Vec3, Vec3> clear,
			Predicate<Vec3> concealed) {
		Vec3 pos = launch;
		double vy = air ? 0.0D : 0.41999998688697815D;
		int concealedTicks = 0;
		// The loop is capped at 48 ticks, and running out counts as failure.
		for (int t = 0; t < 48; t++) {
			Vec3 next = pos.add(forward.scale(horizontal)).add(0.0D, vy, 0.0D);
			if (!clear.test(pos, next)) {
				return false;
			}
			// A tick counts only if the body is at least 4 blocks below launch and hidden, and any
			// other tick resets the run.
			if (launch.y - next.y >= 4.0D && concealed.test(next)) concealedTicks++;
			else concealedTicks = 0;
			if (concealedTicks >= 3) return true;
			pos = next;
			// Gravity subtracts 0.08, then drag keeps 98%, and horizontal speed decays likewise:
			// 0.1 becomes 0.1 × 0.91 + 0.02 = 0.111.
			vy = (vy - 0.08D) * 0.98D;
			if (!air) horizontal = horizontal * 0.91D + 0.02D;
		}
		return false;
	}
}
