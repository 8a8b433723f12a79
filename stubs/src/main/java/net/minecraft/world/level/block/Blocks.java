// Stand-in for Minecraft's Blocks, written from the mod's calls (plus the birch used by TreeFeatures).
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block.Properties;
import net.minecraft.world.level.material.Fluids;

public final class Blocks {
    public static final Block AIR = register("air", new Block(Properties.of().air()));
    public static final Block CAVE_AIR = register("cave_air", new Block(Properties.of().air()));
    public static final Block STONE = register("stone", new Block(Properties.of()), BlockTags.BASE_STONE_OVERWORLD);
    public static final Block COBBLESTONE = register("cobblestone", new Block(Properties.of()));
    public static final Block GRASS_BLOCK = register("grass_block", new Block(Properties.of().sound(SoundType.GRASS)), BlockTags.DIRT);
    public static final Block DIRT = register("dirt", new Block(Properties.of().sound(SoundType.GRAVEL)), BlockTags.DIRT);
    public static final Block COARSE_DIRT = register("coarse_dirt", new Block(Properties.of().sound(SoundType.GRAVEL)), BlockTags.DIRT);
    public static final Block PODZOL = register("podzol", new Block(Properties.of().sound(SoundType.GRASS)), BlockTags.DIRT);
    public static final Block GRAVEL = register("gravel", new Block(Properties.of().sound(SoundType.GRAVEL)));
    public static final Block SAND = register("sand", new Block(Properties.of().sound(SoundType.SAND)));
    public static final Block NETHERRACK = register("netherrack", new Block(Properties.of()), BlockTags.BASE_STONE_NETHER);
    public static final Block MAGMA_BLOCK = register("magma_block", new Block(Properties.of().lightLevel(3)));
    public static final Block GOLD_BLOCK = register("gold_block", new Block(Properties.of().sound(SoundType.METAL)));
    public static final Block TNT = register("tnt", new Block(Properties.of().sound(SoundType.GRASS)));
    public static final Block CRAFTING_TABLE = register("crafting_table", new Block(Properties.of().sound(SoundType.WOOD)));
    public static final Block FURNACE = register("furnace", new FurnaceBlock(Properties.of().hasBlockEntity()));
    public static final Block CHEST = register("chest", new ChestBlock(Properties.of().hasBlockEntity()));
    /**
     * The ender chest is a ChestBlock in this stub, so instanceof ChestBlock checks match it,
     * unlike the game's EnderChestBlock.
     */
    public static final Block ENDER_CHEST = register("ender_chest", new ChestBlock(Properties.of().hasBlockEntity()));
    public static final Block OAK_PLANKS = register("oak_planks", new Block(Properties.of().sound(SoundType.WOOD)), BlockTags.PLANKS);
    public static final Block OAK_LOG = register("oak_log", new Block(Properties.of().sound(SoundType.WOOD)),
            BlockTags.LOGS, BlockTags.OVERWORLD_NATURAL_LOGS);
    public static final Block BIRCH_LOG = register("birch_log", new Block(Properties.of().sound(SoundType.WOOD)),
            BlockTags.LOGS, BlockTags.OVERWORLD_NATURAL_LOGS);
    public static final Block MANGROVE_LOG = register("mangrove_log", new Block(Properties.of().sound(SoundType.WOOD)),
            BlockTags.LOGS, BlockTags.OVERWORLD_NATURAL_LOGS);
    public static final Block MANGROVE_WOOD = register("mangrove_wood", new Block(Properties.of().sound(SoundType.WOOD)), BlockTags.LOGS);
    public static final Block STRIPPED_MANGROVE_LOG = register("stripped_mangrove_log", new Block(Properties.of().sound(SoundType.WOOD)), BlockTags.LOGS);
    public static final Block STRIPPED_MANGROVE_WOOD = register("stripped_mangrove_wood", new Block(Properties.of().sound(SoundType.WOOD)), BlockTags.LOGS);
    public static final Block MANGROVE_ROOTS = register("mangrove_roots", new Block(Properties.of().noOcclusion().sound(SoundType.WOOD)));
    public static final Block MUDDY_MANGROVE_ROOTS = register("muddy_mangrove_roots", new Block(Properties.of().sound(SoundType.GRAVEL)), BlockTags.DIRT);
    public static final Block OAK_LEAVES = register("oak_leaves", new LeavesBlock(Properties.of()), BlockTags.LEAVES);
    public static final Block BIRCH_LEAVES = register("birch_leaves", new LeavesBlock(Properties.of()), BlockTags.LEAVES);
    public static final Block OAK_DOOR = register("oak_door", new DoorBlock(Properties.of().noOcclusion().sound(SoundType.WOOD)), BlockTags.DOORS);
    public static final ColoredBlocks BED = new ColoredBlocks(
            register("red_bed", new BedBlock(Properties.of().hasBlockEntity().sound(SoundType.WOOD)), BlockTags.BEDS));
    public static final Block FARMLAND = register("farmland", new FarmlandBlock(Properties.of().sound(SoundType.GRAVEL)));
    public static final Block GLASS = register("glass", new Block(Properties.of().noOcclusion().sound(SoundType.GLASS)), BlockTags.IMPERMEABLE);
    public static final Block GLASS_PANE = register("glass_pane", new IronBarsBlock(Properties.of().sound(SoundType.GLASS)));
    public static final Block IRON_BARS = register("iron_bars", new IronBarsBlock(Properties.of().sound(SoundType.METAL)));
    /**
     * The collision box also serves as the outline here, while the game's cactus outline reaches
     * the full block height.
     */
    public static final Block CACTUS = register("cactus", new Block(Properties.of().noOcclusion().shape(Block.box(1, 0, 1, 15, 15, 15))));
    public static final Block CAMPFIRE = register("campfire", new Block(Properties.of().hasBlockEntity().lightLevel(15).noOcclusion().shape(Block.box(0, 0, 0, 16, 7, 16)).sound(SoundType.WOOD)));
    public static final Block SOUL_CAMPFIRE = register("soul_campfire", new Block(Properties.of().hasBlockEntity().lightLevel(10).noOcclusion().shape(Block.box(0, 0, 0, 16, 7, 16)).sound(SoundType.WOOD)));
    public static final Block FIRE = register("fire", new BaseFireBlock(Properties.of().lightLevel(15)));
    public static final Block SOUL_FIRE = register("soul_fire", new BaseFireBlock(Properties.of().lightLevel(10)));
    public static final Block WATER = register("water", new Block(Properties.of().liquid(Fluids.WATER)));
    public static final Block LAVA = register("lava", new Block(Properties.of().lightLevel(15).liquid(Fluids.LAVA)));
    public static final Block SHORT_GRASS = register("short_grass", plant(Block.box(2, 0, 2, 14, 13, 14), true));
    public static final Block FERN = register("fern", plant(Block.box(2, 0, 2, 14, 13, 14), true));
    public static final Block TALL_GRASS = register("tall_grass", new DoublePlantBlock(Properties.of()));
    public static final Block LARGE_FERN = register("large_fern", new DoublePlantBlock(Properties.of()));
    public static final Block WITHER_ROSE = register("wither_rose", plant(Block.box(5, 0, 5, 11, 10, 11), false), BlockTags.FLOWERS);
    public static final Block SWEET_BERRY_BUSH = register("sweet_berry_bush", plant(Block.box(3, 0, 3, 13, 8, 13), false));
    public static final Block COBWEB = register("cobweb", new Block(Properties.of().noCollision()));
    public static final Block POWDER_SNOW = register("powder_snow", new Block(Properties.of().noCollision()));
    public static final Block REDSTONE_WIRE = register("redstone_wire", new Block(Properties.of().noCollision().instabreak().shape(Block.box(0, 0, 0, 16, 1, 16))));
    public static final Block REDSTONE_TORCH = register("redstone_torch", new Block(Properties.of().instabreak().lightLevel(7).noCollision().shape(Block.box(6, 0, 6, 10, 10, 10)).sound(SoundType.WOOD)));
    public static final Block TORCH = register("torch", new Block(Properties.of().noCollision().instabreak().lightLevel(14)
            .shape(Block.box(6, 0, 6, 10, 10, 10)).sound(SoundType.WOOD)));
    /**
     * This stub uses one centred shape with no facing, while the game's wall torch shape depends
     * on the wall it hangs on.
     */
    public static final Block WALL_TORCH = register("wall_torch", new Block(Properties.of().noCollision().instabreak().lightLevel(14)
            .shape(Block.box(5.5, 3, 5.5, 10.5, 13.5, 10.5)).sound(SoundType.WOOD)));
    public static final Block REDSTONE_WALL_TORCH = register("redstone_wall_torch", new RedstoneWallTorchBlock(Properties.of().lightLevel(7)));
    public static final Block COAL_ORE = register("coal_ore", new Block(Properties.of()));
    public static final Block IRON_ORE = register("iron_ore", new Block(Properties.of()));
    public static final Block COPPER_ORE = register("copper_ore", new Block(Properties.of()));
    public static final Block GOLD_ORE = register("gold_ore", new Block(Properties.of()));
    public static final Block REDSTONE_ORE = register("redstone_ore", new Block(Properties.of()));
    public static final Block LAPIS_ORE = register("lapis_ore", new Block(Properties.of()));
    public static final Block EMERALD_ORE = register("emerald_ore", new Block(Properties.of()));
    public static final Block DIAMOND_ORE = register("diamond_ore", new Block(Properties.of()));
    public static final Block DEEPSLATE_COAL_ORE = register("deepslate_coal_ore", new Block(Properties.of()));
    public static final Block DEEPSLATE_IRON_ORE = register("deepslate_iron_ore", new Block(Properties.of()));
    public static final Block DEEPSLATE_COPPER_ORE = register("deepslate_copper_ore", new Block(Properties.of()));
    public static final Block DEEPSLATE_GOLD_ORE = register("deepslate_gold_ore", new Block(Properties.of()));
    public static final Block DEEPSLATE_REDSTONE_ORE = register("deepslate_redstone_ore", new Block(Properties.of()));
    public static final Block DEEPSLATE_LAPIS_ORE = register("deepslate_lapis_ore", new Block(Properties.of()));
    public static final Block DEEPSLATE_EMERALD_ORE = register("deepslate_emerald_ore", new Block(Properties.of()));
    public static final Block DEEPSLATE_DIAMOND_ORE = register("deepslate_diamond_ore", new Block(Properties.of()));
    public static final Block NETHER_GOLD_ORE = register("nether_gold_ore", new Block(Properties.of()));
    public static final Block NETHER_QUARTZ_ORE = register("nether_quartz_ore", new Block(Properties.of()));
    public static final Block ANCIENT_DEBRIS = register("ancient_debris", new Block(Properties.of().sound(SoundType.METAL)));

    private Blocks() {
    }

    private static Block plant(net.minecraft.world.phys.shapes.VoxelShape shape, boolean replaceable) {
        Properties properties = Properties.of().noCollision().instabreak().shape(shape).sound(SoundType.GRASS);
        return new Block(replaceable ? properties.replaceable() : properties);
    }

    @SafeVarargs
    private static Block register(String name, Block block, TagKey<Block>... tags) {
        block.name = "minecraft:" + name;
        // Tags are fixed at registration in this stub, while the game loads block tags from data
        // packs.
        block.tags.addAll(java.util.List.of(tags));
        return Registry.register(BuiltInRegistries.BLOCK, Identifier.withDefaultNamespace(name), block);
    }
}
