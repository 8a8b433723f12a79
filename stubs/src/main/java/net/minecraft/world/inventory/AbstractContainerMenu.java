// Stand-in for Minecraft's AbstractContainerMenu, written from the mod's calls.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    public static final int SLOT_CLICKED_OUTSIDE = -999;

    public final List<Slot> slots = new ArrayList<>();
    public final int containerId;
    private ItemStack carried = ItemStack.EMPTY;

    protected AbstractContainerMenu(int containerId) {
        this.containerId = containerId;
    }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        return slot;
    }

    protected void addStandardInventorySlots(Inventory inventory) {
        for (int i = 9; i < Inventory.INVENTORY_SIZE; i++) {
            addSlot(new Slot(inventory, i, 8 + (i % 9) * 18, 84 + (i / 9 - 1) * 18));
        }
        for (int i = 0; i < 9; i++) {
            addSlot(new Slot(inventory, i, 8 + i * 18, 142));
        }
    }

    /** Applies one click: pick up, place, merge or swap with the carried stack, shift-move, hotbar swap, clone or throw. */
    public void clicked(int slotId, int button, ContainerInput input, Player player) {
        if (slotId == SLOT_CLICKED_OUTSIDE) {
            if (input == ContainerInput.PICKUP || input == ContainerInput.THROW) {
                // Stacks clicked outside just vanish here; Minecraft drops them into the world,
                // all with button 0 and one with button 1.
                carried = button == 0 ? ItemStack.EMPTY : shrunk(carried);
            }
            return;
        }
        if (slotId < 0 || slotId >= slots.size()) {
            return;
        }
        Slot slot = slots.get(slotId);
        switch (input) {
            // QUICK_CRAFT is treated as a plain pickup; Minecraft uses it for drag-splitting a
            // carried stack across slots in start, add-slot and end stages.
            case PICKUP, QUICK_CRAFT -> pickup(slot, button, player);
            case QUICK_MOVE -> {
                if (slot.hasItem() && slot.mayPickup(player)) {
                    ItemStack moved = quickMoveStack(player, slotId);
                    if (!moved.isEmpty()) {
                        slot.onTake(player, moved);
                    }
                }
            }
            case SWAP -> {
                // Only hotbar buttons 0 to 8 are accepted; Minecraft also takes 40 to swap with
                // the offhand.
                if (button < 0 || button >= 9) {
                    return;
                }
                Inventory inventory = player.getInventory();
                ItemStack hotbar = inventory.getItem(button);
                ItemStack here = slot.getItem();
                if (!hotbar.isEmpty() && !slot.mayPlace(hotbar) || !here.isEmpty() && !slot.mayPickup(player)) {
                    return;
                }
                inventory.setItem(button, here);
                slot.set(hotbar);
                if (!here.isEmpty()) {
                    slot.onTake(player, here);
                }
            }
            case CLONE -> {
                if (player.hasInfiniteMaterials() && carried.isEmpty() && slot.hasItem()) {
                    carried = slot.getItem().copyWithCount(slot.getItem().getMaxStackSize());
                }
            }
            case THROW -> {
                if (carried.isEmpty() && slot.hasItem() && slot.mayPickup(player)) {
                    // The removed items are not dropped into the world as in Minecraft; they only
                    // leave the slot.
                    ItemStack thrown = slot.remove(button == 0 ? 1 : slot.getItem().getCount());
                    slot.onTake(player, thrown);
                }
            }
            case PICKUP_ALL -> {
                if (carried.isEmpty()) {
                    return;
                }
                for (Slot other : slots) {
                    if (carried.getCount() >= carried.getMaxStackSize()) {
                        break;
                    }
                    ItemStack stack = other.getItem();
                    if (other != slot && !stack.isEmpty() && ItemStack.isSameItem(stack, carried) && other.mayPickup(player)) {
                        int taken = Math.min(stack.getCount(), carried.getMaxStackSize() - carried.getCount());
                        ItemStack part = other.remove(taken);
                        carried.grow(part.getCount());
                        other.onTake(player, part);
                    }
                }
            }
        }
    }

    private void pickup(Slot slot, int button, Player player) {
        ItemStack here = slot.getItem();
        if (carried.isEmpty()) {
            if (!here.isEmpty() && slot.mayPickup(player)) {
                int amount = button == 0 ? here.getCount() : (here.getCount() + 1) / 2;
                carried = slot.remove(amount);
                slot.onTake(player, carried);
            }
        } else if (here.isEmpty()) {
            if (slot.mayPlace(carried)) {
                int amount = Math.min(button == 0 ? carried.getCount() : 1, slot.getMaxStackSize(carried));
                slot.set(carried.split(amount));
            }
        } else if (ItemStack.isSameItem(here, carried)) {
            if (slot.mayPlace(carried)) {
                int room = slot.getMaxStackSize(here) - here.getCount();
                int amount = Math.min(room, button == 0 ? carried.getCount() : 1);
                if (amount > 0) {
                    here.grow(amount);
                    carried.shrink(amount);
                }
            } else if (slot.mayPickup(player)) {
                int room = carried.getMaxStackSize() - carried.getCount();
                ItemStack part = slot.remove(Math.min(room, here.getCount()));
                carried.grow(part.getCount());
                slot.onTake(player, part);
            }
        } else if (slot.mayPlace(carried) && slot.mayPickup(player)) {
            ItemStack old = here;
            slot.set(carried);
            carried = old;
        }
        if (carried.isEmpty()) {
            carried = ItemStack.EMPTY;
        }
    }

    private static ItemStack shrunk(ItemStack stack) {
        stack.shrink(1);
        return stack.isEmpty() ? ItemStack.EMPTY : stack;
    }

    /** Shift-click: moves the slot's stack between the menu's own slots and the player's inventory slots. */
    public ItemStack quickMoveStack(Player player, int index) {
        // Minecraft declares this abstract and each menu routes stacks its own way; this stub
        // gives every menu the same two passes.
        Slot slot = slots.get(index);
        ItemStack stack = slot.getItem();
        if (stack.isEmpty()) {
            return ItemStack.EMPTY;
        }
        ItemStack before = stack.copy();
        boolean fromPlayer = slot.container == player.getInventory();
        for (int pass = 0; pass < 2 && !stack.isEmpty(); pass++) {
            for (Slot target : slots) {
                if (stack.isEmpty()) {
                    break;
                }
                boolean targetPlayer = target.container == player.getInventory();
                if (target == slot || targetPlayer == fromPlayer || !target.mayPlace(stack)) {
                    continue;
                }
                ItemStack there = target.getItem();
                if (pass == 0 && !there.isEmpty() && ItemStack.isSameItem(there, stack)) {
                    int amount = Math.min(stack.getCount(), target.getMaxStackSize(there) - there.getCount());
                    if (amount > 0) {
                        there.grow(amount);
                        stack.shrink(amount);
                    }
                } else if (pass == 1 && there.isEmpty()) {
                    target.set(stack.split(Math.min(stack.getCount(), target.getMaxStackSize(stack))));
                }
            }
        }
        if (stack.isEmpty()) {
            slot.set(ItemStack.EMPTY);
        }
        int moved = before.getCount() - stack.getCount();
        return moved > 0 ? before.copyWithCount(moved) : ItemStack.EMPTY;
    }

}
