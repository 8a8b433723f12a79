/*
 * Projects a world point to normalized device coordinates through the camera and scores where it
 * falls horizontally. A point behind the camera gets NaN coordinates and counts as outside the
 * frustum. A point inside the [-1, 1] square gets an edge score that stays low near the crosshair
 * and peaks at a preferred sideways offset.
 */
package com.quararen.removed.client.placement;

import com.quararen.removed.client.manifestation.CameraFrustum;
import com.quararen.removed.config.SightingConfig;

import net.minecraft.client.Camera;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public final class ScreenEdgeScorer {
    public Result score(final Camera camera, final Vec3 worldPos) {
        final Ndc ndc = project(camera, worldPos);
        if (!ndc.valid()) {
            return new Result(false, ndc.x(), ndc.y(), 0.0);
        }

        // Only x and y are tested here, because depth was already decided by inFront.
        final boolean inFrustum = Math.abs(ndc.x()) <= 1.0 && Math.abs(ndc.y()) <= 1.0;
        final double edgeScore = inFrustum ? scoreEdge(ndc.x()) : 0.0;
        return new Result(inFrustum, ndc.x(), ndc.y(), edgeScore);
    }

    /**
     * Returns NaN for points behind the camera.
     */
    public double ndcX(final Camera camera, final Vec3 worldPos) {
        return project(camera, worldPos).x();
    }

    private static Ndc project(final Camera camera, final Vec3 worldPos) {
        final var projection = CameraFrustum.project(camera, worldPos);
        return projection.inFront()
            ? new Ndc(true, projection.ndcX(), projection.ndcY())
            : Ndc.invalid();
    }

    private static double scoreEdge(final double ndcX) {
        final double absX = Math.abs(ndcX);
        final double deadzone = SightingConfig.CROSSHAIR_DEADZONE_NDC;
        final double preferred = SightingConfig.PREFERRED_EDGE_NDC;

        // Inside the deadzone the score rises linearly from 0 at the centre to 0.12 at the
        // deadzone edge. The 1.0e-6 floor stops a division by zero when the deadzone is zero.
        if (absX <= deadzone) {
            return Mth.clamp(0.12 * (absX / Math.max(1.0e-6, deadzone)), 0.0, 0.12);
        }

        final double dist = Math.abs(absX - preferred);
        // The falloff uses the longer side of the preferred point, so the score reaches 0 only at
        // that far end. For example, with a deadzone of 0.1 and a preferred value of 0.6, the
        // falloff is 0.5, and absX 0.85 scores 0.5.
        final double falloff = Math.max(preferred - deadzone, 1.0 - preferred);
        final double score = 1.0 - dist / Math.max(1.0e-6, falloff);
        return Mth.clamp(score, 0.0, 1.0);
    }

    public record Result(boolean inFrustum, double ndcX, double ndcY, double edgeScore) {
    }

    private record Ndc(boolean valid, double x, double y) {
        static Ndc invalid() {
            return new Ndc(false, Double.NaN, Double.NaN);
        }
    }
}
