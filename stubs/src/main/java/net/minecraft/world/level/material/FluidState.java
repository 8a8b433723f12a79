// Stand-in for Minecraft's FluidState, written from the mod's calls.
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Each Fluid builds one source state here; the game's level and falling properties are absent.
 */
public final class FluidState {
    private final Fluid fluid;
    private final boolean source;
    private final int amount;

    FluidState(Fluid fluid, boolean source, int amount) {
        this.fluid = fluid;
        this.source = source;
        this.amount = amount;
    }

    public Fluid getType() {
        return fluid;
    }

    public boolean isEmpty() {
        return fluid == Fluids.EMPTY;
    }

    public boolean isSource() {
        return source && !isEmpty();
    }

    public boolean is(TagKey<Fluid> tag) {
        return fluid.is(tag);
    }

    /** Full height under the same fluid, otherwise its own level (8/9 for a source). */
    public float getHeight(BlockGetter level, BlockPos pos) {
        return level.getFluidState(pos.above()).getType() == fluid ? 1.0F : amount / 9.0F;
    }

    public VoxelShape getShape(BlockGetter level, BlockPos pos) {
        if (isEmpty()) return Shapes.empty();
        float height = getHeight(level, pos);
        return height >= 1.0F ? Shapes.block() : Shapes.box(0, 0, 0, 1, height, 1);
    }

    @Override
    public String toString() {
        return "FluidState{" + fluid + (source ? "" : ", amount=" + amount) + "}";
    }
}
