package com.quararen.removed.vanish;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * A player (or other first-hand observer) used for the vanish visibility checks.
 */
public record VanishViewer(Vec3 eye, Vec3 lookForward, float horizontalHalfFovDeg) {
    public static VanishViewer of(Player player) {
        Vec3 look = player.getViewVector(1.0F);
        return new VanishViewer(player.getEyePosition(), look, 55.0F);
    }

    /** Cheap cone check against the viewer's horizontal half field of view. */
    public boolean roughlyOnScreen(Vec3 worldPos) {
        Vec3 to = worldPos.subtract(this.eye);
        double len = to.length();
        // A point at the eye has no direction to test, so it counts as on screen.
        if (len < 1.0E-4D) {
            return true;
        }

        double dot = to.normalize().dot(this.lookForward);
        // The direction is normalized, so with a unit look vector the dot is the cosine of the
        // angle off-axis. At 55 degrees the cutoff is about 0.574.
        double cosHalf = Math.cos(this.horizontalHalfFovDeg * ((float) Math.PI / 180F));
        return dot >= cosHalf;
    }
}
