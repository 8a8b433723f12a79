// Stand-in for Minecraft's ConfiguredFeature; the stand-in's features are simple trees (a log trunk under a leaf crown).
package net.minecraft.world.level.levelgen.feature;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;

/**
 * Unlike the game's record pairing a feature with its config, whose place hands off to that
 * feature, this stub grows one fixed small tree itself and never reads the generator argument.
 */
public final class ConfiguredFeature<FC, F> {
    private final Block log;
    private final Block leaves;
    private final int baseHeight;
    private final int extraHeight;

    public ConfiguredFeature(Block log, Block leaves, int baseHeight, int extraHeight) {
        this.log = log;
        this.leaves = leaves;
        this.baseHeight = baseHeight;
        this.extraHeight = extraHeight;
    }

    /** Grows the tree with its trunk base at pos; false (nothing placed) when the ground or the space is wrong. */
    public boolean place(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos pos) {
        int height = baseHeight + random.nextInt(extraHeight + 1);
        if (!level.getBlockState(pos.below()).is(BlockTags.DIRT)) return false;
        for (int dy = 0; dy <= height + 1; dy++) {
            BlockState here = level.getBlockState(pos.above(dy));
            if (!here.isAir() && !here.canBeReplaced() && !here.is(BlockTags.LEAVES)) return false;
        }
        level.setBlock(pos.below(), Blocks.DIRT.defaultBlockState(), 3);
        int top = pos.getY() + height;
        for (int y = top - 3; y <= top + 1; y++) {
            int radius = y >= top ? 1 : 2;
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    boolean corner = Math.abs(dx) == radius && Math.abs(dz) == radius;
                    if (corner && (y == top + 1 || random.nextInt(2) == 0)) continue;
                    BlockPos at = new BlockPos(pos.getX() + dx, y, pos.getZ() + dz);
                    BlockState here = level.getBlockState(at);
                    if (here.isAir() || here.canBeReplaced()) level.setBlock(at, leaves.defaultBlockState(), 3);
                }
            }
        }
        for (int dy = 0; dy < height; dy++) level.setBlock(pos.above(dy), log.defaultBlockState(), 3);
        return true;
    }
}
