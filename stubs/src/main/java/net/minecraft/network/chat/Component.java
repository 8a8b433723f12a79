// Stand-in for Minecraft's Component, written from the mod's calls.
package net.minecraft.network.chat;

/** Chat text; only the plain string and a colour are kept. */
public interface Component {
    String getString();

    static MutableComponent literal(String text) { return new MutableComponent(text); }
}
