// Stand-in for Minecraft's DoublePlantBlock, written from the mod's calls.
package net.minecraft.world.level.block;

import java.util.List;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.Property;

public class DoublePlantBlock extends Block {
    public static final EnumProperty<DoubleBlockHalf> HALF = BlockStateProperties.DOUBLE_BLOCK_HALF;

    public DoublePlantBlock(Properties properties) {
        // Minecraft's DoublePlantBlock keeps the properties it is given; this stub forces these
        // onto every double plant.
        super(properties.noCollision().instabreak().replaceable().sound(SoundType.GRASS).shape(box(2, 0, 2, 14, 16, 14)));
        registerDefaultState(defaultBlockState().setValue(HALF, DoubleBlockHalf.LOWER));
    }

    @Override
    protected void createBlockStateDefinition(List<Property<?>> builder) {
        builder.add(HALF);
    }
}
