// Stand-in for Minecraft's FurnaceBlock, written from the mod's calls.
package net.minecraft.world.level.block;

public class FurnaceBlock extends AbstractFurnaceBlock {
    public FurnaceBlock(Properties properties) {
        super(properties);
    }
}
