// Stand-in for Minecraft's FarmlandBlock, written from the mod's calls.
package net.minecraft.world.level.block;

public class FarmlandBlock extends Block {
    public FarmlandBlock(Properties properties) {
        super(properties.shape(box(0, 0, 0, 16, 15, 16)).noOcclusion());
    }
}
