// Stand-in for Minecraft's BaseFireBlock (fire and soul fire), written from the mod's calls.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

public class BaseFireBlock extends Block {
    public BaseFireBlock(Properties properties) {
        super(properties.noCollision().instabreak().replaceable().shape(box(0, 0, 0, 16, 1, 16)));
    }

    /** The fire that would burn at pos; the stand-in has no soul-fire bases, so it is plain fire. */
    public static BlockState getState(BlockGetter level, BlockPos pos) {
        return Blocks.FIRE.defaultBlockState();
    }
}
