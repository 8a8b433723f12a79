// Stand-in for Minecraft's BlockTags, written from the mod's calls; members are listed in Blocks.
package net.minecraft.tags;

import net.minecraft.world.level.block.Block;

/**
 * These keys carry no registry, so each equals any tag key of the same path; Minecraft's keys also
 * record the block registry.
 */
public final class BlockTags {
    public static final TagKey<Block> BASE_STONE_NETHER = TagKey.create("base_stone_nether");
    public static final TagKey<Block> BASE_STONE_OVERWORLD = TagKey.create("base_stone_overworld");
    public static final TagKey<Block> BEDS = TagKey.create("beds");
    public static final TagKey<Block> CROPS = TagKey.create("crops");
    public static final TagKey<Block> DIRT = TagKey.create("dirt");
    public static final TagKey<Block> DOORS = TagKey.create("doors");
    public static final TagKey<Block> FENCES = TagKey.create("fences");
    public static final TagKey<Block> FENCE_GATES = TagKey.create("fence_gates");
    public static final TagKey<Block> FLOWERS = TagKey.create("flowers");
    public static final TagKey<Block> IMPERMEABLE = TagKey.create("impermeable");
    public static final TagKey<Block> LEAVES = TagKey.create("leaves");
    public static final TagKey<Block> LOGS = TagKey.create("logs");
    public static final TagKey<Block> OVERWORLD_NATURAL_LOGS = TagKey.create("overworld_natural_logs");
    public static final TagKey<Block> PLANKS = TagKey.create("planks");
    public static final TagKey<Block> TRAPDOORS = TagKey.create("trapdoors");
    public static final TagKey<Block> WALLS = TagKey.create("walls");
    public static final TagKey<Block> WOODEN_FENCES = TagKey.create("wooden_fences");
    public static final TagKey<Block> WOOL = TagKey.create("wool");

    private BlockTags() {
    }
}
