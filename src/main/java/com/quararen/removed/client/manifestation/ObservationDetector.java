package com.quararen.removed.client.manifestation;

import com.quararen.removed.vanish.LosBreakFinder;

import net.minecraft.client.Camera;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

/**
 * Client-side checks of whether the player can see the manifestation: on screen through the
 * camera, and in line of sight. Sight rays are block-only; leaves block them, glass and window
 * panes do not, so a figure outside a window is seen through the pane.
 */
public final class ObservationDetector {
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
        return LosBreakFinder.isClear(level, from, to, CollisionContext.of(viewer));
    }

    /** True when any sample of a body standing at the feet position is visible from the eye. */
    public static boolean hasAnyLineOfSight(Level level, Vec3 eye, double footX, double footY, double footZ,
                                            LocalPlayer player) {
        // The same body samples as the server's checks, so both sides agree on what is seen.
        return LosBreakFinder.anySampleVisible(level, eye, footX, footY, footZ, CollisionContext.of(player));
    }
}
