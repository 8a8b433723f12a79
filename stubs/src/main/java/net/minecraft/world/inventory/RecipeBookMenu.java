// Stand-in for Minecraft's RecipeBookMenu, written from the mod's calls.
package net.minecraft.world.inventory;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.crafting.RecipeHolder;

public abstract class RecipeBookMenu extends AbstractContainerMenu {
    public enum PostPlaceAction {
        NOTHING, PLACE_GHOST_RECIPE
    }

    protected RecipeBookMenu(int containerId) {
        super(containerId);
    }

    public abstract PostPlaceAction handlePlacement(boolean useMaxItems, boolean allowDroppingItemsToClear,
                                                    RecipeHolder<?> recipe, ServerLevel level, Inventory inventory);
}
