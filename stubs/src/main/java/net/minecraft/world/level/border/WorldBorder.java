// Stand-in for Minecraft's WorldBorder, written from the mod's calls (a fixed square around 0,0).
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;

public final class WorldBorder {
    private final double size;

    public WorldBorder(double size) {
        this.size = size;
    }

    public boolean isWithinBounds(BlockPos pos) {
        double half = size / 2.0;
        return pos.getX() + 1 > -half && pos.getX() < half && pos.getZ() + 1 > -half && pos.getZ() < half;
    }
}
