/*
 * Keeps surveyed rooms and per-block activity sites per dimension, bucketed into 16-block cubic
 * sections so spatial queries only touch nearby buckets. put and remove keep the room map, the
 * section index, the floor and boundary sets and the cached zones in step; any change to rooms
 * should go through them. accept merges a finished survey over overlapping rooms and returns seeds
 * for re-surveying the floor they leave behind. action records player activity at a site and
 * relabels the rooms containing it through RoomPurpose. Mutating calls run the dirty callback so
 * the owner can save the codec form.
 */
package com.quararen.removed.memory.place;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/**
 * Persistent memory for rooms and activity sites. A room's id is one of its
 * floor blocks.
 */
public final class RoomAtlas {
	/**
	 * A shift of 4 puts coordinates into 16-block sections; right shift floors negatives, so x =
	 * -1 falls in section -1, not 0.
	 */
	private static final int SECTION_SHIFT = 4;
	public static final Codec<RoomAtlas> CODEC = RecordCodecBuilder.create(i -> i.group(
			MappedRoom.CODEC.listOf().optionalFieldOf("rooms", List.of()).forGetter(RoomAtlas::rooms),
			ActivitySite.CODEC.listOf().optionalFieldOf("sites", List.of()).forGetter(RoomAtlas::sites)
	).apply(i, RoomAtlas::new));
	private record Key(ResourceKey<Level> dimension, BlockPos pos) {}
	private record Section(ResourceKey<Level> dimension, int x, int y, int z) {}
	private final Map<Key, MappedRoom> rooms = new HashMap<>();
	/**
	 * Section to keys of rooms whose floor or boundary has a block there; a room is listed in
	 * every section it touches.
	 */
	private final Map<Section, Set<Key>> roomIndex = new HashMap<>();
	private final Map<Section, Map<BlockPos, ActivitySite>> sites = new HashMap<>();
	/**
	 * Set copies of each room's floor and boundary, used by contains for constant-time membership
	 * checks.
	 */
	private final Map<Key, Set<BlockPos>> footprints = new HashMap<>();
	private final Map<Key, Set<BlockPos>> boundaries = new HashMap<>();
	private final Map<Key, java.util.List<RoomZones.Zone>> zones = new HashMap<>();
	private Runnable dirty = () -> {};
	public RoomAtlas() { this(List.of(), List.of()); }
	private RoomAtlas(List<MappedRoom> rooms, List<ActivitySite> sites) {
		rooms.forEach(this::put);
		sites.forEach(this::putSite);
	}

	public void setDirtyCallback(Runnable callback) { this.dirty = callback; }

	public List<MappedRoom> rooms() {
		return List.copyOf(this.rooms.values());
	}

	public List<RoomZones.Zone> zones(MappedRoom room) {
		return this.zones.getOrDefault(new Key(room.dimension(), room.id()), List.of());
	}

	public List<ActivitySite> sites() {
		return this.sites.values().stream().flatMap(m -> m.values().stream()).toList();
	}
	private static Section section(ResourceKey<Level> dim, BlockPos p) {
		return new Section(dim, p.getX() >> SECTION_SHIFT, p.getY() >> SECTION_SHIFT,
				p.getZ() >> SECTION_SHIFT);
	}
	private void putSite(ActivitySite site) {
		this.sites.computeIfAbsent(section(site.dimension(), site.pos()), k -> new HashMap<>())
				.put(site.pos(), site);
	}
	public ActivitySite site(ResourceKey<Level> dimension, BlockPos pos) {
		return this.sites.getOrDefault(section(dimension, pos), Map.of()).get(pos);
	}

	/**
	 * Scans every section overlapping the cube of side 2·radius around pos, then keeps sites
	 * within the true sphere. Example: radius 20 at x = 5 scans x sections -1 through 1.
	 */
	public List<ActivitySite> sitesNear(ResourceKey<Level> dimension, BlockPos pos, int radius) {
		ArrayList<ActivitySite> result = new ArrayList<>();
		for (int x = pos.getX() - radius >> SECTION_SHIFT; x <= pos.getX() + radius >> SECTION_SHIFT; ++x) {
			for (int y = pos.getY() - radius >> SECTION_SHIFT; y <= pos.getY() + radius >> SECTION_SHIFT; ++y) {
				for (int z = pos.getZ() - radius >> SECTION_SHIFT; z <= pos.getZ() + radius >> SECTION_SHIFT; ++z) {
					for (ActivitySite site : this.sites.getOrDefault(new Section(dimension, x, y, z), Map.of()).values()) {
						if (site.pos().distSqr(pos) <= radius * radius) result.add(site);
					}
				}
			}
		}
		return result;
	}
	/**
	 * Zones are recomputed only when a field that feeds RoomZones changes, so relabeling alone
	 * reuses the cached zones. The old index entries are removed before the new ones are added,
	 * because the floor or boundary may have moved to other sections.
	 */
	private void put(MappedRoom room) {
		Key key = new Key(room.dimension(), room.id());
		MappedRoom old = this.rooms.put(key, room);
		if (old == null || old.active() != room.active() || old.indoor() != room.indoor()
				|| !old.floor().equals(room.floor()) || !old.dividerWalls().equals(room.dividerWalls())
				|| !old.fixtures().equals(room.fixtures())) {
			this.zones.put(key, RoomZones.detect(room));
		}
		if (old != null) for (BlockPos p : concat(old.floor(), old.boundary())) {
			Section s = section(old.dimension(), p); Set<Key> entries = this.roomIndex.get(s);
			if (entries != null) { entries.remove(key); if (entries.isEmpty()) this.roomIndex.remove(s); }
		}
		this.footprints.put(key, Set.copyOf(room.floor()));
		this.boundaries.put(key, Set.copyOf(room.boundary()));
		for (BlockPos p : concat(room.floor(), room.boundary())) this.roomIndex
				.computeIfAbsent(section(room.dimension(), p), k -> new HashSet<>()).add(key);
	}
	private static List<BlockPos> concat(List<BlockPos> a, List<BlockPos> b) {
		ArrayList<BlockPos> all = new ArrayList<>(a); all.addAll(b); return all;
	}
	private void remove(MappedRoom room) {
		Key key = new Key(room.dimension(), room.id()); this.rooms.remove(key);
		this.footprints.remove(key); this.boundaries.remove(key); this.zones.remove(key);
		for (BlockPos p : concat(room.floor(), room.boundary())) {
			Section s = section(room.dimension(), p); Set<Key> keys = this.roomIndex.get(s);
			if (keys != null) { keys.remove(key); if (keys.isEmpty()) this.roomIndex.remove(s); }
		}
	}
	/**
	 * Checks the sections of pos and the blocks directly above and below it, so a position on a
	 * section edge still finds rooms listed only in the neighboring section. Retired rooms are
	 * excluded.
	 */
	public List<MappedRoom> at(ResourceKey<Level> dimension, BlockPos pos) {
		HashSet<Key> keys = new HashSet<>();
		for (BlockPos p : List.of(pos, pos.above(), pos.below()))
			keys.addAll(this.roomIndex.getOrDefault(section(dimension, p), Set.of()));
		return keys.stream().map(this.rooms::get).filter(MappedRoom::active)
				.filter(r -> contains(r, pos)).toList();
	}
	/**
	 * True when pos or the block above it is a floor position, or pos is a boundary position.
	 * Rooms unknown to the atlas have empty sets and never match.
	 */
	public boolean contains(MappedRoom room, BlockPos pos) {
		Key key = new Key(room.dimension(), room.id());
		Set<BlockPos> floor = this.footprints.getOrDefault(key, Set.of());
		return floor.contains(pos) || floor.contains(pos.above())
				|| this.boundaries.getOrDefault(key, Set.of()).contains(pos);
	}
	/**
	 * The horizontal reach follows radius but vertical reach is fixed at 12 blocks. Inactive rooms
	 * are included, and results are ordered by squared distance from each room's id block.
	 */
	public List<MappedRoom> nearby(ResourceKey<Level> dimension, BlockPos pos, int radius) {
		HashSet<Key> keys = new HashSet<>();
		for (int x = (pos.getX() - radius) >> SECTION_SHIFT; x <= (pos.getX() + radius) >> SECTION_SHIFT; ++x)
			for (int y = (pos.getY() - 12) >> SECTION_SHIFT; y <= (pos.getY() + 12) >> SECTION_SHIFT; ++y)
				for (int z = (pos.getZ() - radius) >> SECTION_SHIFT; z <= (pos.getZ() + radius) >> SECTION_SHIFT; ++z)
					keys.addAll(this.roomIndex.getOrDefault(new Section(dimension, x, y, z), Set.of()));
		return keys.stream().map(this.rooms::get)
				.sorted(java.util.Comparator.comparingDouble(r -> r.id().distSqr(pos))).toList();
	}

	/**
	 * The sections below each floor and boundary block are also scanned, because contains accepts
	 * a site whose block above is a floor position, which can lie in a lower section.
	 */
	public List<ActivitySite> sitesFor(MappedRoom room) {
		HashSet<Section> sections = new HashSet<>();
		for (BlockPos p : concat(room.floor(), room.boundary())) {
			sections.add(section(room.dimension(), p));
			sections.add(section(room.dimension(), p.below()));
		}
		return sections.stream().flatMap(s -> this.sites.getOrDefault(s, Map.of()).values().stream())
				.filter(s -> contains(room, s.pos())).toList();
	}

	/**
	 * Only functional roles weighted by this action compete. Every site in the rooms containing
	 * pos is contradicted for those roles. When no room sites were touched, the site at pos is
	 * contradicted itself, so the evidence still lands somewhere. Afterwards each containing room
	 * is relabeled from its updated sites.
	 */
	public void action(ResourceKey<Level> dimension, BlockPos pos, String action, String item, int amount, long now) {
		Set<String> competing = new HashSet<>(RoomPurpose.actionWeights(action, item).keySet());
		competing.removeIf(role -> !RoomPurpose.functional(role));
		java.util.List<MappedRoom> affected = this.nearby(dimension, pos, 1).stream().filter(r -> this.contains(r, pos)).toList();
		HashSet<ActivitySite> affectedSites = new HashSet<>();
		for (MappedRoom room : affected) affectedSites.addAll(this.sitesFor(room));
		for (ActivitySite site : affectedSites) this.putSite(site.contradict(competing));
		ActivitySite site = this.site(dimension, pos);
		if (site == null) site = ActivitySite.empty(dimension, pos);
		if (affectedSites.isEmpty()) site = site.contradict(competing);
		this.putSite(site.record(action, item, amount, now));
		for (MappedRoom room : affected)
			this.put(room.label(RoomPurpose.evaluate(room, this.sitesFor(room))));
		this.dirty.run();
	}

	/**
	 * Precondition: a complete survey has a non-empty floor, since floor.get(0) is the fallback
	 * id. The overlapping room sharing the most floor blocks becomes the predecessor and keeps its
	 * id if that block is still in the new floor. It also keeps its role, and its revision rises
	 * only when a surveyed field changed. All overlapping rooms are removed.
	 */
	public java.util.List<BlockPos> accept(ResourceKey<Level> dimension, RoomSurvey.Job survey, long now) {
		if (survey.status() != RoomSurvey.Status.COMPLETE) return List.of();
		java.util.List<BlockPos> floor = survey.floor();
		Set<BlockPos> fresh = Set.copyOf(floor);
		java.util.List<MappedRoom> overlaps = this.nearby(dimension, survey.seed(), 64).stream()
				.filter(r -> r.floor().stream().anyMatch(fresh::contains)).toList();
		MappedRoom previous = overlaps.stream()
				.max(java.util.Comparator.comparingLong(r -> r.floor().stream().filter(fresh::contains).count()))
				.orElse(null);
		HashSet<BlockPos> remainder = new HashSet<>();
		for (MappedRoom old : overlaps) {
			remainder.addAll(old.floor());
			this.remove(old);
		}
		remainder.removeAll(fresh);
		remainder.removeAll(survey.boundary());
		BlockPos id = previous != null && fresh.contains(previous.id()) ? previous.id() : floor.get(0);
		boolean changed = previous == null || !previous.floor().equals(floor)
				|| !previous.boundary().equals(survey.boundary()) || !previous.features().equals(survey.features())
				|| previous.indoor() != survey.indoor()
				|| !previous.fixtures().equals(survey.fixtures())
				|| !previous.dividerWalls().equals(survey.dividerWalls());
		MappedRoom room = new MappedRoom(dimension, id, floor, survey.boundary(), survey.indoor(),
				survey.placedBoundary(), survey.features(),
				previous == null ? "unknown" : previous.role(), 0.0D, true, now,
				previous == null ? 1 : previous.revision() + (changed ? 1 : 0), survey.fixtures(),
				survey.dividerWalls());
		// The room must be stored first so sitesFor can match sites against its new footprint
		// before the labeled version replaces it.
		this.put(room);
		this.put(room.label(RoomPurpose.evaluate(room, this.sitesFor(room))));
		this.dirty.run();
		// Split the leftover floor of replaced rooms into connected islands, one seed each.
		ArrayList<BlockPos> seeds = new ArrayList<>();
		// Each pass floods one island through horizontal neighbors and yields one seed. Example:
		// two separate leftover strips give two seeds. Once MAX_PENDING_SEEDS seeds exist, the
		// remaining islands are dropped.
		while (!remainder.isEmpty() && seeds.size() < RoomDefaults.MAX_PENDING_SEEDS) {
			BlockPos seed = remainder.iterator().next();
			seeds.add(seed);
			ArrayDeque<BlockPos> queue = new ArrayDeque<>(); queue.add(seed); remainder.remove(seed);
			while (!queue.isEmpty()) {
				BlockPos p = queue.removeFirst();
				for (Direction d : Direction.Plane.HORIZONTAL) {
					BlockPos n = p.relative(d); if (remainder.remove(n)) queue.addLast(n);
				}
			}
		}
		return seeds;
	}
	/**
	 * Retires every room that holds pos or the block under it. The dirty callback runs even when
	 * no room matched.
	 */
	public void invalidate(ResourceKey<Level> dimension, BlockPos pos) {
		for (MappedRoom room : this.nearby(dimension, pos, 1)) {
			if (this.contains(room, pos) || this.contains(room, pos.below())) this.put(room.retire());
		}
		this.dirty.run();
	}
}
