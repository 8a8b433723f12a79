// Stand-in for Minecraft's Attributes, written from the mod's calls.
package net.minecraft.world.entity.ai.attributes;

public final class Attributes {
    public static final Attribute MAX_HEALTH = new Attribute("attribute.name.max_health", 20.0);
    public static final Attribute MOVEMENT_SPEED = new Attribute("attribute.name.movement_speed", 0.7);
    public static final Attribute JUMP_STRENGTH = new Attribute("attribute.name.jump_strength", 0.42);
    public static final Attribute STEP_HEIGHT = new Attribute("attribute.name.step_height", 0.6);
    public static final Attribute FOLLOW_RANGE = new Attribute("attribute.name.follow_range", 32.0);

    private Attributes() {
    }
}
