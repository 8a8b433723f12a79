// Stand-in for Minecraft's EntitySpawnReason, written from the mod's calls.
package net.minecraft.world.entity;

public enum EntitySpawnReason {
    NATURAL, SPAWN_ITEM_USE, COMMAND, EVENT, LOAD
}
