package com.quararen.removed.client.manifestation;

import com.quararen.removed.world.SightingClipContext;

import net.minecraft.client.Camera;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

/**
 * Client-side checks of whether the player can see the manifestation: on screen through the
 * camera, and in line of sight. Sight rays are block-only; leaves block them, glass and window
 * panes do not, so a figure outside a window is seen through the pane.
 */
public final class ObservationDetector {
    /**
     * Heights above the feet sampled on the body, as fractions of {@link CameraFrustum#BODY_HEIGHT}:
     * feet, lower torso, upper torso, head.
     */
    private static final double[] SAMPLE_FRACTIONS = {0.05, 0.35, 0.65, 0.95};
    /**
     * Sideways offsets of the samples across the line of sight, kept just inside
     * {@link CameraFrustum#BODY_HALF_WIDTH} so a ray to an edge sample still ends on the body.
     */
    private static final double[] SAMPLE_OFFSETS = {0.0, -0.3, 0.3};
    /**
     * A ray stopped this close before its target still reaches it, so a point on a block face
     * counts as seen when nothing else is in the way.
     */
    private static final double TARGET_TOLERANCE = 0.05;

    private ObservationDetector() {}

    /**
     * Observes a body standing at (x, y, z): on screen for the camera, widened by the NDC margin,
     * and in line of sight from the camera position. Before the camera has a position the body
     * is off screen and sight is taken from the player's eye.
     */
    public static Observation observe(Level level, Camera camera, LocalPlayer player,
                                      double x, double y, double z, double marginNdc) {
        boolean onScreen = CameraFrustum.isBodyOnScreen(camera, x, y, z, marginNdc);
        Vec3 eye = camera.isInitialized() ? camera.position() : player.getEyePosition();
        // Line of sight is tested even off screen; callers read the two parts separately.
        boolean lineOfSight = hasAnyLineOfSight(level, eye, x, y, z, player);
        return new Observation(onScreen, lineOfSight);
    }

    /** True when one sight ray from {@code from} reaches {@code to}. */
    public static boolean hasLineOfSight(Level level, Vec3 from, Vec3 to, LocalPlayer viewer) {
        return isClear(level, from, to, CollisionContext.of(viewer));
    }

    /** True when any sample of a body standing at the feet position is visible from the eye. */
    public static boolean hasAnyLineOfSight(Level level, Vec3 eye, double footX, double footY, double footZ,
                                            LocalPlayer player) {
        CollisionContext context = CollisionContext.of(player);
        // The sideways axis is horizontal and square to the line of sight; looking straight down
        // it falls back to +X.
        double dx = footX - eye.x;
        double dz = footZ - eye.z;
        double horiz = Math.sqrt(dx * dx + dz * dz);
        double sideX = horiz < 1.0E-4 ? 1.0 : dz / horiz;
        double sideZ = horiz < 1.0E-4 ? 0.0 : -dx / horiz;
        // The centre column is tried first, as it is the likeliest to be seen.
        for (double offset : SAMPLE_OFFSETS) {
            for (double fraction : SAMPLE_FRACTIONS) {
                Vec3 sample = new Vec3(footX + sideX * offset,
                        footY + CameraFrustum.BODY_HEIGHT * fraction,
                        footZ + sideZ * offset);
                if (isClear(level, eye, sample, context)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean isClear(Level level, Vec3 from, Vec3 to, CollisionContext context) {
        HitResult hit = level.clip(new SightingClipContext(from, to, context));
        if (hit.getType() == HitResult.Type.MISS) {
            return true;
        }
        // A hit at the target itself, such as the block face a gaze focus lies on, is not in the
        // way.
        return from.distanceTo(hit.getLocation()) >= from.distanceTo(to) - TARGET_TOLERANCE;
    }
}
