// Stand-in for Minecraft's CraftingMenu: a crafting table's result slot (0), 3x3 grid (1-9), then the inventory.
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;

public class CraftingMenu extends AbstractContainerMenu {
    public CraftingMenu(int containerId, Inventory inventory) {
        super(containerId);
        SimpleContainer grid = new SimpleContainer(9);
        addSlot(new ResultSlot(grid, new SimpleContainer(1), 124, 35));
        for (int i = 0; i < 9; i++) {
            addSlot(new Slot(grid, i, 30 + i % 3 * 18, 17 + i / 3 * 18));
        }
        addStandardInventorySlots(inventory);
    }
}
