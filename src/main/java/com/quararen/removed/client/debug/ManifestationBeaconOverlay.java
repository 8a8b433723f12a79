/*
 * For an operator with the overlay on, draws a thin column through the full world height at each
 * manifestation held by the client manager, plus a text label for those within 160 blocks
 * horizontally. It stores no manifestation data of its own and reads
 * ClientManifestationManager.get() every frame, so the enabled flag is its only state to reset.
 */
package com.quararen.removed.client.debug;

import com.quararen.removed.client.manifestation.ClientManifestationManager;
import com.quararen.removed.client.manifestation.HerobrineManifestation;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

/** Operator-only beacon columns and labels for client-side manifestations. */
public final class ManifestationBeaconOverlay {
    /**
     * The column is 0.44 blocks wide. BEAM_ARGB is a packed ARGB colour with alpha 0xB8 (184 of
     * 255).
     */
    private static final double HALF_EXTENT = 0.22;
    private static final int BEAM_ARGB = 0xB8FF3B3B;
    private static final double MAX_LABEL_DISTANCE = 160.0;

    private static boolean enabled;

    private ManifestationBeaconOverlay() {
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void setEnabled(boolean value) {
        enabled = value;
    }

    public static void reset() {
        enabled = false;
    }

    public static void collectSubmits(LevelRenderContext context) {
        if (!enabled || !DebugOverlayAccess.localPlayerIsOperator()) {
            return;
        }
        ClientManifestationManager manager = ClientManifestationManager.get();
        if (manager.isEmpty()) {
            return;
        }

        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            return;
        }
        Vec3 camera = context.levelState().cameraRenderState.pos;
        // The column runs from the world's minimum Y up by the full world height.
        int minY = level.getMinY();
        int height = level.getHeight();

        context.submitNodeCollector().submitCustomGeometry(context.poseStack(), RenderTypes.debugQuads(),
                (pose, buffer) -> {
                    for (HerobrineManifestation manifestation : manager.all()) {
                        DebugGroundQuads.column(pose, buffer, camera, manifestation.x(), manifestation.z(),
                                minY, height, HALF_EXTENT, BEAM_ARGB);
                    }
                });

        for (HerobrineManifestation manifestation : manager.all()) {
            double dx = manifestation.x() - camera.x;
            double dz = manifestation.z() - camera.z;
            if (dx * dx + dz * dz > MAX_LABEL_DISTANCE * MAX_LABEL_DISTANCE) {
                continue;
            }
            String recipe = manifestation.recipeId();
            // With no recipe the label reads "HB #7"; otherwise it reads "HB <recipe> #7", where 7
            // stands for the manifestation's id.
            String label = recipe == null || recipe.isEmpty()
                    ? "HB #" + manifestation.id()
                    : "HB " + recipe + " #" + manifestation.id();
            DebugLabels.submit(context, camera, manifestation.x(),
                    Math.max(manifestation.y() + 2.4, camera.y + 4.0), manifestation.z(),
                    Component.literal(label).withColor(0xFF5555));
        }
    }
}
