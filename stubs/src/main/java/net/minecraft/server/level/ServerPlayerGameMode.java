// Stand-in for Minecraft's ServerPlayerGameMode, written from the mod's calls.
package net.minecraft.server.level;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.HashMap;
import java.util.function.Supplier;

import net.fabricmc.fabric.api.event.player.ItemEvents;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.inventory.FurnaceMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.AbstractChestBlock;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.BlockHitResult;

/** The player's game mode and its plain block interactions: use an item on a block, break a block. */
public class ServerPlayerGameMode {
    /** Contents of opened storage blocks, per level and position (kept while the level lives). */
    private static final Map<Level, Map<BlockPos, Container>> STORAGE = new WeakHashMap<>();

    protected final ServerPlayer player;
    private GameType gameModeForPlayer = GameType.SURVIVAL;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.player = player;
    }

    public GameType getGameModeForPlayer() {
        return gameModeForPlayer;
    }

    public boolean changeGameModeForPlayer(GameType gameType) {
        if (gameType == gameModeForPlayer) {
            return false;
        }
        gameModeForPlayer = gameType;
        return true;
    }

    /** Use listeners first; then doors and trapdoors toggle, storage opens a menu; otherwise the item's own use. */
    public InteractionResult useItemOn(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand,
                                       BlockHitResult hit) {
        // Spectators get PASS on every block here, while Minecraft lets a spectator open a block's
        // menu, such as a chest's, to view it.
        if (gameModeForPlayer == GameType.SPECTATOR) {
            return InteractionResult.PASS;
        }
        InteractionResult listened = UseBlockCallback.EVENT.invoker().interact(player, level, hand, hit);
        if (listened != InteractionResult.PASS) {
            return listened;
        }
        BlockPos pos = hit.getBlockPos();
        BlockState state = level.getBlockState(pos);
        Block block = state.getBlock();
        // Sneaking with an item is not checked, and iron doors and trapdoors toggle by hand too,
        // neither of which Minecraft allows.
        if ((block instanceof DoorBlock || block instanceof TrapDoorBlock) && state.hasProperty(BlockStateProperties.OPEN)) {
            boolean open = !state.getValue(BlockStateProperties.OPEN);
            level.setBlock(pos, state.setValue(BlockStateProperties.OPEN, open), 3);
            if (block instanceof DoorBlock) {
                BlockPos other = state.getValue(DoorBlock.HALF) == DoubleBlockHalf.LOWER ? pos.above() : pos.below();
                BlockState otherState = level.getBlockState(other);
                if (otherState.getBlock() == block) {
                    level.setBlock(other, otherState.setValue(BlockStateProperties.OPEN, open), 3);
                }
            }
            return InteractionResult.SUCCESS;
        }
        if (block instanceof AbstractChestBlock || block instanceof BarrelBlock) {
            // Always 27 slots, even for a double chest, which opens a 54-slot menu in Minecraft.
            player.openMenu(new ChestMenu(player.nextContainerId(), player.getInventory(), storage(level, pos, () -> new SimpleContainer(27))));
            return InteractionResult.SUCCESS;
        }
        if (block instanceof AbstractFurnaceBlock) {
            player.openMenu(new FurnaceMenu(player.nextContainerId(), player.getInventory(), storage(level, pos, () -> new AbstractFurnaceBlockEntity(level))));
            return InteractionResult.SUCCESS;
        }
        if (block == Blocks.CRAFTING_TABLE) {
            player.openMenu(new CraftingMenu(player.nextContainerId(), player.getInventory()));
            return InteractionResult.SUCCESS;
        }
        if (stack.isEmpty()) {
            return InteractionResult.PASS;
        }
        return stack.useOn(new UseOnContext(level, player, hand, stack, hit));
    }

    /** Uses the held item in the air: ItemEvents.USE listeners answer (null means pass); items' own throws are not modelled. */
    public InteractionResult useItem(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand) {
        if (gameModeForPlayer == GameType.SPECTATOR || stack.isEmpty()) {
            return InteractionResult.PASS;
        }
        InteractionResult listened = ItemEvents.USE.invoker().use(level, player, hand);
        return listened != null ? listened : InteractionResult.PASS;
    }

    /** Breaks the block with the Fabric before/after events around it. */
    public boolean destroyBlock(BlockPos pos) {
        ServerLevel level = player.level();
        BlockState state = level.getBlockState(pos);
        if (state.isAir() || gameModeForPlayer == GameType.SPECTATOR) {
            return false;
        }
        if (!PlayerBlockBreakEvents.BEFORE.invoker().beforeBlockBreak(level, player, pos, state, null)) {
            return false;
        }
        // No items drop, no tool wears and adventure mode is not checked, unlike Minecraft's block
        // breaking.
        level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        PlayerBlockBreakEvents.AFTER.invoker().afterBlockBreak(level, player, pos, state, null);
        return true;
    }

    private static Container storage(Level level, BlockPos pos, Supplier<Container> create) {
        // Contents are kept per level and position and are never removed when the block breaks, so
        // a new container placed there shows the old items, unlike a Minecraft block entity.
        synchronized (STORAGE) {
            return STORAGE.computeIfAbsent(level, l -> new HashMap<>())
                    .computeIfAbsent(pos.immutable(), p -> create.get());
        }
    }
}
