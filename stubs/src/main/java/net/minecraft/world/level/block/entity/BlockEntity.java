// Stand-in for Minecraft's BlockEntity (the stand-in keeps no block entity data; the type is passed through events).
package net.minecraft.world.level.block.entity;

public abstract class BlockEntity {
}
