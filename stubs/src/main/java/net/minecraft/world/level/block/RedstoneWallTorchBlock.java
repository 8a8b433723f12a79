// Stand-in for Minecraft's RedstoneWallTorchBlock, written from the mod's calls.
package net.minecraft.world.level.block;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.Property;

public class RedstoneWallTorchBlock extends Block {
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;

    public RedstoneWallTorchBlock(Properties properties) {
        super(properties.noCollision().instabreak().shape(box(5.5, 3, 5.5, 10.5, 13.5, 10.5)).sound(SoundType.WOOD));
    }

    @Override
    public boolean canSurvive(BlockState state, BlockGetter level, BlockPos pos) {
        Direction facing = state.getValue(FACING);
        BlockPos wall = pos.relative(facing.getOpposite());
        return level.getBlockState(wall).isFaceSturdy(level, wall, facing);
    }

    @Override
    protected void createBlockStateDefinition(List<Property<?>> builder) {
        // Minecraft's redstone wall torch also has a LIT property, so this stub has no on or off
        // state.
        builder.add(FACING);
    }
}
