// Stand-in for Minecraft's ChunkGenerator: the flat world (stone to y=59, dirt 60-62, grass at 63) with seeded oak trees.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;
import net.minecraft.world.level.material.FluidState;

public class ChunkGenerator {
    private static final int FOREST_START_X = 200;
    private static final int TREE_RANGE = 1000;

    private final long seed;
    private final ConfiguredFeature<?, ?> tree;
    private final Holder<Biome> plains = new Holder.Reference<>(Biomes.PLAINS, new Biome("plains"));
    private final Holder<Biome> forest = new Holder.Reference<>(Biomes.FOREST, new Biome("forest"));

    public ChunkGenerator(long seed, ConfiguredFeature<?, ?> tree) {
        this.seed = seed;
        this.tree = tree;
    }

    public Holder<Biome> getBiome(int x, int z) {
        return x > FOREST_START_X ? forest : plains;
    }

    /** Every chunk shares the same section templates (stone below y=48; stone, dirt and grass for y=48..63). */
    public LevelChunk generate(ChunkPos pos) {
        LevelChunk chunk = new LevelChunk(pos);
        for (int minY = LevelChunk.MIN_Y; minY < 48; minY += 16) chunk.shareSection(minY, STONE_SECTION);
        chunk.shareSection(48, SURFACE_SECTION);
        plantTrees(chunk, pos);
        return chunk;
    }

    private static final BlockState[] STONE_SECTION = section(LevelChunk.MIN_Y);
    private static final BlockState[] SURFACE_SECTION = section(48);

    /** A section template of the flat layers starting at minY: stone to y=59, dirt 60-62, grass at 63. */
    private static BlockState[] section(int minY) {
        BlockState[] states = new BlockState[4096];
        for (int i = 0; i < 4096; i++) {
            int y = minY + (i >> 8);
            states[i] = y <= 59 ? Blocks.STONE.defaultBlockState()
                    : y <= 62 ? Blocks.DIRT.defaultBlockState() : Blocks.GRASS_BLOCK.defaultBlockState();
        }
        return states;
    }

    /**
     * A few trees per chunk from the seed: more in the forest, some near spawn, none on the spawn itself and none
     * beyond TREE_RANGE blocks of it (farther land is bare, e.g. under the mod's high test stages).
     */
    private void plantTrees(LevelChunk chunk, ChunkPos pos) {
        if (Math.abs(pos.getMinBlockX()) > TREE_RANGE || Math.abs(pos.getMinBlockZ()) > TREE_RANGE) return;
        RandomSource random = RandomSource.create(seed ^ (pos.x() * 341873128712L + pos.z() * 132897987541L));
        boolean inForest = pos.getMinBlockX() > FOREST_START_X;
        boolean nearSpawn = Math.abs(pos.x()) <= 3 && Math.abs(pos.z()) <= 3;
        int attempts = inForest ? 4 : random.nextInt(nearSpawn ? 2 : 8) == 0 ? 1 : 0;
        ChunkWriter writer = new ChunkWriter(chunk);
        for (int i = 0; i < attempts; i++) {
            int x = pos.getMinBlockX() + 2 + random.nextInt(12);
            int z = pos.getMinBlockZ() + 2 + random.nextInt(12);
            if (Math.abs(x) < 8 && Math.abs(z) < 8) continue;
            tree.place(writer, this, random, new BlockPos(x, 64, z));
        }
    }

    /** Feature access confined to one chunk under construction. */
    private record ChunkWriter(LevelChunk chunk) implements WorldGenLevel {
        private boolean inside(BlockPos pos) {
            return pos.getX() >> 4 == chunk.getPos().x() && pos.getZ() >> 4 == chunk.getPos().z();
        }

        @Override
        public BlockState getBlockState(BlockPos pos) {
            return inside(pos) ? chunk.getBlockState(pos) : Blocks.AIR.defaultBlockState();
        }

        @Override
        public FluidState getFluidState(BlockPos pos) {
            return getBlockState(pos).getFluidState();
        }

        @Override
        public boolean setBlock(BlockPos pos, BlockState state, int flags) {
            if (!inside(pos)) return false;
            chunk.set(pos.getX(), pos.getY(), pos.getZ(), state);
            return true;
        }
    }
}
