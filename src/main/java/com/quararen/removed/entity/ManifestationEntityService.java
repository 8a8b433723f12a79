package com.quararen.removed.entity;

import com.quararen.removed.QuaraRenRemoved;
import com.quararen.removed.multiplayer.ManifestationSlot;
import com.quararen.removed.multiplayer.SightingTypes;
import com.quararen.removed.network.payload.ManifestationEntityPayload;
import com.quararen.removed.world.GroundSnap;
import com.quararen.removed.world.TreeCrossingMotion;
import com.quararen.removed.world.WaterSurface;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Spawns and despawns pathing manifestation entities.
 *
 * <p>One entity per active slot. Entities are spawned via {@code addFreshEntity}
 * with {@link EntitySpawnReason#COMMAND}.
 */
public final class ManifestationEntityService {
	/**
	 * Maps each sighting id to its entity. An entry leaves the map only through despawnForSlot.
	 */
	private static final Map<Integer, HerobrinePathingEntity> BY_SIGHTING = new HashMap<>();

	private ManifestationEntityService() {
	}

	/**
	 * Spawn (or replace) the pathing entity for {@code slot}.
	 *
	 * @param level    server level
	 * @param slot     authoritative slot
	 * @param position logical spawn point
	 * @param yaw      initial facing
	 */
	public static void spawnForSlot(ServerLevel level, ManifestationSlot slot, Vec3 position, float yaw) {
		Objects.requireNonNull(level, "level");
		Objects.requireNonNull(slot, "slot");
		// Despawning first keeps at most one tracked entity per sighting. The put below replaces
		// the old entry.
		despawnForSlot(slot.sightingId());
		boolean treeCrossing = SightingTypes.TREE_CROSSING.id().equals(slot.typeId());
		// Tree crossings skip the water test. Water and tree-crossing spawns keep the requested Y.
		boolean water = !treeCrossing && WaterSurface.isStandingOnDeepWater(level, position.x, position.y, position.z, 3);
		double spawnY = position.y;
		boolean deliberateElevation = false;
		if (!water && !treeCrossing) {
			double groundFeetY = GroundSnap.snap(level, position.x, position.y, position.z, 4.0D, 64.0D);
			// When the spawn is 18 or more blocks above found ground, the requested height is
			// kept. For example, y=100 over ground at 80 keeps 100, but ground at 90 spawns at 90.
			// With no ground found, the requested Y is kept.
			if (GroundSnap.found(groundFeetY) && position.y - groundFeetY >= 18.0D) {
				// Far above the ground: keep the requested elevation.
				deliberateElevation = true;
				spawnY = position.y;
			} else {
				spawnY = GroundSnap.found(groundFeetY) ? groundFeetY : position.y;
			}
		}
		HerobrinePathingEntity mob = HerobrineEntities.HEROBRINE_PATHING.create(level, EntitySpawnReason.COMMAND);
		mob.setSightingId(slot.sightingId());
		mob.setTreeCrossing(treeCrossing);
		mob.setPos(position.x, spawnY, position.z);
		mob.configureForManifestation(yaw, water || deliberateElevation);
		level.addFreshEntity(mob);
		BY_SIGHTING.put(slot.sightingId(), mob);
		QuaraRenRemoved.LOGGER.debug(
			"Spawned pathing entity {} for slot#{} at {}, {}, {}",
			mob.getId(), slot.sightingId(), position.x, spawnY, position.z);

		// Viewers get the entity id only after the entity is added. Offline viewers are skipped.
		notifyViewers(level.getServer(), slot, mob.getId());
	}

	/**
	 * Support test for tree traversal over a 3x3 footprint around {@code position}.
	 */
	public static boolean treeFootprintSupported(Level level, Vec3 position) {
		// Nine samples at ±0.29 offsets are checked. The first supporting collision box ends the
		// search.
		for (double ax : new double[] {-0.29D, 0.0D, 0.29D}) {
			for (double az : new double[] {-0.29D, 0.0D, 0.29D}) {
				double x = position.x + ax;
				double z = position.z + az;
				// Every sample is classified at the requested feet height.
				if (!TreeCrossingMotion.ground(level, x, position.y, z)) continue;
				BlockPos support = GroundSnap.supportPos(x, position.y, z);
				for (AABB local : level.getBlockState(support).getCollisionShape(level, support).toAabbs()) {
					AABB world = local.move(support.getX(), support.getY(), support.getZ());
					if (supportsTreeFootprint(position, world)) return true;
				}
			}
		}
		return false;
	}

	/** A support must be level with the requested feet and contain at least one footprint sample. */
	static boolean supportsTreeFootprint(Vec3 position, AABB support) {
		// The top face must be within 0.001 of the feet height.
		if (Math.abs(support.maxY - position.y) > 0.001D) return false;
		for (double ax : new double[] {-0.29D, 0.0D, 0.29D}) {
			for (double az : new double[] {-0.29D, 0.0D, 0.29D}) {
				double x = position.x + ax;
				double z = position.z + az;
				// Bounds are inclusive, so a sample exactly on an edge counts.
				if (x >= support.minX && x <= support.maxX && z >= support.minZ && z <= support.maxZ) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Start withdrawal for the entity of {@code sightingId}; a missing or dead
	 * entity is ignored.
	 */
	public static void beginWithdrawal(ServerPlayer viewer, int sightingId) {
		HerobrinePathingEntity mob = BY_SIGHTING.get(sightingId);
		if (mob == null || !mob.isAlive()) {
			QuaraRenRemoved.LOGGER.debug(
				"Withdrawal request for slot#{} ignored — no pathing entity", sightingId);
			return;
		}
		mob.beginWithdrawal(viewer);
		QuaraRenRemoved.LOGGER.debug("Withdrawal pathfinding started for slot#{}", sightingId);
	}

	/**
	 * Immediately discard the entity for {@code sightingId} if present.
	 * Idempotent: a missing entity is a no-op.
	 */
	public static void despawnForSlot(int sightingId) {
		// The entry is removed even when the entity is already dead.
		HerobrinePathingEntity mob = BY_SIGHTING.remove(sightingId);
		if (mob != null && mob.isAlive()) {
			mob.discard();
			QuaraRenRemoved.LOGGER.debug("Despawned pathing entity for slot#{}", sightingId);
		}
	}

	/** Discard every active entity. */
	public static void despawnAll() {
		// The keys are copied first because despawnForSlot removes entries. Removing while
		// iterating the live key set would throw ConcurrentModificationException.
		for (Integer id : BY_SIGHTING.keySet().toArray(new Integer[0])) {
			despawnForSlot(id);
		}
	}

	public static Optional<HerobrinePathingEntity> find(int sightingId) {
		return Optional.ofNullable(BY_SIGHTING.get(sightingId));
	}

	/** Lookup of a tracked entity by its entity id; null when none matches. */
	public static @Nullable HerobrinePathingEntity findByEntityId(int entityId) {
		// This is a linear scan of tracked entities only. Untracked entities are never returned.
		for (HerobrinePathingEntity mob : BY_SIGHTING.values()) {
			if (mob.getId() == entityId) {
				return mob;
			}
		}
		return null;
	}

	private static void notifyViewers(MinecraftServer server, ManifestationSlot slot, int entityId) {
		ManifestationEntityPayload payload = new ManifestationEntityPayload(slot.sightingId(), entityId);
		for (UUID viewerId : slot.viewers()) {
			ServerPlayer viewer = server.getPlayerList().getPlayer(viewerId);
			if (viewer != null) {
				ServerPlayNetworking.send(viewer, payload);
			}
		}
	}
}
