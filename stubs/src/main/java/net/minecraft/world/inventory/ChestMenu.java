// Stand-in for Minecraft's ChestMenu, written from the mod's calls.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;

public class ChestMenu extends AbstractContainerMenu {
    public ChestMenu(int containerId, Inventory inventory, Container container) {
        super(containerId);
        // Spans every slot, not Minecraft's passed row count.
        for (int i = 0; i < container.getContainerSize(); i++) {
            addSlot(new Slot(container, i, 8 + (i % 9) * 18, 18 + (i / 9) * 18));
        }
        addStandardInventorySlots(inventory);
    }

}
