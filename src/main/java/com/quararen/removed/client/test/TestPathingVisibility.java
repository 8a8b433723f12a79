/*
 * Keeps client-side test manifestations posed on top of pathing entities. A static map links each
 * pathing entity id to the manifestation id it was given. follow() reuses or creates that
 * manifestation, then poses it at the live entity, or at the supplied coordinates if the entity is
 * not usable. tick() re-poses every tracked manifestation and drops entries whose manifestation is
 * gone. reset() removes them all from the manager. Each manifestation's FollowBehaviour also
 * re-poses it on its own tick and never leaves its state.
 */
package com.quararen.removed.client.test;

import com.quararen.removed.client.manifestation.ClientManifestationManager;
import com.quararen.removed.client.manifestation.HerobrineManifestation;
import com.quararen.removed.client.manifestation.ManifestationState;
import com.quararen.removed.client.manifestation.behaviour.BehaviourContext;
import com.quararen.removed.client.manifestation.behaviour.PoseSupport;
import com.quararen.removed.client.manifestation.behaviour.SightingBehaviour;
import com.quararen.removed.entity.HerobrinePathingEntity;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

final class TestPathingVisibility {
	/**
	 * Keys are pathing entity ids and values are manifestation ids from
	 * ClientManifestationManager; only this class reads or writes it.
	 */
	private static final Map<Integer, Integer> manifestationByEntity = new HashMap<>();

	private TestPathingVisibility() {
	}

	static void follow(int pathingEntityId, double x, double y, double z, float yaw) {
		// Ids of zero or below are ignored, so no manifestation is created for them.
		if (pathingEntityId <= 0) return;
		HerobrineManifestation m = ensureFollow(pathingEntityId, x, y, z, yaw);
		if (m == null) return;

		Level level = Minecraft.getInstance().level;
		Entity linked = level != null ? level.getEntity(pathingEntityId) : null;
		if (linked instanceof HerobrinePathingEntity live && live.isAlive() && !live.isRemoved()) {
			applyPose(m, live.getX(), live.getY(), live.getZ(), live.getYRot());
			return;
		}
		// The supplied pose is used when the entity isn't loaded, isn't alive or has been removed.
		applyPose(m, x, y, z, yaw);
	}

	static void reset() {
		ClientManifestationManager mgr = ClientManifestationManager.get();
		for (int id : manifestationByEntity.values()) {
			mgr.remove(id);
		}
		manifestationByEntity.clear();
	}

	/**
	 * Keeps each follow manifestation posed at its linked pathing entity, dropping
	 * entries whose manifestation no longer exists.
	 */
	static void tick(Minecraft mc) {
		if (manifestationByEntity.isEmpty()) return;
		Level level = mc.level;
		if (level == null) return;

		Iterator<Map.Entry<Integer, Integer>> it = manifestationByEntity.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<Integer, Integer> entry = it.next();
			HerobrineManifestation m = ClientManifestationManager.get().get(entry.getValue());
			if (m == null) {
				it.remove();
				continue;
			}

			Entity linked = level.getEntity(entry.getKey());
			// Entries for missing or dead entities are kept, so the manifestation holds its last
			// pose until the entity is live again.
			if (!(linked instanceof HerobrinePathingEntity live) || !linked.isAlive() || linked.isRemoved()) {
				continue;
			}
			applyPose(m, live.getX(), live.getY(), live.getZ(), live.getYRot());
		}
	}

	private static HerobrineManifestation ensureFollow(int pathingEntityId, double x, double y, double z,
			float yaw) {
		Integer existingId = manifestationByEntity.get(pathingEntityId);
		// A mapping whose manifestation no longer exists falls through and is overwritten by a new
		// manifestation below.
		if (existingId != null) {
			HerobrineManifestation existing = ClientManifestationManager.get().get(existingId);
			if (existing != null) return existing;
		}

		HerobrineManifestation m = ClientManifestationManager.get().create(x, y, z, yaw);
		m.setLinkedEntityId(pathingEntityId);
		m.setRecipeId("test_follow");
		m.setBehaviour(new FollowBehaviour());
		m.setState(ManifestationState.WITHDRAWING);
		manifestationByEntity.put(pathingEntityId, m.id());
		return m;
	}

	private static void applyPose(HerobrineManifestation m, double x, double y, double z, float yaw) {
		// The old position is read before setPosition so the horizontal step drives the walk
		// animation; moving from x=0, z=0 to x=3, z=4 passes 5.
		double oldX = m.x();
		double oldZ = m.z();
		m.setPosition(x, y, z);
		m.setBodyYaw(yaw);
		m.setHeadYaw(yaw);
		PoseSupport.updateWalkAnimationFromDelta(m, Math.hypot(x - oldX, z - oldZ));
	}

	private static final class FollowBehaviour implements SightingBehaviour {
		@Override
		public ManifestationState state() {
			return ManifestationState.WITHDRAWING;
		}

		@Override
		public TickResult tick(BehaviourContext ctx) {
			HerobrineManifestation m = ctx.manifestation();
			Entity linked = ctx.level().getEntity(m.linkedEntityId());
			if (linked instanceof HerobrinePathingEntity live && live.isAlive() && !live.isRemoved()) {
				applyPose(m, live.getX(), live.getY(), live.getZ(), live.getYRot());
				return TickResult.stay(this);
			}
			// Without a live linked entity the pose is left unchanged, but the behaviour still
			// stays active.
			return TickResult.stay(this);
		}
	}
}
