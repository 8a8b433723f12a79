/*
 * Draws a text label at a world position by submitting it as a name tag through the render
 * context's node collector.
 */
package com.quararen.removed.client.debug;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

public final class DebugLabels {

    private DebugLabels() {}

    public static void submit(
            LevelRenderContext context,
            Vec3 camera,
            double x,
            double y,
            double z,
            Component text) {

        // The tag's position is passed as an offset from the camera rather than as an absolute
        // world position.
        context.submitNodeCollector().submitNameTag(
                context.poseStack(),
                new Vec3(x - camera.x, y - camera.y, z - camera.z),
                0,
                text,
                true,
                15728880,
                context.levelState().cameraRenderState);
    }
}
