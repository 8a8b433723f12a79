package com.quararen.removed.world;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A sighting ray with no entity behind it: visual block shapes, fluids ignored. Leaves block it,
 * so a canopy or hedge hides whatever stands behind it; glass, panes and bars do not.
 */
public class SightingClipContext extends ClipContext {

    public SightingClipContext(Vec3 from, Vec3 to, CollisionContext collisionContext) {
        super(from, to, ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, collisionContext);
    }

    @Override
    public VoxelShape getBlockShape(BlockState state, BlockGetter getter, BlockPos pos) {
        // Window material gets an empty shape, so a body behind glass or bars still counts as seen.
        return WindowSightings.isWindowMaterial(state) ? Shapes.empty() : super.getBlockShape(state, getter, pos);
    }
}
