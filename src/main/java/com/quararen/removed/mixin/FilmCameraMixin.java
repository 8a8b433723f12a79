/*
 * While ClientFilm controls the local player, both view-rotation getters return the film's yaw and
 * pitch at method start. This cancels the vanilla computation. Otherwise vanilla runs unchanged.
 */
package com.quararen.removed.mixin;

import com.quararen.removed.client.filming.ClientFilm;

import net.minecraft.client.player.LocalPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Replaces the view yaw/pitch with the film's while a film controls the local player. */
@Mixin(LocalPlayer.class)
public abstract class FilmCameraMixin {

    @Inject(method = "getViewYRot", at = @At("HEAD"), cancellable = true)
    private void filmYaw(float partialTick, CallbackInfoReturnable<Float> cir) {
        if (ClientFilm.controls((LocalPlayer) (Object) this)) {
            // The frame's partialTick is passed through, so the film rotation can be interpolated
            // within a frame as vanilla's is.
            cir.setReturnValue(ClientFilm.renderYaw(partialTick));
        }
    }

    @Inject(method = "getViewXRot", at = @At("HEAD"), cancellable = true)
    private void filmPitch(float partialTick, CallbackInfoReturnable<Float> cir) {
        if (ClientFilm.controls((LocalPlayer) (Object) this)) {
            cir.setReturnValue(ClientFilm.renderPitch(partialTick));
        }
    }
}
