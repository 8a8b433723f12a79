// Stand-in for Minecraft's RegistryFriendlyByteBuf, written from the mod's calls.
package net.minecraft.network;

/** The buffer payloads are encoded into; the mod's codecs need no registry access from it. */
public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
    public RegistryFriendlyByteBuf() {
    }
}
