// Stand-in for Minecraft's per-colour block family (Blocks.BED.red()), written from the mod's calls.
package net.minecraft.world.level.block;

public final class ColoredBlocks {
    private final Block red;

    ColoredBlocks(Block red) {
        this.red = red;
    }

    public Block red() {
        return red;
    }
}
