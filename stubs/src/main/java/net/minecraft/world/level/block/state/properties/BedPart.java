// Stand-in for Minecraft's BedPart, written from the mod's calls.
package net.minecraft.world.level.block.state.properties;

public enum BedPart {
    HEAD,
    FOOT
}
