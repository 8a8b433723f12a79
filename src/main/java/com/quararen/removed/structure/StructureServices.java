/*
 * Tracks player-placed blocks and feeds both placements and breaks to the learning services. A
 * use-on with a block item snapshots two candidate cells and queues a check, which runs later
 * through flushPending. That check works out which cell received the block, marks it protected in
 * the world state, and reports it as "building". A player break reads the protection mark, reports
 * it, then clears the mark and classifies the change. The single shared queue is emptied when the
 * server stops.
 */
package com.quararen.removed.structure;

import com.quararen.removed.memory.HerobrineWorldState;
import com.quararen.removed.memory.ReactionLearning;
import com.quararen.removed.memory.place.MineLearning;
import com.quararen.removed.memory.place.PlaceLearningService;

import java.util.ArrayDeque;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.player.ItemEvents;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Tracks player block placement and breaking: placements are checked one tick later through a
 * bounded queue, placed blocks are marked as protected, and both kinds of change are passed on to
 * the learning services.
 */
public final class StructureServices {
    /**
     * Deferred placement checks, added by onUseOn and drained in insertion order by flushPending;
     * once full, new checks are refused and queued ones are kept.
     */
    private static final ArrayDeque<Runnable> PENDING = new ArrayDeque<>();

    private StructureServices() {
    }

    public static void register() {
        ItemEvents.USE_ON.register(StructureServices::onUseOn);
        PlayerBlockBreakEvents.AFTER.register(StructureServices::onBlockBroken);
        // Dropping queued checks on stop keeps lambdas that hold the old server's level and player
        // from running against a later server.
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> PENDING.clear());
    }

    /** Flush a bounded number of deferred placement checks once per server tick. */
    public static void flushPending() {
        // The post-decrement tests the budget before lowering it, so a budget of 4 runs at most
        // four checks (budget 4, 3, 2, 1); any left over wait for the next flush.
        for (int budget = StructureDefaults.PLACEMENTS_PER_TICK; budget-- > 0 && !PENDING.isEmpty(); ) {
            PENDING.removeFirst().run();
        }
    }

    private static InteractionResult onUseOn(UseOnContext context) {
        Level level = context.getLevel();
        Player player = context.getPlayer();
        if (level.isClientSide() || player == null || player.isSpectator()) {
            return null;
        }
        ItemStack stack = context.getItemInHand();
        if (!(stack.getItem() instanceof BlockItem blockItem)) {
            return null;
        }

        // Both cells are snapshotted because the item may replace the clicked block or place
        // against its face, and which one happened is only known afterwards.
        BlockPos clicked = context.getClickedPos();
        BlockPos adjacent = clicked.relative(context.getClickedFace());
        BlockState beforeClicked = level.getBlockState(clicked);
        BlockState beforeAdjacent = level.getBlockState(adjacent);
        Block expected = blockItem.getBlock();

        MinecraftServer server = level.getServer();
        if (server == null) {
            return null;
        }
        // When the queue is full, this placement gets no protection mark and no learning report.
        if (PENDING.size() >= StructureDefaults.PENDING_PLACEMENT_MAX) {
            return null;
        }
        // The block is not placed yet; compare the states once the use has been processed.
        PENDING.addLast(() -> {
            // The check runs after the use, so the level type and chunk loading are re-checked
            // before reading states.
            if (!(level instanceof ServerLevel serverLevel)
                    || !serverLevel.isLoaded(clicked) || !serverLevel.isLoaded(adjacent)) {
                return;
            }
            BlockPos placed = resolvePlacedPos(serverLevel, clicked, adjacent, beforeClicked, beforeAdjacent, expected);
            if (placed == null) {
                return;
            }

            HerobrineWorldState state = HerobrineWorldState.get(server);
            state.protectedBlocks().protect(serverLevel.dimension(), placed);
            if (player instanceof ServerPlayer serverPlayer) {
                ReactionLearning.placed(serverLevel, serverPlayer, placed);
                PlaceLearningService.blockChanged(serverLevel, serverPlayer, placed, "building");
            }
        });
        return null;
    }

    /**
     * A cell counts only if it now holds the item's block and its full state differs from the
     * snapshot, and the clicked cell is tried first. For example, stone placed against a stone
     * wall leaves the clicked state equal, so the adjacent cell is tested instead.
     */
    private static BlockPos resolvePlacedPos(ServerLevel level, BlockPos clicked, BlockPos adjacent,
                                             BlockState beforeClicked, BlockState beforeAdjacent, Block expected) {
        BlockState afterClicked = level.getBlockState(clicked);
        if (afterClicked.getBlock() == expected && !afterClicked.equals(beforeClicked)) {
            return clicked.immutable();
        }
        BlockState afterAdjacent = level.getBlockState(adjacent);
        if (afterAdjacent.getBlock() == expected && !afterAdjacent.equals(beforeAdjacent)) {
            return adjacent.immutable();
        }
        return null;
    }

    private static void onBlockBroken(Level level, Player player, BlockPos pos, BlockState state, BlockEntity blockEntity) {
        if (level.isClientSide() || !(level instanceof ServerLevel serverLevel)) {
            return;
        }
        HerobrineWorldState worldState = HerobrineWorldState.get(serverLevel.getServer());
        // This must be read before the unprotect call below clears the mark, since both learning
        // reports depend on it.
        boolean knownPlaced = worldState.protectedBlocks().isProtected(serverLevel.dimension(), pos);
        if (player instanceof ServerPlayer serverPlayer) {
            // Reported before the protection mark is removed.
            ReactionLearning.broken(serverLevel, serverPlayer, pos, state, knownPlaced);
        }
        worldState.protectedBlocks().unprotect(serverLevel.dimension(), pos);
        if (player instanceof ServerPlayer serverPlayer) {
            // The crop test takes precedence; otherwise MineLearning.excavationBlock, given
            // whether the block was player-placed, picks "mining" over "breaking". The block's
            // registry id is also passed on.
            String action = state.getBlock() instanceof CropBlock
                    ? "farming"
                    : MineLearning.excavationBlock(state, knownPlaced) ? "mining" : "breaking";
            PlaceLearningService.blockChanged(serverLevel, serverPlayer, pos, action,
                    BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString());
        }
    }
}
