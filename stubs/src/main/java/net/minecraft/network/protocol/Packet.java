// Stand-in for Minecraft's Packet, written from the mod's calls.
package net.minecraft.network.protocol;

/** A game packet; in-process connections keep the packets sent to them instead of encoding them. */
public interface Packet<T> {
}
