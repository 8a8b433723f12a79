// Stand-in for Minecraft's Attributes, written from the mod's calls.
package net.minecraft.world.entity.ai.attributes;

/**
 * Unlike Minecraft's ranged attributes, these keep no bounds.
 */
public final class Attributes {
    public static final Attribute MAX_HEALTH = new Attribute(20.0);
    public static final Attribute MOVEMENT_SPEED = new Attribute(0.7);
    public static final Attribute JUMP_STRENGTH = new Attribute(0.42);
    public static final Attribute STEP_HEIGHT = new Attribute(0.6);
    public static final Attribute FOLLOW_RANGE = new Attribute(32.0);

    private Attributes() {
    }
}
