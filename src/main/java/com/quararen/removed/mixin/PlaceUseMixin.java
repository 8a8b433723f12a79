/*
 * Wraps each server-side item use on a block. At HEAD, PlaceActionCapture.beforeUse records state
 * at the clicked position into a field on the game-mode object. At RETURN, that record goes to
 * afterUse and the field is cleared.
 */
package com.quararen.removed.mixin;

import com.quararen.removed.memory.place.PlaceActionCapture;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.ServerPlayerGameMode;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Captures the state around a player's item use on a block. */
@Mixin(ServerPlayerGameMode.class)
public abstract class PlaceUseMixin {

    /**
     * Set only between HEAD and RETURN of one useItemOn on this player's game mode.
     */
    @Unique
    private PlaceActionCapture.Use buthewasremoved$use;

    @Inject(method = "useItemOn", at = @At("HEAD"))
    private void before(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand, BlockHitResult hit,
                        CallbackInfoReturnable<InteractionResult> ci) {
        // The hit block position is captured before vanilla handles the use, so afterUse can
        // compare against it.
        buthewasremoved$use = PlaceActionCapture.beforeUse(player, hit.getBlockPos());
    }

    @Inject(method = "useItemOn", at = @At("RETURN"))
    private void after(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand, BlockHitResult hit,
                       CallbackInfoReturnable<InteractionResult> ci) {
        // Read then clear so a later use never sees this record. afterUse may get null if HEAD
        // produced none.
        PlaceActionCapture.Use use = buthewasremoved$use;
        buthewasremoved$use = null;
        PlaceActionCapture.afterUse(player, use);
    }
}
