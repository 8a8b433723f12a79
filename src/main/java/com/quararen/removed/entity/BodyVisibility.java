/*
 * Gives the entity package two line-of-sight checks from a viewer's eye to a body's feet. Each one
 * passes its arguments unchanged to the matching LosBreakFinder method and returns that method's
 * result.
 */
package com.quararen.removed.entity;

import com.quararen.removed.vanish.LosBreakFinder;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Line-of-sight helpers delegating to {@link LosBreakFinder}. */
final class BodyVisibility {
	/**
	 * Private so the class serves only as a holder of static helpers.
	 */
	private BodyVisibility() {
	}

	static boolean hasAnyLineOfSight(
			Level level,
			Vec3 eye,
			double footX,
			double footY,
			double footZ,
			ServerPlayer viewer) {
		return LosBreakFinder.hasAnyLineOfSight(level, eye, footX, footY, footZ, viewer);
	}

	static boolean hasCoreLineOfSight(
			Level level,
			Vec3 eye,
			double footX,
			double footY,
			double footZ,
			ServerPlayer viewer) {
		return LosBreakFinder.hasCoreLineOfSight(level, eye, footX, footY, footZ, viewer);
	}
}
