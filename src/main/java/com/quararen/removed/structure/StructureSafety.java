package com.quararen.removed.structure;

import com.quararen.removed.memory.HerobrineWorldState;
import com.quararen.removed.memory.place.MineLearning;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.AbstractChestBlock;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.StainedGlassBlock;
import net.minecraft.world.level.block.StainedGlassPaneBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * What the mod may change in the world. Every structure, seal, strip, dig and trace asks here
 * before it writes a block: player-placed (protected) cells, block entities, unbreakable blocks
 * and unloaded cells are never touched, and only natural terrain is carved.
 */
public final class StructureSafety {

    private StructureSafety() {}

    /**
     * A loaded cell that no player is known to have placed, that holds no block entity and that
     * survival mining could break. Air counts, so placing into an open cell asks here too.
     */
    public static boolean mayModify(ServerLevel level, BlockPos pos) {
        // The block state is never read in an unloaded chunk, so a check never generates terrain.
        if (!level.isLoaded(pos)) {
            return false;
        }
        if (HerobrineWorldState.get(level.getServer()).protectedBlocks().isProtected(level.dimension(), pos)) {
            return false;
        }
        BlockState state = level.getBlockState(pos);
        // Chests, furnaces, signs and the like hold a block entity. Overwriting one would destroy
        // its contents.
        if (state.hasBlockEntity()) {
            return false;
        }
        // A negative destroy speed marks bedrock, barriers, portal frames and other unbreakable
        // blocks.
        return state.getDestroySpeed(level, pos) >= 0.0F;
    }

    /** True only if {@link #mayModify} accepts every cell. An empty list is accepted. */
    public static boolean mayModifyAll(ServerLevel level, List<BlockPos> cells) {
        for (BlockPos pos : cells) {
            if (!mayModify(level, pos)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Whether a footprint may be carved as a whole. Loaded air is accepted as it is (carving leaves
     * it untouched); every other cell must pass {@link #mayModify} and must not look player-built.
     * Ores are left standing by the carve, so a footprint that would leave more of them in the
     * walls of the cut than StructureDefaults allows is refused. Liquids are not judged here; the
     * evidence type rejects them with its own reason.
     */
    public static boolean mayCarveFootprint(ServerLevel level, List<BlockPos> footprint) {
        int ores = 0;
        for (BlockPos pos : footprint) {
            if (!level.isLoaded(pos)) {
                return false;
            }
            BlockState state = level.getBlockState(pos);
            if (state.isAir()) {
                continue;
            }
            if (!mayModify(level, pos) || looksPlayerBuilt(state)) {
                return false;
            }
            // excavationBlock accepts base stone and ores; base stone is carvable, so what remains
            // is an ore.
            if (MineLearning.excavationBlock(state, false) && !isPreferredCarvable(state)
                    && ++ores > StructureDefaults.MAX_UNCARVED_ORE_CELLS) {
                return false;
            }
        }
        return true;
    }

    /**
     * Natural terrain the mod likes to cut through: overworld and nether base stone (stone,
     * deepslate, granite, tuff, netherrack, basalt...), dirt-like ground, gravel and sand. Ores and
     * player blocks are in none of these, so they are never preferred.
     */
    public static boolean isPreferredCarvable(BlockState state) {
        return state.is(BlockTags.BASE_STONE_OVERWORLD) || state.is(BlockTags.BASE_STONE_NETHER)
                || state.is(BlockTags.DIRT) || state.is(Blocks.GRAVEL) || state.is(Blocks.SAND);
    }

    /**
     * An open passage cell that a seal may fill: loaded, dry, air or replaceable, and allowed by
     * {@link #mayModify}. A protected open cell is refused, so a single mark keeps a whole plug out.
     */
    public static boolean mayFillPassage(ServerLevel level, BlockPos pos) {
        if (!level.isLoaded(pos)) {
            return false;
        }
        BlockState state = level.getBlockState(pos);
        // A waterlogged block is replaceable-looking but still carries water, so the fluid state
        // is checked as well.
        if (state.liquid() || !level.getFluidState(pos).isEmpty()) {
            return false;
        }
        if (!state.isAir() && !state.canBeReplaced()) {
            return false;
        }
        return mayModify(level, pos);
    }

    /**
     * Something standing in a passage that marks it as used: a block entity (chest, furnace,
     * barrel...) or any block that is not a full cube (torch, rail, ladder, fence, slab...). Full
     * walls of stone or cobblestone only bound the opening, and air and liquids are judged
     * elsewhere.
     */
    public static boolean isPassageObstruction(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (state.isAir() || state.liquid()) {
            return false;
        }
        return state.hasBlockEntity() || !state.isCollisionShapeFullBlock(level, pos);
    }

    /**
     * Whether {@code center} lies in a dense player build: at least 10 player-built or protected
     * cells in the 9x9x9 cube around it. Unloaded cells do not count.
     */
    public static boolean isDensePlayerBuild(ServerLevel level, BlockPos center) {
        var protectedBlocks = HerobrineWorldState.get(level.getServer()).protectedBlocks();
        int radius = StructureDefaults.DENSE_BUILD_RADIUS;
        int threshold = StructureDefaults.DENSE_BUILD_THRESHOLD;
        int found = 0;
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dy = -radius; dy <= radius; dy++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    cursor.set(center.getX() + dx, center.getY() + dy, center.getZ() + dz);
                    if (!level.isLoaded(cursor)) {
                        continue;
                    }
                    // A known placed block counts even when it is plain stone, and a block that
                    // looks built counts even when it predates the tracker.
                    if (looksPlayerBuilt(level.getBlockState(cursor))
                            || protectedBlocks.isProtected(level.dimension(), cursor)) {
                        found++;
                        // Stops counting as soon as the threshold is reached.
                        if (found >= threshold) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Blocks that ordinary terrain does not generate and players build with: planks, cobblestone,
     * glass and panes, wool, beds, doors, trapdoors, fences, gates, walls, stairs, torches,
     * farmland, and the workstations and containers of a base. Judged from the state alone, so the
     * client can use it too.
     */
    public static boolean looksPlayerBuilt(BlockState state) {
        Block block = state.getBlock();
        if (block instanceof AbstractChestBlock || block instanceof BarrelBlock || block instanceof AbstractFurnaceBlock
                || block instanceof StairBlock || block instanceof StainedGlassBlock
                || block instanceof StainedGlassPaneBlock) {
            return true;
        }
        return state.is(BlockTags.PLANKS) || state.is(BlockTags.WOOL) || state.is(BlockTags.BEDS)
                || state.is(BlockTags.DOORS) || state.is(BlockTags.TRAPDOORS) || state.is(BlockTags.FENCES)
                || state.is(BlockTags.FENCE_GATES) || state.is(BlockTags.WALLS)
                || state.is(Blocks.COBBLESTONE) || state.is(Blocks.GLASS) || state.is(Blocks.GLASS_PANE)
                || state.is(Blocks.CRAFTING_TABLE) || state.is(Blocks.FARMLAND)
                || state.is(Blocks.TORCH) || state.is(Blocks.WALL_TORCH);
    }
}
