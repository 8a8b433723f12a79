// Stand-in for Minecraft's LevelChunk: a 16x16 column of 16-high sections, with cached column heights.
package net.minecraft.world.level.chunk;

import java.util.Arrays;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunk {
    public static final int MIN_Y = -64;
    public static final int HEIGHT = 384;
    /** Heights cached per column: the Heightmap.Types, then two sky-light kinds. */
    private static final int HEIGHT_KINDS = 6;
    private static final int STALE = Integer.MIN_VALUE;

    private final ChunkPos pos;
    private final BlockState[][] sections = new BlockState[HEIGHT / 16][];
    /** Sections still pointing at a generator template shared by many chunks; copied on first write. */
    private final boolean[] shared = new boolean[HEIGHT / 16];
    private int[][] heights;

    public LevelChunk(ChunkPos pos) {
        this.pos = pos;
    }

    /** Uses a 4096-state template (indexed y, z, x) for a whole section until the section is first written. */
    public void shareSection(int minY, BlockState[] template) {
        int index = (minY - MIN_Y) >> 4;
        sections[index] = template;
        shared[index] = true;
        heights = null;
    }

    public ChunkPos getPos() {
        return pos;
    }

    public BlockState getBlockState(BlockPos pos) {
        return get(pos.getX(), pos.getY(), pos.getZ());
    }

    /** The state at world coordinates (x and z are taken within this chunk). */
    public BlockState get(int x, int y, int z) {
        if (y < MIN_Y || y >= MIN_Y + HEIGHT) return Blocks.AIR.defaultBlockState();
        BlockState[] section = sections[(y - MIN_Y) >> 4];
        if (section == null) return Blocks.AIR.defaultBlockState();
        BlockState state = section[index(x, y, z)];
        return state == null ? Blocks.AIR.defaultBlockState() : state;
    }

    /** Sets the state and returns the one it replaced. */
    public BlockState set(int x, int y, int z, BlockState state) {
        if (y < MIN_Y || y >= MIN_Y + HEIGHT) return Blocks.AIR.defaultBlockState();
        int sectionIndex = (y - MIN_Y) >> 4;
        BlockState[] section = sections[sectionIndex];
        if (section == null) {
            if (state.isAir()) return Blocks.AIR.defaultBlockState();
            section = sections[sectionIndex] = new BlockState[4096];
        }
        int i = index(x, y, z);
        BlockState previous = section[i] == null ? Blocks.AIR.defaultBlockState() : section[i];
        if (previous == state) return previous;
        if (shared[sectionIndex]) {
            section = sections[sectionIndex] = section.clone();
            shared[sectionIndex] = false;
        }
        section[i] = state;
        if (heights != null) {
            for (int[] kind : heights) kind[(z & 15) << 4 | (x & 15)] = STALE;
        }
        return previous;
    }

    /** One above the highest block matching blocks in the column, or the bottom of the world. */
    public int height(int kind, Predicate<BlockState> blocks, int x, int z) {
        if (heights == null) {
            heights = new int[HEIGHT_KINDS][256];
            for (int[] row : heights) Arrays.fill(row, STALE);
        }
        int column = (z & 15) << 4 | (x & 15);
        int cached = heights[kind][column];
        if (cached != STALE) return cached;
        int result = MIN_Y;
        search:
        for (int s = sections.length - 1; s >= 0; s--) {
            if (sections[s] == null) continue;
            for (int y = MIN_Y + s * 16 + 15; y >= MIN_Y + s * 16; y--) {
                if (blocks.test(get(x, y, z))) {
                    result = y + 1;
                    break search;
                }
            }
        }
        heights[kind][column] = result;
        return result;
    }

    private static int index(int x, int y, int z) {
        return (y & 15) << 8 | (z & 15) << 4 | (x & 15);
    }
}
