// Stand-in for Minecraft's BarrelBlock, written from the mod's calls (only instanceof checks).
package net.minecraft.world.level.block;

public class BarrelBlock extends Block {
    public BarrelBlock(Properties properties) {
        super(properties);
    }
}
