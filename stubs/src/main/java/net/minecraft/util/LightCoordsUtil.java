// Stand-in for Minecraft's LightCoordsUtil, written from the mod's calls.
package net.minecraft.util;

public final class LightCoordsUtil {
    private LightCoordsUtil() {
    }

    /** Packs block and sky light (0..15) into one int: block in bits 4-7, sky in bits 20-23. */
    public static int pack(int block, int sky) { return (block & 15) << 4 | (sky & 15) << 20; }
}
