// Stand-in for Minecraft's DataFixTypes, written from the mod's calls.
package net.minecraft.util.datafix;

public enum DataFixTypes {
    LEVEL
}
