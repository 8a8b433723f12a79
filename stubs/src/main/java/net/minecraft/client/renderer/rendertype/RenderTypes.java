// Stand-in for Minecraft's RenderTypes, written from the mod's calls.
package net.minecraft.client.renderer.rendertype;

import net.minecraft.resources.Identifier;

public final class RenderTypes {
    private static final RenderType DEBUG_QUADS = new RenderType("debug_quads", null);

    private RenderTypes() {
    }

    public static RenderType eyes(Identifier texture) {
        return new RenderType("eyes", texture);
    }

    public static RenderType debugQuads() {
        return DEBUG_QUADS;
    }
}
