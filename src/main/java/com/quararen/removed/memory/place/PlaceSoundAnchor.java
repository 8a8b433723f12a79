/*
 * Finds a sound source point near the player from remembered door, window and mine landmarks. It
 * walks the candidates in the order the map returns them and takes the first whose point lies
 * behind the player's shoulder and that a fresh survey still confirms. It returns null when none
 * qualifies.
 */
package com.quararen.removed.memory.place;

import com.quararen.removed.event.EventContext;

import java.util.Set;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

// Picks a remembered door, window or mine behind the player's shoulder as a sound source.
public final class PlaceSoundAnchor {
    private PlaceSoundAnchor() {
    }

    public static Vec3 select(EventContext ctx) {
        var player = ctx.target();
        var map = ctx.memory().places();
        for (var place : map.nearby(player.level().dimension(), player.blockPosition(), 14, 24, Set.of("door", "window", "mine"))) {
            // A mine is heard from the block above its recorded floor position, while doors and
            // windows use their own block centre.
            var point = Vec3.atCenterOf(place.kind().equals("mine") ? place.pos().above() : place.pos());
            if (behindShoulder(player.position(), player.getYRot(), point)
                    && PlaceSurvey.validate(player.level(), map, place, ctx.gameTime())) return point;
        }
        return null;
    }

    public static boolean behindShoulder(Vec3 player, float yaw, Vec3 point) {
        var delta = point.subtract(player);
        double horizontal = Math.hypot(delta.x, delta.z);
        // The point must be 6 to 13 blocks away horizontally and no more than 2 blocks higher or
        // lower.
        if (horizontal < 6 || horizontal > 13 || Math.abs(delta.y) > 2) return false;
        double bearing = Math.toDegrees(Math.atan2(-delta.x, delta.z));
        // Bearing follows the yaw convention where 0 faces +z. For yaw 0 and a point at dx 8, dz
        // -8, the bearing is -135, which wraps from -315 to 45, so the point is accepted.
        double rearOffset = Math.abs(Mth.wrapDegrees(bearing - yaw - 180));
        // Only points 25 to 55 degrees away from directly behind the player count.
        return rearOffset >= 25 && rearOffset <= 55;
    }
}
