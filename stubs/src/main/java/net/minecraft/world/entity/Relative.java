// Stand-in for Minecraft's Relative, written from the mod's calls.
package net.minecraft.world.entity;

public enum Relative {
    X, Y, Z, Y_ROT, X_ROT
}
