// Stand-in for Minecraft's ClientGamePacketListener, written from the mod's calls.
package net.minecraft.network.protocol.game;

/** The client side of the game protocol (a type tag for clientbound packets). */
public interface ClientGamePacketListener {
}
