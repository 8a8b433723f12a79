// Stand-in for Minecraft's WorldClock: a named clock with a period and its time markers.
package net.minecraft.world.clock;

import java.util.Map;
import net.minecraft.resources.ResourceKey;

public record WorldClock(String name, Map<ResourceKey<ClockTimeMarker>, ClockTimeMarker> markers) {
    public static final long DAY_LENGTH = 24000L;

    /** The overworld's day: noon at 6000, night at 13000. */
    public static WorldClock overworld() {
        return new WorldClock("minecraft:overworld", Map.of(
                ClockTimeMarkers.NOON, new ClockTimeMarker(6000L, DAY_LENGTH),
                ClockTimeMarkers.NIGHT, new ClockTimeMarker(13000L, DAY_LENGTH)));
    }
}
