// Stand-in for Minecraft's OverlayTexture, written from the mod's calls.
package net.minecraft.client.renderer.texture;

public final class OverlayTexture {
    /** No hurt tint (u 0) and no white flash (v 10), packed as v << 16 | u. */
    public static final int NO_OVERLAY = 10 << 16;

    private OverlayTexture() {
    }
}
