// Stand-in for Minecraft's ResultSlot: the crafting result, made from the grid; taking it uses up the grid.
package net.minecraft.world.inventory;

import java.util.Map;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;

public class ResultSlot extends Slot {
    /** The one recipe form here: a single item alone in the grid, shapeless (a log gives four planks). */
    private static final Map<Item, ItemStack> RECIPES = Map.of(
            Item.byBlock(Blocks.OAK_LOG), new ItemStack(Item.byBlock(Blocks.OAK_PLANKS), 4));

    private final Container craftSlots;

    public ResultSlot(Container craftSlots, Container result, int x, int y) {
        super(result, 0, x, y);
        this.craftSlots = craftSlots;
    }

    @Override
    public ItemStack getItem() {
        ItemStack only = ItemStack.EMPTY;
        for (int i = 0; i < craftSlots.getContainerSize(); i++) {
            if (!craftSlots.getItem(i).isEmpty()) {
                only = only.isEmpty() ? craftSlots.getItem(i) : null;
                if (only == null) {
                    break;
                }
            }
        }
        ItemStack made = only == null || only.isEmpty() ? null : RECIPES.get(only.getItem());
        ItemStack held = container.getItem(0);
        // The stack in the result container stays the same object while the grid is unchanged.
        if (made == null) {
            container.setItem(0, ItemStack.EMPTY);
        } else if (!ItemStack.isSameItem(held, made) || held.getCount() != made.getCount()) {
            container.setItem(0, made.copy());
        }
        return container.getItem(0);
    }

    @Override
    public boolean mayPlace(ItemStack stack) {
        return false;
    }

    @Override
    public void onTake(Player player, ItemStack stack) {
        for (int i = 0; i < craftSlots.getContainerSize(); i++) {
            ItemStack ingredient = craftSlots.getItem(i);
            if (!ingredient.isEmpty()) {
                ingredient.shrink(1);
                if (ingredient.isEmpty()) {
                    craftSlots.setItem(i, ItemStack.EMPTY);
                }
            }
        }
    }
}
