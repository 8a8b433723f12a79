// Stand-in for Minecraft's Slot, written from the mod's calls.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class Slot {
    public final Container container;
    private final int slot;
    public int index;

    /**
     * Drops x and y, which Minecraft stores as the position.
     */
    public Slot(Container container, int slot, int x, int y) {
        this.container = container;
        this.slot = slot;
    }

    public ItemStack getItem() {
        return container.getItem(slot);
    }

    public boolean hasItem() {
        return !getItem().isEmpty();
    }

    public void set(ItemStack stack) {
        container.setItem(slot, stack);
    }

    public boolean mayPlace(ItemStack stack) {
        return true;
    }

    public boolean mayPickup(Player player) {
        return true;
    }

    /**
     * Minecraft also caps this by the container's stack limit.
     */
    public int getMaxStackSize(ItemStack stack) {
        return stack.getMaxStackSize();
    }

    public ItemStack remove(int amount) {
        ItemStack taken = getItem().split(amount);
        if (getItem().isEmpty()) {
            set(ItemStack.EMPTY);
        }
        return taken;
    }

    public void onTake(Player player, ItemStack stack) {
    }

    public boolean isFake() {
        return false;
    }
}
