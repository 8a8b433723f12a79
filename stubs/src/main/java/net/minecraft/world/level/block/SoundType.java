// Stand-in for Minecraft's SoundType, written from the mod's calls.
package net.minecraft.world.level.block;

import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;

public final class SoundType {
    public static final SoundType STONE = new SoundType("stone");
    public static final SoundType GRASS = new SoundType("grass");
    public static final SoundType GRAVEL = new SoundType("gravel");
    public static final SoundType SAND = new SoundType("sand");
    public static final SoundType WOOD = new SoundType("wood");
    public static final SoundType GLASS = new SoundType("glass");
    public static final SoundType METAL = new SoundType("metal");

    /**
     * Minecraft's SoundType also holds break, place and hit sounds, volume and pitch; this stub
     * has only step and fall sounds.
     */
    private final SoundEvent stepSound;
    private final SoundEvent fallSound;

    private SoundType(String material) {
        stepSound = SoundEvent.createVariableRangeEvent(Identifier.withDefaultNamespace("block." + material + ".step"));
        fallSound = SoundEvent.createVariableRangeEvent(Identifier.withDefaultNamespace("block." + material + ".fall"));
    }

    public SoundEvent getStepSound() {
        return stepSound;
    }

    public SoundEvent getFallSound() {
        return fallSound;
    }
}
