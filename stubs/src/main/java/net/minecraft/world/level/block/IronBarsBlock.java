// Stand-in for Minecraft's IronBarsBlock (bars and panes), written from the mod's calls.
package net.minecraft.world.level.block;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class IronBarsBlock extends Block {
    public IronBarsBlock(Properties properties) {
        super(properties.noOcclusion());
    }

    @Override
    protected void createBlockStateDefinition(List<Property<?>> builder) {
        // Minecraft also stores the four side connections in the state; this stub keeps only
        // WATERLOGGED and reads the neighbours on each getShape call.
        builder.add(BlockStateProperties.WATERLOGGED);
    }

    /** A centre post plus an arm toward each neighbour it attaches to (panes, bars, full faces). */
    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos) {
        VoxelShape shape = box(7, 0, 7, 9, 16, 9);
        for (Direction side : new Direction[] {Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST}) {
            BlockPos next = pos.relative(side);
            BlockState neighbour = level.getBlockState(next);
            boolean attaches = neighbour.getBlock() instanceof IronBarsBlock
                    || !(neighbour.getBlock() instanceof IronBarsBlock) && neighbour.isSolidRender();
            if (!attaches) continue;
            shape = Shapes.or(shape, switch (side) {
                case NORTH -> box(7, 0, 0, 9, 16, 7);
                case SOUTH -> box(7, 0, 9, 9, 16, 16);
                case WEST -> box(0, 0, 7, 7, 16, 9);
                default -> box(9, 0, 7, 16, 16, 9);
            });
        }
        return shape;
    }
}
