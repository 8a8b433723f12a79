// Stand-in for Minecraft's Fluid, written from the mod's calls.
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;

public class Fluid {
    private final String name;
    private final TagKey<Fluid> tag;
    private final FluidState source;

    Fluid(String name, TagKey<Fluid> tag) {
        this.name = name;
        this.tag = tag;
        this.source = new FluidState(this, true, tag == null ? 0 : 8);
    }

    public FluidState defaultFluidState() {
        return source;
    }

    /**
     * One tag per fluid here, not the game's registry tags.
     */
    boolean is(TagKey<Fluid> tag) {
        return this.tag != null && this.tag.equals(tag);
    }

    @Override
    public String toString() {
        return name;
    }
}
