// Stand-in for Minecraft's InventoryMenu, written from the mod's calls.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;

public class InventoryMenu extends AbstractContainerMenu {
    public InventoryMenu(Inventory inventory) {
        super(0);
        addStandardInventorySlots(inventory);
    }
}
