// Stand-in for Minecraft's DoorBlock, written from the mod's calls.
package net.minecraft.world.level.block;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.shapes.VoxelShape;

public class DoorBlock extends Block {
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final BooleanProperty OPEN = BlockStateProperties.OPEN;
    public static final EnumProperty<DoubleBlockHalf> HALF = BlockStateProperties.DOUBLE_BLOCK_HALF;

    public DoorBlock(Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(HALF, DoubleBlockHalf.LOWER));
    }

    @Override
    protected void createBlockStateDefinition(List<Property<?>> builder) {
        // Only FACING, OPEN and HALF are defined; Minecraft's door also has HINGE and POWERED, and
        // its open shape follows the hinge, while getShape here always takes the clockwise side,
        // the one Minecraft gives a left-hinged door.
        builder.addAll(List.of(FACING, OPEN, HALF));
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos) {
        Direction facing = state.getValue(FACING);
        return panel(state.getValue(OPEN) ? facing.getClockWise() : facing.getOpposite(), 3);
    }

    /** A slab of the given thickness (in sixteenths) against one side of the cell. */
    static VoxelShape panel(Direction side, double thickness) {
        return switch (side) {
            case NORTH -> box(0, 0, 0, 16, 16, thickness);
            case SOUTH -> box(0, 0, 16 - thickness, 16, 16, 16);
            case WEST -> box(0, 0, 0, thickness, 16, 16);
            case EAST -> box(16 - thickness, 0, 0, 16, 16, 16);
            case DOWN -> box(0, 0, 0, 16, thickness, 16);
            case UP -> box(0, 16 - thickness, 0, 16, 16, 16);
        };
    }
}
