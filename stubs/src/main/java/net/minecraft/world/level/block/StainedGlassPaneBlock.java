// Stand-in for Minecraft's StainedGlassPaneBlock, written from the mod's calls (only instanceof checks).
package net.minecraft.world.level.block;

public class StainedGlassPaneBlock extends IronBarsBlock {
    public StainedGlassPaneBlock(Properties properties) {
        super(properties);
    }
}
