// Stand-in for Minecraft's TrapDoorBlock, written from the mod's calls (only instanceof checks).
package net.minecraft.world.level.block;

public class TrapDoorBlock extends Block {
    public TrapDoorBlock(Properties properties) {
        super(properties);
    }
}
