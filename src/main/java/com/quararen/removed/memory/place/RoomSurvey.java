/*
 * A Job flood-fills horizontally from a seed, reading each position through a View callback and
 * resuming across step calls under a read budget. Positions go through a FIFO queue, and a checked
 * set keeps any position from being queued twice. Floor positions extend the fill to their four
 * horizontal neighbours. Non-floor positions become boundary and stop it. The job ends COMPLETE or
 * INVALID when the queue empties, OPEN when the floor grows too large or reaches past the radius,
 * and UNKNOWN on an unavailable read; accessors return position-sorted lists so results do not
 * depend on hash order.
 */
package com.quararen.removed.memory.place;

import java.util.ArrayDeque;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;

/** Resumable horizontal flood fill that maps a room's floor and boundary. */
public final class RoomSurvey {
	private RoomSurvey() {
	}

	public enum Status { RUNNING, COMPLETE, OPEN, UNKNOWN, INVALID }

	/**
	 * @param roofPos first ceiling block found above a floor when {@code roof}
	 */
	public record Node(boolean available, boolean inside, boolean roof, boolean playerBoundary,
					   String feature, BlockPos roofPos, boolean dividerWall) {
		/**
		 * Nodes built with this constructor are never divider walls.
		 */
		public Node(boolean available, boolean inside, boolean roof, boolean playerBoundary,
					String feature, BlockPos roofPos) {
			this(available, inside, roof, playerBoundary, feature, roofPos, false);
		}
	}

	public interface View {
		Node read(BlockPos pos);
	}

	public static final class Job {
		private final BlockPos seed;
		private final ArrayDeque<BlockPos> pending = new ArrayDeque<>();
		/**
		 * Every position ever queued, seed included.
		 */
		private final Set<BlockPos> checked = new HashSet<>();
		private final Set<BlockPos> floor = new HashSet<>();
		private final Set<BlockPos> boundary = new HashSet<>();
		private final Map<BlockPos, String> features = new HashMap<>();
		private final Set<BlockPos> dividerWalls = new HashSet<>();
		private final Map<String, Integer> contextFeatures = new HashMap<>();
		/**
		 * Floor positions that found a roof, used by indoor.
		 */
		private int covered;
		/**
		 * Boundary positions flagged as player-placed.
		 */
		private int placed;
		private Status status = Status.RUNNING;

		public Job(BlockPos seed) {
			this.seed = seed.immutable();
			pending.add(this.seed);
			checked.add(this.seed);
		}

		public BlockPos seed() {
			return seed;
		}

		public Status status() {
			return status;
		}

		public Status step(View view, int budget) {
			// A finished job returns its stored status without reading.
			if (status != Status.RUNNING) return status;
			// The budget counts every read, floor or boundary.
			while (budget-- > 0 && !pending.isEmpty()) {
				var pos = pending.removeFirst();
				var node = view.read(pos);
				// UNKNOWN is final; later calls return it unchanged.
				if (!node.available()) return status = Status.UNKNOWN;
				if (!node.feature().isEmpty()) features.put(pos, node.feature());
				if (!node.inside()) {
					boundary.add(pos);
					if (node.dividerWall()) dividerWalls.add(pos);
					if (node.playerBoundary()) placed++;
					continue;
				}
				floor.add(pos);
				if (node.roof()) {
					covered++;
					if (node.roofPos() != null) boundary.add(node.roofPos());
				}
				if (floor.size() > RoomDefaults.MAX_FLOOR) return status = Status.OPEN;
				for (var d : Direction.Plane.HORIZONTAL) {
					var next = pos.relative(d);
					// A floor cell on the radius edge ends the job OPEN before its neighbour is
					// read, even if that neighbour is a wall.
					if (Math.abs(next.getX() - seed.getX()) > RoomDefaults.MAX_RADIUS || Math.abs(next.getZ() - seed.getZ()) > RoomDefaults.MAX_RADIUS)
						return status = Status.OPEN;
					if (checked.add(next)) pending.addLast(next);
				}
			}
			// Fewer than three floor cells, for example a one-by-two nook, is INVALID.
			if (pending.isEmpty()) status = floor.size() >= 3 ? Status.COMPLETE : Status.INVALID;
			return status;
		}

		public List<BlockPos> floor() {
			return floor.stream().sorted(Comparator.comparingLong(BlockPos::asLong)).toList();
		}

		/**
		 * Returns the floor cell nearest the mean x and z, with ties broken by packed position, or
		 * the seed if there is no floor.
		 */
		public BlockPos centre() {
			double x = floor.stream().mapToInt(Vec3i::getX).average().orElse(seed.getX());
			double z = floor.stream().mapToInt(Vec3i::getZ).average().orElse(seed.getZ());
			return floor.stream().min(Comparator.<BlockPos>comparingDouble(p ->
				Math.pow(p.getX() - x, 2) + Math.pow(p.getZ() - z, 2))
				.thenComparingLong(BlockPos::asLong)).orElse(seed);
		}

		public List<BlockPos> boundary() {
			return boundary.stream().sorted(Comparator.comparingLong(BlockPos::asLong)).toList();
		}

		public boolean indoor() {
			// For example, 15 covered cells out of 20 floor cells meets 0.75.
			return covered >= floor.size() * 0.75;
		}

		public int placedBoundary() {
			return placed;
		}

		public List<RoomFeature> fixtures() {
			return features.entrySet().stream()
				.sorted(Map.Entry.comparingByKey(Comparator.comparingLong(BlockPos::asLong)))
				.map(e -> new RoomFeature(e.getKey(), e.getValue())).toList();
		}

		public List<BlockPos> dividerWalls() {
			return dividerWalls.stream().sorted(Comparator.comparingLong(BlockPos::asLong)).toList();
		}

		/** Record a room-level feature that the flood fill itself does not find. */
		public void contextFeature(String kind) {
			// Repeats do not raise the count above 1.
			contextFeatures.put(kind, 1);
		}

		public Map<String, Integer> features() {
			var counts = new HashMap<String, Integer>(contextFeatures);
			// Fixture kinds are counted once per position and added to any context feature of the
			// same kind.
			features.values().forEach(kind -> counts.merge(kind, 1, Integer::sum));
			return counts;
		}
	}
}
