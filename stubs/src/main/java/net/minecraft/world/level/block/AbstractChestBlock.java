// Stand-in for Minecraft's AbstractChestBlock, written from the mod's calls.
package net.minecraft.world.level.block;

import java.util.List;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;

public abstract class AbstractChestBlock extends Block {
    protected AbstractChestBlock(Properties properties) {
        super(properties.shape(box(1, 0, 1, 15, 14, 15)).noOcclusion().sound(SoundType.WOOD));
    }

    @Override
    protected void createBlockStateDefinition(List<Property<?>> builder) {
        // Only waterlogged exists here, while the game's chests also have a facing property.
        builder.add(BlockStateProperties.WATERLOGGED);
    }
}
