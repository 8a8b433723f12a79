// Stand-in for Minecraft's Cow, written from the mod's calls.
package net.minecraft.world.entity.animal.cow;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

/**
 * Registers no goals, unlike Minecraft's cow, which wanders, panics and breeds.
 */
public class Cow extends PathfinderMob {
    static {
        DefaultAttributes.register(EntityTypes.COW, Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 10.0).add(Attributes.MOVEMENT_SPEED, 0.2).build());
    }

    public Cow(EntityType<? extends Cow> type, Level level) {
        super(type, level);
    }
}
