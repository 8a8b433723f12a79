/*
 * Projects world points into normalized device coordinates for a perspective view. The view comes
 * from a camera's basis vectors or from yaw and pitch. project measures depth along forward and
 * treats points at or inside NEAR_EPSILON as behind. It divides the right and up offsets by the
 * frustum half-extents at that depth, so ±1 falls on the screen edges. isBodyOnScreen projects
 * twelve samples (four corners at three heights) and tests their bounds against the ndc square
 * widened by a margin. viewLags compares camera rotation with an entity's view rotation.
 */
package com.quararen.removed.client.manifestation;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * Client-side helpers for projecting points and body boxes through the camera view.
 */
public final class CameraFrustum {

    private CameraFrustum() {}

    public record Projection(boolean inFront, double ndcX, double ndcY, double depth) {
        /**
         * NaN coordinates with inFront false, so insideNdc always rejects this shared value.
         */
        private static final Projection BEHIND = new Projection(false, Double.NaN, Double.NaN, 0.0);

        public static Projection behind() {
            return BEHIND;
        }

        /**
         * The margin widens the accepted square: margin 0.1 accepts |ndc| up to 1.1.
         */
        public boolean insideNdc(double margin) {
            double limit = 1.0 + margin;
            return inFront && Math.abs(ndcX) <= limit && Math.abs(ndcY) <= limit;
        }
    }

    /**
     * Points within 0.001 of the eye plane count as behind, which avoids dividing by a near-zero
     * depth.
     */
    private static final double NEAR_EPSILON = 0.001;
    /** Horizontal half-width of the sampled body box. */
    public static final double BODY_HALF_WIDTH = 0.35;
    /** Height of the sampled body box, measured up from the feet. */
    public static final double BODY_HEIGHT = 1.85;

    /**
     * Vertical fractions of {@link #BODY_HEIGHT} at which each of the four body corners is sampled.
     * A mix of samples behind and in front of the camera counts as on screen.
     */
    private static final double[] BODY_SAMPLE_FRACTIONS = {0.02, 0.5, 1.0};

    private static final float VIEW_LAG_DEGREES = 1f;

    public static Projection project(Camera camera, Vec3 worldPos) {
        return project(camera, worldPos, aspectRatio());
    }

    public static Projection project(Camera camera, Vec3 worldPos, double aspect) {
        return project(camera.position(), camera.forwardVector(), camera.leftVector(), camera.upVector(),
                verticalFovDegrees(camera), aspect, worldPos);
    }

    public static Projection project(Vec3 eye, Vector3fc forward, Vector3fc left, Vector3fc up,
                                     float fovDegrees, double aspect, Vec3 worldPos) {
        Vec3 delta = worldPos.subtract(eye);
        // Depth is the dot product of the offset with forward.
        double depth = delta.x * forward.x() + delta.y * forward.y() + delta.z * forward.z();
        if (depth <= NEAR_EPSILON) {
            return Projection.behind();
        }

        // Negate the left-vector component so that positive ndc-x lies to the right.
        double viewX = -(delta.x * left.x() + delta.y * left.y() + delta.z * left.z());
        double viewY = delta.x * up.x() + delta.y * up.y() + delta.z * up.z();
        // Example: fov 70 gives tan 35° ≈ 0.700. At depth 10 the vertical extent is 7.0, and at
        // aspect 16/9 the horizontal extent is ≈12.44. A point 3.5 up therefore gets ndcY 0.5.
        double tanHalfFov = Math.tan(Math.toRadians(fovDegrees) * 0.5);
        // Aspect is floored at 1e-6 so a zero aspect cannot zero the divisor.
        double horizontalExtent = depth * tanHalfFov * Math.max(1.0E-6, aspect);
        double verticalExtent = depth * tanHalfFov;
        return new Projection(true, viewX / horizontalExtent, viewY / verticalExtent, depth);
    }

    /**
     * Returns {@code true} when the camera's rotation differs from the entity's view rotation by
     * more than {@link #VIEW_LAG_DEGREES} in yaw or pitch.
     */
    public static boolean viewLags(Camera camera, Entity entity) {
        // A null entity or an uninitialized camera reports no lag.
        if (entity == null || !camera.isInitialized()) {
            return false;
        }
        // wrapDegrees makes 359 against 1 a 2-degree gap, not 358.
        return Math.abs(Mth.wrapDegrees(camera.yRot() - entity.getViewYRot(1.0F))) > VIEW_LAG_DEGREES
                || Math.abs(Mth.wrapDegrees(camera.xRot() - entity.getViewXRot(1.0F)))
                > VIEW_LAG_DEGREES;
    }

    /**
     * Fills the view basis for the given yaw and pitch, rotating by {@code PI - yaw} and
     * {@code -pitch} in YXZ order.
     */
    private static void fillViewBasis(float yawDeg, float pitchDeg,
                                      Vector3f forward, Vector3f left, Vector3f up) {
        Quaternionf viewRotation = new Quaternionf().rotationYXZ(
                Mth.PI - yawDeg * Mth.DEG_TO_RAD, -pitchDeg * Mth.DEG_TO_RAD, 0f);
        // Rotating the local -Z, +Y and -X axes gives forward, up and left in the same form the
        // camera vectors take.
        new Vector3f(0f, 0f, -1f).rotate(viewRotation, forward);
        new Vector3f(0f, 1f, 0f).rotate(viewRotation, up);
        new Vector3f(-1f, 0f, 0f).rotate(viewRotation, left);
    }

    public static float verticalFovDegrees(Camera camera) {
        float fov = camera.getFov();
        // A non-positive fov falls back to 70 degrees.
        return fov > 0f ? fov : 70f;
    }

    public static double aspectRatio() {
        Minecraft mc = Minecraft.getInstance();
        // Window sizes are clamped to 1 so a zero-size window cannot divide by zero.
        int width = Math.max(1, mc.getWindow().getWidth());
        int height = Math.max(1, mc.getWindow().getHeight());
        return (double) width / height;
    }

    public static boolean isBodyOnScreen(
            Camera camera, double x, double y, double z, double marginNdc) {
        // An uninitialized camera never reports the body as visible.
        if (!camera.isInitialized()) {
            return false;
        }
        return isBodyOnScreen(camera.position(), camera.forwardVector(), camera.leftVector(),
                camera.upVector(), verticalFovDegrees(camera), aspectRatio(), x, y, z, marginNdc);
    }

    /**
     * Tests a view given only by yaw and pitch, without a Camera.
     */
    public static boolean isBodyOnScreen(Vec3 eye, float yawDeg, float pitchDeg, float fovDegrees,
                                         double aspect, double x, double y, double z, double marginNdc) {
        Vector3f forward = new Vector3f();
        Vector3f left = new Vector3f();
        Vector3f up = new Vector3f();
        fillViewBasis(yawDeg, pitchDeg, forward, left, up);
        return isBodyOnScreen(eye, forward, left, up, fovDegrees, aspect, x, y, z, marginNdc);
    }

    private static boolean isBodyOnScreen(
            Vec3 eye,
            Vector3fc forward,
            Vector3fc left,
            Vector3fc up,
            float fovDegrees,
            double aspect,
            double x,
            double y,
            double z,
            double marginNdc) {
        double minX = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY;
        double minY = Double.POSITIVE_INFINITY;
        double maxY = Double.NEGATIVE_INFINITY;
        boolean anyInFront = false;
        boolean anyBehind = false;
        for (int corner = 0; corner < 4; corner++) {
            // Bit 0 picks the x sign and bit 1 the z sign: corners 0..3 are (-,-), (+,-), (-,+),
            // (+,+).
            double offsetX = (corner & 1) == 0 ? -BODY_HALF_WIDTH : BODY_HALF_WIDTH;
            double offsetZ = (corner & 2) == 0 ? -BODY_HALF_WIDTH : BODY_HALF_WIDTH;
            for (double fraction : BODY_SAMPLE_FRACTIONS) {
                // Samples sit 0.037, 0.925 and 1.85 above the feet.
                Vec3 point = new Vec3(x + offsetX, y + BODY_HEIGHT * fraction, z + offsetZ);
                Projection projection = project(eye, forward, left, up, fovDegrees, aspect, point);
                if (!projection.inFront()) {
                    anyBehind = true;
                    continue;
                }
                anyInFront = true;
                minX = Math.min(minX, projection.ndcX());
                maxX = Math.max(maxX, projection.ndcX());
                minY = Math.min(minY, projection.ndcY());
                maxY = Math.max(maxY, projection.ndcY());
            }
        }

        if (!anyInFront) {
            return false;
        }
        // When some samples lie behind the camera, the bounds would leave those samples out, so a
        // body that straddles the camera plane counts as visible without a bounds test.
        if (anyBehind) {
            return true;
        }
        // An overlap test: the projected rectangle only needs to touch the widened square. For
        // example, minX 0.9 and maxX 1.3 with margin 0 counts as on screen.
        double limit = 1.0 + marginNdc;
        return maxX >= -limit
                && minX <= limit
                && maxY >= -limit
                && minY <= limit;
    }
}
