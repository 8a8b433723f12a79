// Stand-in for Minecraft's AbstractFurnaceBlock, written from the mod's calls.
package net.minecraft.world.level.block;

public abstract class AbstractFurnaceBlock extends Block {
    protected AbstractFurnaceBlock(Properties properties) {
        super(properties);
    }
}
