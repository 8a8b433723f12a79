/*
 * Brackets each furnace-menu recipe placement with PlaceActionCapture. At HEAD a before-snapshot
 * is stored in a field on the menu. At RETURN that snapshot is handed to afterMenu and the field
 * cleared, so the two hooks must pair up on the same menu instance.
 */
package com.quararen.removed.mixin;

import com.quararen.removed.memory.place.PlaceActionCapture;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractFurnaceMenu;
import net.minecraft.world.inventory.RecipeBookMenu;
import net.minecraft.world.item.crafting.RecipeHolder;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Captures recipe-book placements into furnace menus. */
@Mixin(AbstractFurnaceMenu.class)
public abstract class PlaceFurnaceRecipeMixin {

    /**
     * Holds the snapshot only between HEAD and RETURN of one handlePlacement. It is null when the
     * player is not a ServerPlayer.
     */
    @Unique
    private PlaceActionCapture.MenuBefore buthewasremoved$before;

    @Inject(method = "handlePlacement", at = @At("HEAD"))
    private void before(boolean shift, boolean creative, RecipeHolder<?> recipe, ServerLevel level,
                        Inventory inventory, CallbackInfoReturnable<RecipeBookMenu.PostPlaceAction> ci) {
        // HEAD always overwrites the field, so a value left by a call that never reached RETURN is
        // discarded.
        buthewasremoved$before = inventory.player instanceof ServerPlayer server
                ? PlaceActionCapture.beforeMenu(server, (AbstractFurnaceMenu) (Object) this) : null;
    }

    @Inject(method = "handlePlacement", at = @At("RETURN"))
    private void after(boolean shift, boolean creative, RecipeHolder<?> recipe, ServerLevel level,
                       Inventory inventory, CallbackInfoReturnable<RecipeBookMenu.PostPlaceAction> ci) {
        // Read then clear so one placement's snapshot cannot reach the next. afterMenu may receive
        // null here.
        PlaceActionCapture.MenuBefore before = buthewasremoved$before;
        buthewasremoved$before = null;
        if (inventory.player instanceof ServerPlayer server) {
            PlaceActionCapture.afterMenu(server, (AbstractFurnaceMenu) (Object) this, before);
        }
    }
}
