/*
 * Turns a player's completed block interactions into place evidence. beforeUse snapshots the
 * target block and open menu; afterUse compares them after the interaction to detect tilling, door
 * or trapdoor toggles, and a newly opened storage or workshop menu, which it links to its block in
 * ANCHORS. beforeMenu and afterMenu snapshot slot contents around a menu interaction to log
 * deposits, withdrawals and furnace loading, and output logs crafted or smelted results. Each
 * event goes through record, which updates the player's place map and starts further learning.
 */
package com.quararen.removed.memory.place;

import com.quararen.removed.memory.HerobrineWorldState;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.AbstractFurnaceMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

/**
 * Records evidence only from actions that completed successfully.
 */
public final class PlaceActionCapture {
    private PlaceActionCapture() { }
    public record Use(ServerLevel level, BlockPos pos, BlockState before, AbstractContainerMenu menu) { }
    public record MenuBefore(Map<String, Integer> storage, Map<String, Integer> input, Map<String, Integer> fuel) { }

    private record Anchor(UUID player, ServerLevel level, BlockPos pos, Block block, String kind) { }

    /**
     * Links an open menu to the block that opened it; keys are held weakly, so entries for
     * discarded menus can be collected. The map is shared by all players, so clear empties it for
     * everyone.
     */
    private static final Map<AbstractContainerMenu, Anchor> ANCHORS = new WeakHashMap<>();
    public static void clear() { ANCHORS.clear(); }

    public static Use beforeUse(ServerPlayer player, BlockPos pos) {
        if (!allowed(player) || !player.level().isLoaded(pos)) return null;
        var state = player.level().getBlockState(pos);
        // The upper half of a door is moved to its lower half, so both halves are recorded at one
        // position.
        if (state.getBlock() instanceof DoorBlock && state.getValue(DoorBlock.HALF) == DoubleBlockHalf.UPPER) pos = pos.below();
        // Keeps the menu that was open before the use, so afterUse can tell whether the
        // interaction opened a new one.
        return new Use(player.level(), pos.immutable(), player.level().getBlockState(pos), player.containerMenu);
    }

    public static void afterUse(ServerPlayer player, Use before) {
        // A null snapshot, a changed level or an unloaded position ends the comparison.
        if (before == null || !allowed(player) || player.level() != before.level || !before.level.isLoaded(before.pos)) return;
        var after = before.level.getBlockState(before.pos);
        if (!before.before.is(Blocks.FARMLAND) && after.is(Blocks.FARMLAND))
            record(player, before.level, before.pos, "till", "minecraft:farmland", 1);
        // The block is the same on both sides, so once after has the OPEN property before.before
        // has it too and getValue cannot fail.
        if (before.before.getBlock() == after.getBlock()) {
            // Only doors and trapdoors are recorded; other blocks with an open state are ignored.
            if (after.hasProperty(BlockStateProperties.OPEN)
                    && before.before.getValue(BlockStateProperties.OPEN) != after.getValue(BlockStateProperties.OPEN)) {
                var target = after.getBlock() instanceof DoorBlock ? "door"
                        : after.getBlock() instanceof TrapDoorBlock ? "trapdoor" : "";
                if (!target.isEmpty()) record(player, before.level, before.pos, target + (after.getValue(BlockStateProperties.OPEN) ? "_open" : "_close"), "", 1);
            }
        }
        // Only a menu that appeared during this use is anchored; an unchanged menu means nothing
        // was opened.
        if (!player.hasContainerOpen() || player.containerMenu == before.menu) return;
        var kind = PlaceSurvey.kind(before.level, before.pos);
        if (!Set.of("storage", "workshop").contains(kind)) return;
        ANCHORS.put(player.containerMenu, new Anchor(player.getUUID(), before.level, before.pos, after.getBlock(), kind));
        record(player, before.level, before.pos, "open_" + kind, "", 1);
    }

    public static MenuBefore beforeMenu(ServerPlayer player, AbstractContainerMenu menu) {
        var anchor = anchor(player, menu);
        // Menus with more slots than the cap are skipped. Furnace-type menus read slot 0 as input
        // and slot 1 as fuel; other workshop menus return null, so afterMenu records nothing for
        // them.
        if (anchor == null || menu.slots.size() > RoomDefaults.MAX_MENU_SLOTS) return null;
        if (menu instanceof AbstractFurnaceMenu)
            return new MenuBefore(Map.of(), slot(menu, 0), slot(menu, 1));
        if (anchor.kind.equals("storage")) return new MenuBefore(storage(player, menu), Map.of(), Map.of());
        return null;
    }

    public static void afterMenu(ServerPlayer player, AbstractContainerMenu menu, MenuBefore before) {
        var anchor = anchor(player, menu);
        if (before == null || anchor == null) return;
        if (menu instanceof AbstractFurnaceMenu) {
            // Only increases are recorded, so taking items out of a furnace logs nothing here.
            positiveDelta(before.input, slot(menu, 0)).forEach((item, count)
                    -> record(player, anchor.level, anchor.pos, "furnace_input", item, count));
            positiveDelta(before.fuel, slot(menu, 1)).forEach((item, count)
                    -> record(player, anchor.level, anchor.pos, "furnace_fuel", item, count));
        } else if (anchor.kind.equals("storage")) {
            var after = storage(player, menu);
            // Both directions are needed because positiveDelta ignores items missing from its
            // second map: before {stone:10}, after {stone:4, dirt:2} gives deposit dirt 2 and
            // withdraw stone 6.
            positiveDelta(before.storage, after).forEach((item, count)
                    -> record(player, anchor.level, anchor.pos, "deposit", item, count));
            positiveDelta(after, before.storage).forEach((item, count)
                    -> record(player, anchor.level, anchor.pos, "withdraw", item, count));
        }
    }

    /**
     * Iterates only the keys of after, so an item absent from after never appears; before {a:3},
     * after {a:5, b:1} yields {a:2, b:1}.
     */
    public static Map<String, Integer> positiveDelta(Map<String, Integer> before, Map<String, Integer> after) {
        var delta = new HashMap<String, Integer>();
        after.forEach((item, count) -> {
            int moved = count - before.getOrDefault(item, 0);
            if (moved > 0) delta.put(item, moved);
        });
        return delta;
    }

    private static Map<String, Integer> storage(ServerPlayer player, AbstractContainerMenu menu) {
        var result = new HashMap<String, Integer>();
        for (Slot slot : menu.slots)
            if (slot.container != player.getInventory() && !slot.isFake()) count(result, slot.getItem());
        return result;
    }

    private static Map<String, Integer> slot(AbstractContainerMenu menu, int index) {
        var result = new HashMap<String, Integer>();
        // An index past the last slot gives an empty map instead of throwing.
        if (index < menu.slots.size()) count(result, menu.slots.get(index).getItem());
        return result;
    }

    private static void count(Map<String, Integer> result, ItemStack stack) {
        // Keyed by registry id, so several stacks of the same item add up.
        if (!stack.isEmpty())
            result.merge(BuiltInRegistries.ITEM.getKey(stack.getItem()).toString(), stack.getCount(), Integer::sum);
    }

    public static void output(ServerPlayer player, ItemStack stack, int count, boolean furnace) {
        if (count <= 0) return;
        var anchor = anchor(player, player.containerMenu);
        // Only a workshop anchor counts, and the furnace flag must match the menu type, so a
        // crafting result is never logged as smelting or the reverse.
        if (anchor == null || !anchor.kind.equals("workshop") || furnace != (player.containerMenu instanceof AbstractFurnaceMenu)) return;
        record(player, anchor.level, anchor.pos, furnace ? "smelt_collect" : "craft", BuiltInRegistries.ITEM.getKey(stack.getItem()).toString(), count);
    }

    private static Anchor anchor(ServerPlayer player, AbstractContainerMenu menu) {
        // An anchor holds only while the menu is still the player's open one, owned by the same
        // player, in the same level, with the anchored block unchanged; breaking or replacing the
        // block drops it.
        if (!allowed(player) || player.containerMenu != menu) return null;
        var anchor = ANCHORS.get(menu);
        if (anchor == null || !anchor.player.equals(player.getUUID()) || anchor.level != player.level()
                || !anchor.level.isLoaded(anchor.pos)
                || anchor.level.getBlockState(anchor.pos).getBlock() != anchor.block) return null;
        return anchor;
    }

    private static boolean allowed(ServerPlayer player) {
        return !player.isSpectator() && PlaceLearningService.recordingAllowed();
    }

    public static void record(ServerPlayer player, ServerLevel level, BlockPos pos, String action, String item, int count) {
        if (!allowed(player)) return;
        var map = HerobrineWorldState.get(level.getServer()).getOrCreate(player.getUUID()).places();
        // Overworld game time gives one clock for events in every dimension.
        long now = level.getServer().overworld().getGameTime();
        // The room layer sees the action first, then the outdoor scorer, which may create the
        // cell, before the cell's own action count is bumped and the survey observes the position.
        map.rooms().action(level.dimension(), pos, action, item, count, now);
        OutdoorLearning.refresh(level, map, pos, now);
        map.action(level.dimension(), pos, action, now);
        PlaceSurvey.observe(level, map, pos, now);
        // Queue room discovery when no mapped room contains this position yet.
        if (map.rooms().at(level.dimension(), pos).isEmpty())
            RoomLearning.enqueue(player, level, pos);
    }
}
