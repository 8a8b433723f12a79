// Stand-in for Minecraft's GameType, written from the mod's calls.
package net.minecraft.world.level;

public enum GameType {
    SURVIVAL,
    CREATIVE,
    SPECTATOR
}
