// Stand-in for Minecraft's Inventory, written from the mod's calls.
package net.minecraft.world.entity.player;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;

public class Inventory extends SimpleContainer {
    public static final int INVENTORY_SIZE = 36;

    public final Player player;
    private int selected;

    public Inventory(Player player) {
        super(INVENTORY_SIZE);
        this.player = player;
    }

    public ItemStack getSelectedItem() {
        return getItem(selected);
    }

    public void setSelectedItem(ItemStack stack) {
        setItem(selected, stack);
    }

    /** Merges into matching stacks, then fills empty slots; returns false when nothing fit. */
    public boolean add(ItemStack stack) {
        if (stack.isEmpty()) {
            return false;
        }
        int before = stack.getCount();
        // Minecraft tries the selected slot and offhand first; here merging runs in slot order
        // from 0.
        for (int i = 0; i < INVENTORY_SIZE && !stack.isEmpty(); i++) {
            ItemStack here = getItem(i);
            if (!here.isEmpty() && ItemStack.isSameItem(here, stack) && here.getCount() < here.getMaxStackSize()) {
                int moved = Math.min(stack.getCount(), here.getMaxStackSize() - here.getCount());
                here.grow(moved);
                stack.shrink(moved);
            }
        }
        for (int i = 0; i < INVENTORY_SIZE && !stack.isEmpty(); i++) {
            if (getItem(i).isEmpty()) {
                setItem(i, stack.split(stack.getMaxStackSize()));
            }
        }
        return stack.getCount() < before;
    }
}
