// Stand-in for Minecraft's CollisionContext, written from the mod's calls.
package net.minecraft.world.phys.shapes;

import net.minecraft.world.entity.Entity;

/** Who is colliding; the stand-in's shapes do not depend on it. */
public interface CollisionContext {
    static CollisionContext empty() { return EntityCollisionContext.EMPTY; }

    static CollisionContext of(Entity entity) { return new EntityCollisionContext(entity); }

    record EntityCollisionContext(Entity entity) implements CollisionContext {
        static final EntityCollisionContext EMPTY = new EntityCollisionContext(null);
    }
}
