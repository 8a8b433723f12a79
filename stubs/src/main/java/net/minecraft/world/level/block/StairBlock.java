// Stand-in for Minecraft's StairBlock, written from the mod's calls (only instanceof checks).
package net.minecraft.world.level.block;

public class StairBlock extends Block {
    public StairBlock(Properties properties) {
        super(properties);
    }
}
