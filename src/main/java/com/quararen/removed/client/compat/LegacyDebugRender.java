/*
 * Calls a debug draw callback once, passing it the pose stack's method_23760 entry and the vertex
 * consumer that the render context's consumers return for the given render type.
 */
package com.quararen.removed.client.compat;

import java.util.function.BiConsumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.minecraft.class_1921;
import net.minecraft.class_4587;
import net.minecraft.class_4588;

@Environment(EnvType.CLIENT)
public final class LegacyDebugRender {
    private LegacyDebugRender() {
    }

    public static void geometry(
        WorldRenderContext context,
        class_4587 poseStack,
        class_1921 renderType,
        BiConsumer<class_4587.class_4665, class_4588> draw
    ) {
        draw.accept(poseStack.method_23760(), context.consumers().getBuffer(renderType));
    }
}
