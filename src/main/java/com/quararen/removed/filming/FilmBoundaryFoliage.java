/*
 * Removes unsupported leaves along the boundary of a 96-wide by depth-deep area, with the work
 * spread across calls by a block budget. The first phase walks columns across a band 14 blocks
 * either side of the boundary and skips the interior. Each column is scanned from the surface down
 * through 33 blocks, recording leaves with their persistent flag, and logs. The cursor fields x,
 * z, y, bottom and column carry this scan across calls. The second phase computes log support
 * once, then turns to air any non-persistent, unsupported leaves lying within 8 blocks of the
 * boundary.
 */
package com.quararen.removed.filming;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

final class FilmBoundaryFoliage {
	/**
	 * Scanned x runs from -14 to 109 and z from -14 to depth+13, so edge values range from -14 to
	 * 14.
	 */
	static final int HALO = 14;

	private final ServerLevel level;
	private final BlockPos origin;
	private final int depth;
	/**
	 * The value is the leaf's persistent flag, and persistent leaves are never removed.
	 */
	private final Map<BlockPos, Boolean> leaves = new HashMap<>();
	private final Set<BlockPos> logs = new HashSet<>();
	private Set<BlockPos> supported;
	private Iterator<Map.Entry<BlockPos, Boolean>> removal;
	private int x = -HALO;
	private int z = -HALO;
	private int y;
	private int bottom;
	private boolean column;

	FilmBoundaryFoliage(ServerLevel level, BlockPos origin, int depth) {
		this.level = level;
		this.origin = origin;
		this.depth = depth;
	}

	/**
	 * One budget unit is a block read while scanning and a map entry while removing. Budget left
	 * over after the scan finishes in a call goes on to removal. The method returns true once
	 * every recorded leaf has been visited.
	 */
	boolean tick(int budget) {
		while (z < depth + HALO && budget > 0) {
			if (!column) {
				if (edge(x, z) > HALO) {
					nextColumn();
					continue;
				}
				BlockPos pos = origin.offset(x, 0, z);
				// Columns that are unloaded or outside the world border are skipped whole, so
				// nothing in them is recorded.
				if (!level.isLoaded(pos) || !level.getWorldBorder().isWithinBounds(pos)) {
					nextColumn();
					continue;
				}
				y = level.getHeight(Heightmap.Types.WORLD_SURFACE, pos.getX(), pos.getZ()) - 1;
				// Clamped to the level's minimum Y. For a surface at 80, y starts at 79 and bottom
				// is 47, which is 33 blocks.
				bottom = Math.max(level.getMinY(), y - 32);
				column = true;
			}

			BlockPos pos = new BlockPos(origin.getX() + x, y--, origin.getZ() + z);
			BlockState state = level.getBlockState(pos);
			if (state.is(BlockTags.LEAVES)) {
				leaves.put(pos, state.hasProperty(LeavesBlock.PERSISTENT) && state.getValue(LeavesBlock.PERSISTENT));
			} else if (state.is(BlockTags.LOGS)) {
				logs.add(pos);
			}
			budget--;
			if (y < bottom) {
				nextColumn();
			}
		}

		if (z < depth + HALO) {
			return false;
		}
		if (supported == null) {
			supported = FilmLeafSupport.supported(leaves.keySet(), logs);
			removal = leaves.entrySet().iterator();
		}
		while (removal.hasNext() && budget-- > 0) {
			Map.Entry<BlockPos, Boolean> leaf = removal.next();
			BlockPos pos = leaf.getKey();
			int edge = edge(pos.getX() - origin.getX(), pos.getZ() - origin.getZ());
			// Removal covers only ±8 while the scan covered ±14, so logs and leaves beyond the
			// removal band still count as support. The block is read again because it may have
			// changed since the scan.
			if (edge >= -8 && edge <= 8 && !leaf.getValue() && !supported.contains(pos)
				&& level.getBlockState(pos).is(BlockTags.LEAVES)) {
				level.setBlock(pos, Blocks.AIR.defaultBlockState(), 818);
			}
		}
		return !removal.hasNext();
	}

	/** Distance inward from the nearest boundary; negative outside it. */
	private int edge(int x, int z) {
		// For example, x = 100 gives 95 - 100 = -5, which is 5 blocks outside the far x edge.
		return Math.min(Math.min(x, 95 - x), Math.min(z, depth - 1 - z));
	}

	private void nextColumn() {
		column = false;
		// 110 equals 95 + HALO + 1, so the last column scanned is at edge -14.
		if (++x >= 110) {
			x = -HALO;
			z++;
		}
	}
}
