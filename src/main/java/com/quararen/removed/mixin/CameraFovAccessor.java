/*
 * Exposes a target-class method through a Mixin invoker, so other code can call it with a camera,
 * tick delta and flag.
 */
package com.quararen.removed.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_4184;
import net.minecraft.class_757;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Environment(EnvType.CLIENT)
@Mixin(class_757.class)
public interface CameraFovAccessor {
	/**
	 * Mixin generates this body to call the named target method; callers cast a target instance to
	 * this interface.
	 */
	@Invoker("method_3196")
	double buthewasremoved$getFov(class_4184 camera, float tickDelta, boolean changingFov);
}
