// Stand-in for Minecraft's SectionPos, written from the mod's calls.
package net.minecraft.core;

public final class SectionPos {
    private SectionPos() {
    }

    public static int blockToSectionCoord(int block) { return block >> 4; }

}
