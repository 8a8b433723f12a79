package com.quararen.removed.filming;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;

/** Discards every non-player entity inside the bounds and reports how many were removed. */
public final class FilmEntityCleanup {
	private FilmEntityCleanup() {
	}

	/**
	 * The entities are collected before any are discarded, and players are always left alone. The
	 * count returned equals the number discarded.
	 */
	public static int clear(ServerLevel level, AABB bounds) {
		List<Entity> entities = level.getEntities((Entity) null, bounds, candidate -> !(candidate instanceof Player));
		for (Entity entity : entities) {
			entity.discard();
		}
		return entities.size();
	}
}
