// Stand-in for Minecraft's FurnaceMenu, written from the mod's calls.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;

public class FurnaceMenu extends AbstractFurnaceMenu {
    public FurnaceMenu(int containerId, Inventory inventory, Container container) {
        super(containerId, inventory, container);
    }
}
