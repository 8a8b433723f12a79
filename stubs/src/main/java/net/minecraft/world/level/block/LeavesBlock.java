// Stand-in for Minecraft's LeavesBlock, written from the mod's calls.
package net.minecraft.world.level.block;

import java.util.List;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.Property;

public class LeavesBlock extends Block {
    public static final BooleanProperty PERSISTENT = BlockStateProperties.PERSISTENT;

    public LeavesBlock(Properties properties) {
        super(properties.noOcclusion().sound(SoundType.GRASS));
    }

    @Override
    protected void createBlockStateDefinition(List<Property<?>> builder) {
        // Minecraft's leaves also carry a DISTANCE property beside these two.
        builder.addAll(List.of(PERSISTENT, BlockStateProperties.WATERLOGGED));
    }
}
