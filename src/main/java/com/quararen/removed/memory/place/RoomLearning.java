/*
 * Schedules and drives room surveys for each player. Seeds enter a per-player queue through
 * enqueue, or as urgent seeds through changed. Each sample call either resumes the player's active
 * RoomSurvey.Job or pops queued seeds until one gives a start position, then runs the job for a
 * fixed node budget. On completion it adds basement or balcony context and hands the job to the
 * room atlas. All state lives in static maps keyed by player UUID and shared across calls; clear
 * and forget discard it, and read turns block states into survey nodes.
 */
package com.quararen.removed.memory.place;

import com.quararen.removed.memory.HerobrineWorldState;
import com.quararen.removed.structure.ProtectedBlockTracker;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;

/** Bridge from remembered places to the read-only room survey algorithm. */
public final class RoomLearning {
	private RoomLearning() {
	}

	private record Seed(ResourceKey<Level> dimension, BlockPos pos) {}
	private record Active(Seed seed, RoomSurvey.Job job) {}

	/**
	 * Insertion-ordered seed queue for each player, so seeds are tried in arrival order and a
	 * duplicate seed keeps its first place.
	 */
	private static final Map<UUID, LinkedHashSet<Seed>> PENDING = new HashMap<>();
	/**
	 * At most one running job per player, together with the queued seed it came from.
	 */
	private static final Map<UUID, Active> ACTIVE = new HashMap<>();
	/**
	 * Seeds that skip sample's check for a recently surveyed room.
	 */
	private static final Map<UUID, Set<Seed>> URGENT = new HashMap<>();
	/**
	 * The now value at which each seed was last tried, in insertion order, so sample can drop the
	 * oldest entries once there are more than 2048.
	 */
	private static final Map<UUID, LinkedHashMap<Seed, Long>> ATTEMPTS = new HashMap<>();

	/**
	 * Drops queues, jobs, urgent marks and attempt times for every player.
	 */
	public static void clear() {
		PENDING.clear();
		ACTIVE.clear();
		ATTEMPTS.clear();
		URGENT.clear();
	}

	public static void forget(UUID player) {
		PENDING.remove(player);
		ACTIVE.remove(player);
		ATTEMPTS.remove(player);
		URGENT.remove(player);
	}

	/** Queue a survey seed; each player's queue holds at most 64 seeds. */
	public static void enqueue(ServerPlayer player, ServerLevel level, BlockPos pos) {
		// At the cap a new seed is dropped rather than evicting an old one; adding a seed that is
		// already queued changes nothing.
		var pending = PENDING.computeIfAbsent(player.getUUID(), id -> new LinkedHashSet<>());
		if (pending.size() >= RoomDefaults.MAX_PENDING_SEEDS) return;
		pending.add(new Seed(level.dimension(), pos.immutable()));
	}

	/** Re-survey rooms around a block change ahead of routine scans. */
	public static void changed(ServerPlayer player, ServerLevel level, BlockPos pos) {
		// Any scan in progress near the change is abandoned and its seed
		// re-queued as urgent for the player who owned it.
		for (var entry : List.copyOf(ACTIVE.entrySet())) {
			// A job is abandoned if its seed is in the same dimension, no more than 14 blocks
			// above or below, and within 44 blocks in 3D distance; for example, 30 east and 10 up
			// gives 900 + 100 = 1000 ≤ 1936.
			var active = entry.getValue();
			if (!active.seed.dimension().equals(level.dimension())
				|| Math.abs(active.job.seed().getY() - pos.getY()) > 14
				|| active.job.seed().distSqr(pos) > 44.0 * 44.0) continue;
			ACTIVE.remove(entry.getKey());
			// If the owner is no longer online, the abandoned seed is not re-queued.
			var observer = level.getServer().getPlayerList().getPlayer(entry.getKey());
			if (observer != null) urgent(observer, level, active.seed.pos());
		}
		var atlas = HerobrineWorldState.get(level.getServer()).getOrCreate(player.getUUID()).places().rooms();
		// Known rooms that contain the changed block, or the block under it, are re-surveyed from
		// their id position.
		for (var room : atlas.nearby(level.dimension(), pos, 1)) {
			if (!atlas.contains(room, pos) && !atlas.contains(room, pos.below())) continue;
			urgent(player, level, room.id());
		}
		// The changing player's own job is dropped wherever it is.
		ACTIVE.remove(player.getUUID());
		urgent(player, level, pos);
		// The block and its four horizontal neighbours are queued, so rooms on both sides of a
		// changed wall get seeds.
		for (var d : Direction.Plane.HORIZONTAL) urgent(player, level, pos.relative(d));
	}

	private static void urgent(ServerPlayer player, ServerLevel level, BlockPos pos) {
		// enqueue may drop the seed at the queue cap; the map entry exists afterwards either way,
		// so the get below never returns null.
		enqueue(player, level, pos);
		var seed = new Seed(level.dimension(), pos.immutable());
		// Only seeds that actually made it into the queue are marked urgent.
		if (PENDING.get(player.getUUID()).contains(seed)) {
			URGENT.computeIfAbsent(player.getUUID(), ignored -> new HashSet<>()).add(seed);
		}
	}

	/** Advance one player's room survey by a strict per-tick block-read budget. */
	public static void sample(ServerPlayer player, PlaceMap map, long now) {
		var level = player.level();
		var atlas = map.rooms();
		var attempts = ATTEMPTS.computeIfAbsent(player.getUUID(), ignored -> new LinkedHashMap<>());
		while (attempts.size() > 2048) attempts.pollFirstEntry();
		var active = ACTIVE.get(player.getUUID());
		// A job from another dimension is dropped when the player changes dimension.
		if (active != null && !active.seed.dimension().equals(level.dimension())) {
			ACTIVE.remove(player.getUUID());
			active = null;
		}

		if (active == null) {
			var pending = PENDING.computeIfAbsent(player.getUUID(), ignored -> new LinkedHashSet<>());
			if (pending.isEmpty()) {
				// A room becomes due once REFRESH_INTERVAL has passed since the later of its
				// survey time and its last attempt; among due rooms, the one surveyed longest ago
				// is queued.
				var old = atlas.nearby(level.dimension(), player.blockPosition(), RoomDefaults.QUERY_RADIUS).stream()
					.filter(r -> now - Math.max(r.surveyed(), attempts.getOrDefault(new Seed(r.dimension(), r.id()), 0L)) >= RoomDefaults.REFRESH_INTERVAL)
					.min(Comparator.comparingLong(MappedRoom::surveyed));
				if (old.isPresent()) enqueue(player, level, old.get().id());
				else {
					// Otherwise queue the first nearby landmark that no known room
					// covers yet and that was not tried recently.
					for (var feature : map.nearby(level.dimension(), player.blockPosition(), 16, 24,
						Set.of("bed", "storage", "workshop", "door", "trapdoor", "farm"))) {
						// A seed never tried defaults to Long.MIN_VALUE / 2, which passes the
						// interval test, and halving keeps now minus it from overflowing for
						// ordinary times.
						var seed = new Seed(level.dimension(), feature.pos());
						if (atlas.at(level.dimension(), feature.pos()).isEmpty()
							&& now - attempts.getOrDefault(seed, Long.MIN_VALUE / 2) >= RoomDefaults.REFRESH_INTERVAL) {
							enqueue(player, level, feature.pos());
							break;
						}
					}
					// Fall back to surveying where the player stands.
					var seed = new Seed(level.dimension(), PlaceCell.origin(player.blockPosition()));
					// pending is still empty only if the landmark loop queued nothing.
					if (pending.isEmpty() && atlas.at(level.dimension(), player.blockPosition()).isEmpty()
						&& now - attempts.getOrDefault(seed, Long.MIN_VALUE / 2) >= RoomDefaults.REFRESH_INTERVAL) {
						attempts.put(seed, now);
						enqueue(player, level, player.blockPosition());
					}
				}
			}
			// Work through queued seeds until one yields a usable start position.
			var it = pending.iterator();
			while (it.hasNext() && active == null) {
				var requested = it.next();
				// Each seed leaves the queue and loses its urgent mark before it is checked, so a
				// skipped seed is discarded, not kept for later.
				it.remove();
				boolean urgent = URGENT.computeIfAbsent(player.getUUID(), ignored -> new HashSet<>()).remove(requested);
				if (!requested.dimension().equals(level.dimension())) continue;
				// Non-urgent seeds inside a room surveyed within REFRESH_INTERVAL are skipped.
				if (!urgent && atlas.at(level.dimension(), requested.pos()).stream()
					.anyMatch(r -> now - r.surveyed() < RoomDefaults.REFRESH_INTERVAL)) continue;
				// The attempt is recorded before findSeed, so a seed with no usable start still
				// counts as tried.
				attempts.put(requested, now);
				var seed = findSeed(level, requested.pos());
				if (seed != null) {
					active = new Active(requested, new RoomSurvey.Job(seed));
					ACTIVE.put(player.getUUID(), active);
				}
			}
		}
		if (active == null) return;

		// The job reads at most NODES_PER_SAMPLE positions here and resumes on later calls while
		// it is RUNNING.
		var status = active.job.step(pos -> read(level, pos), RoomDefaults.NODES_PER_SAMPLE);
		if (status == RoomSurvey.Status.RUNNING) return;
		// An UNKNOWN result (an unloaded block was read) matches neither branch below, so the job
		// is dropped and the atlas is left unchanged.
		ACTIVE.remove(player.getUUID());
		if (status == RoomSurvey.Status.COMPLETE) {
			boolean home = false;
			boolean above = false;
			var centre = active.job.centre();
			// Only active domestic, yard or garden rooms within 12 blocks count; for example, with
			// centre y=40 a room id at y=46 gives dy=6, which marks ground above.
			for (var known : atlas.nearby(level.dimension(), centre, 12)) {
				if (!known.active()) continue;
				boolean domestic = RoomClassification.isFunctional(known.role())
					|| known.features().getOrDefault("door", 0) > 0;
				boolean groundReference = domestic || known.role().equals("yard")
					|| known.role().equals("garden");
				if (!groundReference) continue;
				// home is set only by domestic rooms, and only home can lead to a balcony.
				home |= domestic;
				int dy = known.id().getY() - centre.getY();
				if (dy >= 4 && dy <= 12) above = true;
			}
			for (var door : map.nearby(level.dimension(), centre, 12, 8, Set.of("door"))) {
				int dy = door.pos().getY() - centre.getY();
				// A door 4 to 12 blocks up counts only if it is still a door, stands on a solid
				// block and has a solid block two above its base.
				if (dy >= 4 && dy <= 12 && level.isLoaded(door.pos()) && level.isLoaded(door.pos().below())
					&& level.isLoaded(door.pos().above(2))
					&& level.getBlockState(door.pos()).getBlock() instanceof DoorBlock
					&& level.getBlockState(door.pos().below()).blocksMotion()
					&& level.getBlockState(door.pos().above(2)).blocksMotion()) above = true;
			}
			// Confident yard or garden cells 4 to 12 blocks higher also count
			// as ground above this room.
			for (var cell : map.nearbyCells(level.dimension(), centre, 12)) {
				var origin = cell.surveyOrigin().orElse(cell.pos());
				int dy = origin.getY() - centre.getY();
				if (Set.of("yard", "garden").contains(cell.role())
					&& cell.confidence() >= 0.7 && dy >= 4 && dy <= 12) above = true;
			}
			if (above && active.job.indoor() && PlaceSurvey.belowNaturalGround(level, centre)) {
				// Below natural ground is a structural fact, recorded separately
				// from the room's role.
				active.job.contextFeature("basement");
			}
			if (home && !active.job.indoor() && PlaceSurvey.hasRailedDrop(level, centre))
				active.job.contextFeature("balcony");
			// accept returns further seeds to survey, which are queued after the cleanup below.
			var remaining = atlas.accept(level.dimension(), active.job, now);
			// Drop queued seeds in this dimension that fall inside a room
			// surveyed just now; the rest keep their order.
			var queued = PENDING.get(player.getUUID());
			if (queued != null) queued.removeIf(seed -> seed.dimension().equals(level.dimension())
				&& atlas.at(level.dimension(), seed.pos()).stream().anyMatch(r -> r.surveyed() == now));
			var urgent = URGENT.get(player.getUUID());
			// Urgent marks are kept only for seeds still queued.
			if (urgent != null && queued != null) urgent.retainAll(queued);
			// Going through enqueue keeps the queue cap for these seeds.
			for (var seed : remaining) enqueue(player, level, seed);
		} else if (status == RoomSurvey.Status.OPEN || status == RoomSurvey.Status.INVALID) {
			// The scan disproved this candidate; drop the room recorded at its seed.
			atlas.invalidate(level.dimension(), active.seed.pos());
		}
	}

	/**
	 * Tries the anchor, then its north, south, east and west neighbours, then above and below; the
	 * first loaded floor position wins, and null means none.
	 */
	private static BlockPos findSeed(ServerLevel level, BlockPos anchor) {
		for (var p : List.of(anchor, anchor.north(), anchor.south(), anchor.east(), anchor.west(),
			anchor.above(), anchor.below())) {
			var node = read(level, p);
			if (node.available() && node.inside()) return p;
		}
		return null;
	}

	public static RoomSurvey.Node read(ServerLevel level, BlockPos pos) {
		// A position counts as unavailable unless its feet, head and ground blocks are all loaded.
		if (!level.isLoaded(pos) || !level.isLoaded(pos.above()) || !level.isLoaded(pos.below())) return unknown();
		var feet = level.getBlockState(pos);
		var head = level.getBlockState(pos.above());
		var ground = level.getBlockState(pos.below());
		String kind = PlaceSurvey.kind(level, pos);
		// When the feet block has no kind, the block below is checked for one.
		if (kind.isEmpty()) kind = PlaceSurvey.kind(level, pos.below());

		// Doors and trapdoors are passages: they are never floor, and never a
		// dividing wall.
		boolean portal = feet.getBlock() instanceof DoorBlock
			|| feet.getBlock() instanceof TrapDoorBlock
			|| head.getBlock() instanceof DoorBlock
			|| head.getBlock() instanceof TrapDoorBlock;
		// Floor means solid ground, no fluid at feet, and feet and head blocks with no collision.
		boolean inside = !portal && ground.blocksMotion() && feet.getFluidState().isEmpty()
			&& feet.getCollisionShape(level, pos).isEmpty()
			&& head.getCollisionShape(level, pos.above()).isEmpty();
		var protectedBlocks = HerobrineWorldState.get(level.getServer()).protectedBlocks();
		// Only non-floor positions can be player-placed boundary.
		boolean placed = !inside && protectedBlocks.isProtected(level.dimension(), pos);
		if (placed) {
			int neighbours = 0;
			for (var d : Direction.Plane.HORIZONTAL) {
				if (protectedBlocks.isProtected(level.dimension(), pos.relative(d))) neighbours++;
			}
			// A lone protected block does not count; it needs a protected
			// horizontal neighbour.
			placed = neighbours > 0;
		}
		if (!inside) {
			// Full solid blocks at feet and head with no feature mark a dividing wall.
			return new RoomSurvey.Node(true, false, false, placed, kind, null,
				!portal && kind.isEmpty()
					&& feet.isCollisionShapeFullBlock(level, pos)
					&& head.isCollisionShapeFullBlock(level, pos.above()));
		}
		// The ceiling search starts two blocks above the feet, just over the head block; the first
		// motion-blocking block up to ROOF_HEIGHT is the roof, and an unloaded block makes the
		// whole node unknown.
		for (int y = 2; y <= RoomDefaults.ROOF_HEIGHT; y++) {
			var roof = pos.above(y);
			if (!level.isLoaded(roof)) return unknown();
			if (level.getBlockState(roof).blocksMotion()) {
				return new RoomSurvey.Node(true, true, true, false, kind, roof);
			}
		}
		// Floor with no roof in range is open to the sky and does not add to the covered count.
		return new RoomSurvey.Node(true, true, false, false, kind, null);
	}

	private static RoomSurvey.Node unknown() {
		return new RoomSurvey.Node(false, false, false, false, "", null);
	}
}
