// Stand-in for Minecraft's ChestBlock (also used for the ender chest), written from the mod's calls.
package net.minecraft.world.level.block;

public class ChestBlock extends AbstractChestBlock {
    public ChestBlock(Properties properties) {
        super(properties);
    }
}
