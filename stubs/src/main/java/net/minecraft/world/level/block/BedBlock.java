// Stand-in for Minecraft's BedBlock, written from the mod's calls.
package net.minecraft.world.level.block;

import java.util.List;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.Property;

public class BedBlock extends Block {
    public static final EnumProperty<BedPart> PART = BlockStateProperties.BED_PART;

    public BedBlock(Properties properties) {
        super(properties.shape(box(0, 0, 0, 16, 9, 16)).noOcclusion());
        registerDefaultState(defaultBlockState().setValue(PART, BedPart.FOOT));
    }

    @Override
    protected void createBlockStateDefinition(List<Property<?>> builder) {
        // Only part exists here, while the game's beds also have facing and occupied properties.
        builder.add(PART);
    }
}
