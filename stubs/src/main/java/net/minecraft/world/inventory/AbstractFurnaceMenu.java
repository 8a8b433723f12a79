// Stand-in for Minecraft's AbstractFurnaceMenu, written from the mod's calls.
package net.minecraft.world.inventory;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;

public abstract class AbstractFurnaceMenu extends RecipeBookMenu {
    public static final int INGREDIENT_SLOT = 0;
    public static final int FUEL_SLOT = 1;
    public static final int RESULT_SLOT = 2;

    protected AbstractFurnaceMenu(int containerId, Inventory inventory, Container container) {
        super(containerId);
        addSlot(new Slot(container, INGREDIENT_SLOT, 56, 17));
        // The fuel slot is a plain Slot here and takes any item, unlike Minecraft's, which accepts
        // only fuel or a bucket.
        addSlot(new Slot(container, FUEL_SLOT, 56, 53));
        addSlot(new FurnaceResultSlot(container, RESULT_SLOT, 116, 35));
        addStandardInventorySlots(inventory);
    }

    /** Fills the ingredient slot from the inventory with the recipe's ingredient (one, or a full stack). */
    @Override
    public PostPlaceAction handlePlacement(boolean useMaxItems, boolean allowDroppingItemsToClear,
                                           RecipeHolder<?> recipe, ServerLevel level, Inventory inventory) {
        // Here the recipe value must be the ingredient Item itself, while in Minecraft the value
        // is a cooking recipe.
        if (!(recipe.value() instanceof Item ingredient)) {
            return PostPlaceAction.NOTHING;
        }
        Slot input = slots.get(INGREDIENT_SLOT);
        ItemStack current = input.getItem();
        if (!current.isEmpty() && !current.is(ingredient)) {
            if (!allowDroppingItemsToClear && !inventory.add(current)) {
                return PostPlaceAction.NOTHING;
            }
            input.set(ItemStack.EMPTY);
            current = ItemStack.EMPTY;
        }
        int wanted = (useMaxItems ? ingredient.getDefaultMaxStackSize() : current.getCount() + 1) - current.getCount();
        int moved = 0;
        for (int i = 0; i < inventory.getContainerSize() && moved < wanted; i++) {
            ItemStack stack = inventory.getItem(i);
            if (stack.is(ingredient)) {
                moved += stack.split(wanted - moved).getCount();
                if (stack.isEmpty()) {
                    inventory.setItem(i, ItemStack.EMPTY);
                }
            }
        }
        if (moved == 0) {
            return PostPlaceAction.PLACE_GHOST_RECIPE;
        }
        if (current.isEmpty()) {
            input.set(new ItemStack(ingredient, moved));
        } else {
            current.grow(moved);
        }
        return PostPlaceAction.NOTHING;
    }
}
