package com.quararen.removed.mixin;

import com.quararen.removed.memory.place.PlaceActionCapture;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.FurnaceResultSlot;
import net.minecraft.world.inventory.ResultSlot;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Captures the items a player takes from a crafting or furnace result slot. */
@Mixin({ResultSlot.class, FurnaceResultSlot.class})
public abstract class PlaceResultMixin {

    @Inject(method = "onTake", at = @At("HEAD"))
    private void taken(Player player, ItemStack stack, CallbackInfo ci) {
        // The furnace flag tells smelted output from crafted output.
        if (player instanceof ServerPlayer serverPlayer) {
            PlaceActionCapture.output(serverPlayer, stack, stack.getCount(), (Object) this instanceof FurnaceResultSlot);
        }
    }
}
