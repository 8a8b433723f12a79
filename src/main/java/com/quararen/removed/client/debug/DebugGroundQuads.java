/*
 * Emits colored quads into a VertexConsumer for 3D dev overlays, each as four vertices given
 * relative to the camera. floor is the building block: marker centers a square on a point, border
 * builds a ring from four floor strips, and borderedMarker draws a fill and then a slightly higher
 * ring; column instead emits four vertical walls through side. Small y lifts keep the flat shapes
 * just above the surface they mark.
 */
package com.quararen.removed.client.debug;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.world.phys.Vec3;

/** Flat colored quads flush on terrain for 3D dev overlays. */
public final class DebugGroundQuads {

    /**
     * Raises flat quads and column bases off the given y so they do not sit exactly on the block
     * surface.
     */
    private static final double GROUND_LIFT = 0.02;
    /**
     * Added on top of GROUND_LIFT for the ring, putting it at y + 0.024 against the fill's y +
     * 0.02.
     */
    public static final double BORDER_LIFT = 0.004;

    private DebugGroundQuads() {}

    public static void floor(
            PoseStack.Pose pose,
            VertexConsumer buffer,
            Vec3 camera,
            double minX,
            double minZ,
            double maxX,
            double maxZ,
            double y,
            int argb) {

        // Subtracting the camera in double before casting to float keeps precision at large world
        // coordinates.
        float x0 = (float) (minX - camera.x);
        float x1 = (float) (maxX - camera.x);
        float z0 = (float) (minZ - camera.z);
        float z1 = (float) (maxZ - camera.z);
        float yy = (float) (y + GROUND_LIFT - camera.y);

        // The vertices walk the rectangle's corners in order around its edge, so the four form a
        // single face.
        buffer.addVertex(pose, x0, yy, z0).setColor(argb);
        buffer.addVertex(pose, x0, yy, z1).setColor(argb);
        buffer.addVertex(pose, x1, yy, z1).setColor(argb);
        buffer.addVertex(pose, x1, yy, z0).setColor(argb);
    }

    /** Outline ring around an axis-aligned floor rectangle. */
    private static void border(
            PoseStack.Pose pose,
            VertexConsumer buffer,
            Vec3 camera,
            double minX,
            double minZ,
            double maxX,
            double maxZ,
            double y,
            double thickness,
            int argb) {

        // Caps the thickness at half the shorter side so opposite strips never cross; a 1 by 3
        // rectangle with thickness 0.8 gets t = 0.5, and its left and right strips meet in the
        // middle.
        double t = Math.min(thickness, Math.min(maxX - minX, maxZ - minZ) * 0.5);

        floor(pose, buffer, camera, minX, minZ, maxX, minZ + t, y, argb);
        floor(pose, buffer, camera, minX, maxZ - t, maxX, maxZ, y, argb);
        // The side strips span only minZ + t to maxZ - t, so the corners already covered by the
        // full-width strips are not drawn twice.
        floor(pose, buffer, camera, minX, minZ + t, minX + t, maxZ - t, y, argb);
        floor(pose, buffer, camera, maxX - t, minZ + t, maxX, maxZ - t, y, argb);
    }

    public static void marker(
            PoseStack.Pose pose,
            VertexConsumer buffer,
            Vec3 camera,
            double centerX,
            double centerZ,
            double halfExtent,
            double y,
            int argb) {

        // Draws a square of side 2 * halfExtent centered on the given point.
        floor(
                pose,
                buffer,
                camera,
                centerX - halfExtent,
                centerZ - halfExtent,
                centerX + halfExtent,
                centerZ + halfExtent,
                y,
                argb);
    }

    /** Filled marker with a solid border ring. */
    public static void borderedMarker(
            PoseStack.Pose pose,
            VertexConsumer buffer,
            Vec3 camera,
            double centerX,
            double centerZ,
            double halfExtent,
            double y,
            int fillArgb,
            int borderArgb,
            double borderThickness) {

        double minX = centerX - halfExtent;
        double minZ = centerZ - halfExtent;
        double maxX = centerX + halfExtent;
        double maxZ = centerZ + halfExtent;

        floor(pose, buffer, camera, minX, minZ, maxX, maxZ, y, fillArgb);
        border(pose, buffer, camera, minX, minZ, maxX, maxZ, y + BORDER_LIFT, borderThickness, borderArgb);
    }

    /** Open box outline (four vertical sides). */
    public static void column(
            PoseStack.Pose pose,
            VertexConsumer buffer,
            Vec3 camera,
            double centerX,
            double centerZ,
            double baseY,
            double height,
            double halfExtent,
            int argb) {

        float x0 = (float) (centerX - halfExtent - camera.x);
        float x1 = (float) (centerX + halfExtent - camera.x);
        float z0 = (float) (centerZ - halfExtent - camera.z);
        float z1 = (float) (centerZ + halfExtent - camera.z);
        float y0 = (float) (baseY + GROUND_LIFT - camera.y);
        // Only the base gets GROUND_LIFT, so the drawn wall is height - 0.02 tall.
        float y1 = (float) (baseY + height - camera.y);

        // Each wall runs from one corner to the next around the box, and no top or bottom face is
        // drawn.
        side(pose, buffer, x0, z0, x1, z0, y0, y1, argb); // north
        side(pose, buffer, x1, z0, x1, z1, y0, y1, argb); // east
        side(pose, buffer, x1, z1, x0, z1, y0, y1, argb); // south
        side(pose, buffer, x0, z1, x0, z0, y0, y1, argb); // west
    }

    private static void side(
            PoseStack.Pose pose,
            VertexConsumer buffer,
            float ax,
            float az,
            float bx,
            float bz,
            float y0,
            float y1,
            int argb) {

        buffer.addVertex(pose, ax, y0, az).setColor(argb);
        buffer.addVertex(pose, bx, y0, bz).setColor(argb);
        buffer.addVertex(pose, bx, y1, bz).setColor(argb);
        buffer.addVertex(pose, ax, y1, az).setColor(argb);
    }
}
