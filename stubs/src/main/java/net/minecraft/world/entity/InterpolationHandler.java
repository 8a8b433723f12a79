// Stand-in for Minecraft's InterpolationHandler, written from the mod's calls.
package net.minecraft.world.entity;

/** Nothing here interpolates positions over ticks, so there is never a pending step to cancel. */
public class InterpolationHandler {
    public void cancel() {
    }
}
