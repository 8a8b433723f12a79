// Stand-in for Minecraft's EntityDimensions, written from the mod's calls.
package net.minecraft.world.entity;

public record EntityDimensions(float width, float height, float eyeHeight) {
}
