// Stand-in for Minecraft's FluidTags, written from the mod's calls; members are listed in Fluids.
package net.minecraft.tags;

import net.minecraft.world.level.material.Fluid;

public final class FluidTags {
    public static final TagKey<Fluid> WATER = TagKey.create("water");
    public static final TagKey<Fluid> LAVA = TagKey.create("lava");

    private FluidTags() {
    }
}
