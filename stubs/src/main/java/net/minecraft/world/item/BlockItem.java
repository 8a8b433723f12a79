// Stand-in for Minecraft's BlockItem, written from the mod's calls.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Properties properties) {
        super(properties);
        this.block = block;
        Item.rememberBlockItem(block, this);
    }

    public Block getBlock() {
        return block;
    }

    /** Places the block in the clicked cell when that is replaceable, else against the clicked face. */
    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        BlockPos clicked = context.getClickedPos();
        BlockState there = level.getBlockState(clicked);
        BlockPos target = there.isAir() || there.canBeReplaced() ? clicked : clicked.relative(context.getClickedFace());
        BlockState old = level.getBlockState(target);
        // Only replaceability is checked here; Minecraft's placement also checks that the block
        // can survive there and is not blocked by entities.
        if (!old.isAir() && !old.canBeReplaced()) {
            return InteractionResult.FAIL;
        }
        BlockState state = block.defaultBlockState();
        Player player = context.getPlayer();
        if (player != null && state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) {
            state = state.setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.fromYRot(player.getYRot()).getOpposite());
        }
        // Both door halves are set here, while in Minecraft the door places its own upper half
        // once the lower is set.
        if (block instanceof DoorBlock) {
            BlockPos upper = target.above();
            BlockState above = level.getBlockState(upper);
            if (!above.isAir() && !above.canBeReplaced()) {
                return InteractionResult.FAIL;
            }
            level.setBlock(target, state.setValue(DoorBlock.HALF, DoubleBlockHalf.LOWER), 3);
            level.setBlock(upper, state.setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER), 3);
        } else {
            level.setBlock(target, state, 3);
        }
        if (player == null || !player.hasInfiniteMaterials()) {
            context.getItemInHand().shrink(1);
        }
        return InteractionResult.SUCCESS;
    }
}
