// Stand-in for Minecraft's CropBlock, written from the mod's calls (only instanceof checks).
package net.minecraft.world.level.block;

public class CropBlock extends Block {
    public CropBlock(Properties properties) {
        super(properties.noCollision().instabreak());
    }
}
