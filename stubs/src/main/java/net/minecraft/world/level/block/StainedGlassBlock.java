// Stand-in for Minecraft's StainedGlassBlock, written from the mod's calls (only instanceof checks).
package net.minecraft.world.level.block;

public class StainedGlassBlock extends Block {
    public StainedGlassBlock(Properties properties) {
        super(properties);
    }
}
