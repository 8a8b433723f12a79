/*
 * Brackets every container-menu click with PlaceActionCapture. A snapshot is taken at HEAD into a
 * per-menu field, and at RETURN it is passed with the menu to afterMenu and cleared.
 */
package com.quararen.removed.mixin;

import com.quararen.removed.memory.place.PlaceActionCapture;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Captures container menu clicks by server players; clone clicks take no snapshot. */
@Mixin(AbstractContainerMenu.class)
public abstract class PlaceMenuMixin {

    @Unique
    private PlaceActionCapture.MenuBefore buthewasremoved$before;

    @Inject(method = "clicked", at = @At("HEAD"))
    private void before(int slot, int button, ContainerInput input, Player player, CallbackInfo ci) {
        // Clone clicks store null. RETURN still calls afterMenu for them, just without a snapshot.
        buthewasremoved$before = player instanceof ServerPlayer server && input != ContainerInput.CLONE
                ? PlaceActionCapture.beforeMenu(server, (AbstractContainerMenu) (Object) this) : null;
    }

    @Inject(method = "clicked", at = @At("RETURN"))
    private void after(int slot, int button, ContainerInput input, Player player, CallbackInfo ci) {
        // Read then clear so one click's snapshot is never reused by a later click on the same
        // menu.
        PlaceActionCapture.MenuBefore before = buthewasremoved$before;
        buthewasremoved$before = null;
        // The same ServerPlayer check as HEAD; other players produce no capture call.
        if (player instanceof ServerPlayer server) {
            PlaceActionCapture.afterMenu(server, (AbstractContainerMenu) (Object) this, before);
        }
    }
}
