package com.quararen.removed.world;

import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

/** Block-only sight lines: no entity, visual block shapes, fluids ignored. */
public final class BlockSightline {

    private BlockSightline() {}

    /**
     * A ray from {@code from} to {@code to} that only blocks stop. A clip with it either misses
     * (the line is clear) or hits the first block whose visual shape crosses the line.
     */
    public static ClipContext between(Vec3 from, Vec3 to) {
        return new ClipContext(from, to, ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, CollisionContext.empty());
    }
}
