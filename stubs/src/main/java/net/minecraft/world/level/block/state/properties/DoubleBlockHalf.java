// Stand-in for Minecraft's DoubleBlockHalf, written from the mod's calls.
package net.minecraft.world.level.block.state.properties;

public enum DoubleBlockHalf {
    UPPER,
    LOWER
}
