/*
 * Shows server-sent place labels as floating text to operators. accept keeps only the newest
 * snapshot, and each frame draws every label in it when the snapshot's dimension matches the
 * current level, skipping labels more than 48 blocks from the camera.
 */
package com.quararen.removed.client.debug;

import com.quararen.removed.network.payload.PlaceLabelsPayload;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

/** World-space place-label text fed by {@link PlaceLabelsPayload} snapshots. */
public final class PlaceLabelsOverlay {
    /**
     * Latest payload. It is null before the first one arrives and after reset.
     */
    private static PlaceLabelsPayload snapshot;

    private PlaceLabelsOverlay() {
    }

    public static void accept(PlaceLabelsPayload payload) {
        snapshot = payload;
    }

    public static void reset() {
        snapshot = null;
    }

    public static void collectSubmits(LevelRenderContext context) {
        ClientLevel level = Minecraft.getInstance().level;
        if (snapshot == null || level == null || !DebugOverlayAccess.localPlayerIsOperator()
                || !snapshot.dimension().equals(level.dimension())) {
            return;
        }
        Vec3 camera = context.levelState().cameraRenderState.pos;
        for (PlaceLabelsPayload.Label label : snapshot.labels()) {
            BlockPos pos = label.pos();
            // Uses the full 3D distance to the block centre, unlike the horizontal checks in the
            // other overlays.
            if (pos.distToCenterSqr(camera.x, camera.y, camera.z) > 48.0 * 48.0) {
                continue;
            }
            // Underscores become spaces, the first letter is capitalised, and confidence becomes a
            // rounded percentage. For example, "front_gate" at 0.874 reads "Front gate · 87%
            // confidence".
            String role = label.role().replace('_', ' ');
            String text = Character.toUpperCase(role.charAt(0)) + role.substring(1)
                    + " \u00b7 " + Math.round(label.confidence() * 100.0F) + "% confidence";
            DebugLabels.submit(context, camera, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5,
                    Component.literal(text).withColor(0xBCE8FF));
        }
    }
}
