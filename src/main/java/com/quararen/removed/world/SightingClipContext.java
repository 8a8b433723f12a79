package com.quararen.removed.world;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A sighting ray with no entity behind it: visual block shapes, fluids ignored, and leaves always
 * solid, so a canopy or hedge hides whatever stands behind it.
 */
public class SightingClipContext extends ClipContext {

    public SightingClipContext(Vec3 from, Vec3 to, CollisionContext collisionContext) {
        super(from, to, ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, collisionContext);
    }

    @Override
    public VoxelShape getBlockShape(BlockState state, BlockGetter getter, BlockPos pos) {
        // Leaves count as a full cube whatever their visual shape, so a leaf screen blocks the
        // ray. Everything else keeps its visual shape, and glass stays see-through.
        return state.is(BlockTags.LEAVES) ? Shapes.block() : super.getBlockShape(state, getter, pos);
    }
}
