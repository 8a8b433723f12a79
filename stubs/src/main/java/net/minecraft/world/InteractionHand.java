// Stand-in for Minecraft's InteractionHand, written from the mod's calls.
package net.minecraft.world;

public enum InteractionHand {
    MAIN_HAND
}
