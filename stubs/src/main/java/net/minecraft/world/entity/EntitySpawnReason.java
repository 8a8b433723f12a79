// Stand-in for Minecraft's EntitySpawnReason, written from the mod's calls.
package net.minecraft.world.entity;

public enum EntitySpawnReason {
    COMMAND
}
