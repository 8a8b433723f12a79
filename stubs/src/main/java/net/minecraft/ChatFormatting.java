// Stand-in for Minecraft's ChatFormatting, written from the mod's calls.
package net.minecraft;

public enum ChatFormatting {
    GRAY(0xAAAAAA);

    private final int color;

    ChatFormatting(int color) {
        this.color = color;
    }

    public Integer getColor() { return color; }
}
