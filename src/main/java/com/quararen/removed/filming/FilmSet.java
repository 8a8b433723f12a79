/*
 * Builds a filming set into a server level in slices: each tick call advances one phase and
 * returns, so tick is called repeatedly until ready or failed is true. The phases run in order.
 * First it force-loads the nearby chunks, one per tick, and scans each column's ground and top
 * heights. It then designs the terrain once into an ordered block map and writes those blocks in
 * batches. Next it waits for FilmBoundaryFoliage to finish, plants the listed trees a few at a
 * time, and strips leaves from the walking and sight paths. Geometry comes from FilmSetLayout and
 * height shaping from FilmTerrain, both keyed by the same distance, and clean releases the chunk
 * force-loads afterwards.
 */
package com.quararen.removed.filming;

import static com.quararen.removed.filming.FilmSetLayout.BEATS;
import static com.quararen.removed.filming.FilmSetLayout.WIDTH;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.data.worldgen.features.TreeFeatures;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoublePlantBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

final class FilmSet {
	final ServerLevel level;
	final BlockPos origin;

	private final int distance;
	private final int depth;
	/**
	 * Chunk coordinates (y unused) covering the footprint plus a 14-block margin, consumed in
	 * order by tick.
	 */
	private final List<BlockPos> chunks = new ArrayList<>();
	/**
	 * Only chunks for which setChunkForced returned true, so clean releases just the force-loads
	 * this set added.
	 */
	private final List<BlockPos> forced = new ArrayList<>();
	/**
	 * A later put to the same position replaces the state but keeps its first insertion order,
	 * which is the order edits are written in.
	 */
	private final Map<BlockPos, BlockState> blocks = new LinkedHashMap<>();
	private List<Map.Entry<BlockPos, BlockState>> edits;
	/**
	 * Per column [x][z]: highest block that blocks motion and is not leaves or logs.
	 */
	private final int[][] natural;
	private final int[][] tops;
	private final int[][] surface;
	/**
	 * Filled by design; start, heights and trimHeadroom read it, so they need design to have run.
	 */
	private int[] trail;
	private int[] actorHeights;
	private int chunkIndex;
	private int scan;
	private int edit;
	private int treeIndex;
	private FilmBoundaryFoliage boundaryFoliage;
	private boolean boundaryReady;

	boolean ready;
	/**
	 * Set when the footprint leaves the world border or a cover tree cannot be placed; tick does
	 * nothing once it is set.
	 */
	boolean failed;

	FilmSet(ServerLevel level, BlockPos origin, int distance) {
		this.level = level;
		this.origin = origin;
		this.distance = distance;
		depth = FilmSetLayout.depth(distance);
		natural = new int[WIDTH][depth];
		tops = new int[WIDTH][depth];
		surface = new int[WIDTH][depth];
		// Both corners of the footprint must lie inside the world border, otherwise no chunks are
		// queued.
		if (!level.getWorldBorder().isWithinBounds(origin)
				|| !level.getWorldBorder().isWithinBounds(origin.offset(WIDTH - 1, 0, depth - 1))) {
			failed = true;
			return;
		}
		// Shifting by 4 turns block coordinates into chunk coordinates; e.g. origin x 100 gives
		// chunks 86>>4 = 5 through 209>>4 = 13.
		for (int x = (origin.getX() - 14) >> 4; x <= (origin.getX() + WIDTH - 1 + 14) >> 4; x++) {
			for (int z = (origin.getZ() - 14) >> 4; z <= (origin.getZ() + depth - 1 + 14) >> 4; z++) {
				chunks.add(new BlockPos(x, 0, z));
			}
		}
	}

	Vec3 start() {
		var point = FilmSetLayout.start(origin);
		return new Vec3(point.x, trail[0] + 1, point.z);
	}

	int[] heights() {
		var result = new int[trail.length + actorHeights.length];
		System.arraycopy(trail, 0, result, 0, trail.length);
		System.arraycopy(actorHeights, 0, result, trail.length, actorHeights.length);
		return result;
	}

	void tick() {
		if (ready || failed) return;
		if (chunkIndex < chunks.size()) {
			var chunk = chunks.get(chunkIndex++);
			// getChunk then loads the chunk so the scan can read it.
			if (level.setChunkForced(chunk.getX(), chunk.getZ(), true)) forced.add(chunk);
			level.getChunk(chunk.getX(), chunk.getZ());
			return;
		}
		// Columns go in row order, 256 per tick; scan 97 with WIDTH 96 is x 1, z 1.
		if (scan < WIDTH * depth) {
			for (int budget = 0; budget < 256 && scan < WIDTH * depth; budget++) {
				int x = scan % WIDTH, z = scan / WIDTH;
				int px = origin.getX() + x, pz = origin.getZ() + z;
				// Walks down past air, leaves, logs and non-blocking blocks, stopping at minY + 5
				// when nothing solid is found.
				int top = level.getHeight(Heightmap.Types.WORLD_SURFACE, px, pz) - 1, y = top;
				while (y > level.getMinY() + 5) {
					var state = level.getBlockState(new BlockPos(px, y, pz));
					if (state.blocksMotion() && !state.is(BlockTags.LEAVES) && !state.is(BlockTags.LOGS)) break;
					y--;
				}
				natural[x][z] = y;
				tops[x][z] = top;
				scan++;
			}
			return;
		}
		// Design runs once; the snapshot list lets edit index through the writes across ticks.
		if (edits == null) {
			design();
			edits = new ArrayList<>(blocks.entrySet());
		}
		for (int budget = 0; budget < 2500 && edit < edits.size(); budget++) {
			var block = edits.get(edit++);
			level.setBlock(block.getKey(), block.getValue(), 818);
		}
		if (edit < edits.size()) return;
		if (!boundaryReady) {
			if (boundaryFoliage == null) {
				boundaryFoliage = new FilmBoundaryFoliage(level, origin, depth);
			}
			// Boundary foliage gets a budget of 6000 per tick and is dropped once its tick reports
			// completion.
			boundaryReady = boundaryFoliage.tick(6000);
			if (!boundaryReady) return;
			boundaryFoliage = null;
		}
		var plantings = FilmSetLayout.trees(distance);
		var trees = level.registryAccess().lookupOrThrow(Registries.CONFIGURED_FEATURE);
		for (int budget = 0; budget < 3 && treeIndex < plantings.size(); budget++, treeIndex++) {
			var planting = plantings.get(treeIndex);
			// Cover trees and every fourth index are birch; otherwise multiples of 9 are fancy
			// oak, so index 36 is birch, 18 fancy oak, 5 oak.
			var kind = planting.cover() || treeIndex % 4 == 0 ? TreeFeatures.BIRCH : treeIndex % 9 == 0 ? TreeFeatures.FANCY_OAK : TreeFeatures.OAK;
			ConfiguredFeature<?, ?> tree = trees.getOrThrow(kind).value();
			var pos = new BlockPos(origin.getX() + planting.x(), surface[planting.x()][planting.z()] + 1, origin.getZ() + planting.z());
			boolean placed = false;
			// Cover trees get three seeded attempts and ordinary trees one; a cover tree that
			// never places fails the set, an ordinary failure is ignored.
			for (int attempt = 0; attempt < (planting.cover() ? 3 : 1) && !placed; attempt++) {
				placed = tree.place(level, level.getChunkSource().getGenerator(), RandomSource.create(81971L + treeIndex * 131L + attempt), pos);
			}
			if (!placed && planting.cover()) {
				failed = true;
				return;
			}
		}
		if (treeIndex < plantings.size()) return;
		// Trimming waits until every tree exists, because their leaves can fall into the paths.
		trimHeadroom();
		ready = true;
	}

	/**
	 * Clears leaves from body space along every trail step and actor walk, then along sampled
	 * sight lines from viewer eyes to each actor.
	 */
	private void trimHeadroom() {
		for (int i = 0; i <= distance; i++) {
			clearLeaves(new Vec3(origin.getX() + FilmSetLayout.pathX(distance, FilmSetLayout.START_Z + i) + 0.5, trail[i] + 1, origin.getZ() + FilmSetLayout.START_Z + i + 0.5));
		}
		for (int beat = 0; beat < BEATS; beat++) {
			var actor = FilmSetLayout.actor(origin, distance, beat);
			for (int i = 0; i <= FilmSetLayout.walkLength(beat); i++) {
				clearLeaves(new Vec3(actor.x, actorHeights[beat] + 1, actor.z + i));
			}
			// Watching beats check eight viewer positions past the cue and three sideways aims;
			// other beats check two positions and the centre only.
			for (int advance : FilmSetLayout.watches(beat) ? new int[] { 1, 2, 3, 4, 5, 6, 7, 8 } : new int[] { 3, 6 }) {
				int i = FilmSetLayout.cue(distance, beat) + advance;
				var eye = new Vec3(origin.getX() + FilmSetLayout.pathX(distance, FilmSetLayout.START_Z + i) + 0.5,
						trail[Math.min(i, distance)] + 2.62, origin.getZ() + FilmSetLayout.START_Z + i + 0.5);
				for (double height : new double[] { 1.9, 2.62 }) {
					var target = new Vec3(actor.x, actorHeights[beat] + height,
							actor.z + (FilmSetLayout.watches(beat) ? FilmSetLayout.walkLength(beat) - 2 : FilmSetLayout.walkLength(beat) * 0.5));
					var side = target.subtract(eye);
					side = new Vec3(-side.z, 0, side.x).normalize();
					for (double swing : FilmSetLayout.watches(beat) ? new double[] { -0.28, 0, 0.28 } : new double[] { 0 }) {
						var aim = target.add(side.scale(swing));
						// Four samples per block: a 10-block line gives 40 steps and 41 positions.
						int samples = (int) Math.ceil(eye.distanceTo(aim) * 4);
						for (int step = 0; step <= samples; step++) {
							removeLeaf(BlockPos.containing(eye.lerp(aim, step / (double) samples)));
						}
					}
				}
			}
		}
	}

	private void clearLeaves(Vec3 feet) {
		// Box 0.62 wide and 1.8 tall standing on feet.
		for (var pos : BlockPos.betweenClosed(BlockPos.containing(feet.x - 0.31, feet.y, feet.z - 0.31),
				BlockPos.containing(feet.x + 0.31, feet.y + 1.8, feet.z + 0.31))) {
			removeLeaf(pos);
		}
	}

	private void removeLeaf(BlockPos pos) {
		// Only leaves become air, so trunks and terrain stay.
		if (level.getBlockState(pos).is(BlockTags.LEAVES)) level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
	}

	int clearEntities() {
		var box = new AABB(origin.getX() - 24, level.getMinY(), origin.getZ() - 24,
				origin.getX() + WIDTH + 24, level.getMaxY(), origin.getZ() + depth + 24);
		return FilmEntityCleanup.clear(level, box);
	}

	private void put(int x, int y, int z, BlockState state) {
		// Drops positions outside the footprint or at or beyond the height limits.
		if (x < 0 || z < 0 || x >= WIDTH || z >= depth || y <= level.getMinY() || y >= level.getMaxY()) return;
		blocks.put(new BlockPos(origin.getX() + x, y, origin.getZ() + z), state);
	}

	private boolean sightLane(int x, int z) {
		return FilmSetLayout.sightLane(distance, x, z);
	}

	private void design() {
		trail = FilmTerrain.trail(natural, distance);
		actorHeights = FilmTerrain.actorFloors(natural, trail);
		for (int x = 0; x < WIDTH; x++) {
			for (int z = 0; z < depth; z++) {
				surface[x][z] = FilmTerrain.surface(natural, trail, actorHeights, x, z);
			}
		}

		// Seeded by distance, so a given distance repeats its terrain and plants while the random
		// draws keep their order.
		var random = new Random(762401L + distance);
		var bushes = new ArrayList<int[]>();
		var leaves = Blocks.OAK_LEAVES.defaultBlockState().setValue(LeavesBlock.PERSISTENT, true);
		for (int x = 1; x < WIDTH - 1; x++) {
			for (int z = 1; z < depth - 1; z++) {
				// The rebuilt span reaches 4 below the lower of old ground and new floor, and at
				// least 13 above the new floor, clearing trees in between.
				int oldFloor = surface[x][z], low = Math.min(natural[x][z], oldFloor), top = Math.max(tops[x][z], oldFloor + 13);
				for (int y = Math.max(level.getMinY() + 1, low - 4); y <= Math.min(level.getMaxY() - 1, top); y++) {
					// Near the path, between z 18 and distance + 30, the floor is coarse dirt 70%
					// of the time, two blocks wide on every seventh row; otherwise 12% podzol,
					// else grass.
					var state = (y > oldFloor ? Blocks.AIR
							: y < oldFloor ? Blocks.DIRT
							: Math.abs(x - FilmSetLayout.pathX(distance, z)) <= (z % 7 == 0 ? 2 : 1) && z >= 18 && z <= distance + 30 && random.nextFloat() < 0.7 ? Blocks.COARSE_DIRT
							: random.nextFloat() < 0.12 ? Blocks.PODZOL : Blocks.GRASS_BLOCK).defaultBlockState();
					put(x, y, z, state);
				}
				// Drawn before the path skip so every interior column consumes one value.
				float roll = random.nextFloat();
				if (Math.abs(x - FilmSetLayout.pathX(distance, z)) <= 2) continue;
				if (sightLane(x, z)) {
					if (roll < 0.10) put(x, oldFloor + 1, z, Blocks.SHORT_GRASS.defaultBlockState());
					continue;
				}
				// Cumulative ranges: 20% short grass, 10% fern, 7% two-block plant, 2% bush, 61%
				// nothing.
				if (roll < 0.20) {
					put(x, oldFloor + 1, z, Blocks.SHORT_GRASS.defaultBlockState());
				} else if (roll < 0.30) {
					put(x, oldFloor + 1, z, Blocks.FERN.defaultBlockState());
				} else if (roll < 0.37) {
					var plant = (random.nextBoolean() ? Blocks.TALL_GRASS : Blocks.LARGE_FERN).defaultBlockState();
					put(x, oldFloor + 1, z, plant.setValue(DoublePlantBlock.HALF, DoubleBlockHalf.LOWER));
					put(x, oldFloor + 2, z, plant.setValue(DoublePlantBlock.HALF, DoubleBlockHalf.UPPER));
				} else if (roll < 0.39) {
					bushes.add(new int[] { x, z });
					put(x, oldFloor + 2, z, leaves);
				}
			}
		}
		// Bushes spread into neighbouring columns, so they are placed once every column is rebuilt.
		for (var bush : bushes) {
			int x = bush[0], z = bush[1];
			for (int cx = -1; cx <= 1; cx++) {
				for (int cz = -1; cz <= 1; cz++) {
					if (x + cx > 0 && x + cx < WIDTH - 1 && z + cz > 0 && z + cz < depth - 1
							&& !sightLane(x + cx, z + cz)) {
						// Covers the 3x3 around the bush one above each neighbour's surface,
						// skipping the edge ring and sight lanes; the centre ends with leaves at
						// floor + 1 and + 2.
						put(x + cx, surface[x + cx][z + cz] + 1, z + cz, leaves);
					}
				}
			}
		}
	}

	boolean clean(int budget) {
		// Releases the recorded force-loads and reports completion in one call.
		for (var chunk : forced) level.setChunkForced(chunk.getX(), chunk.getZ(), false);
		forced.clear();
		return true;
	}
}
