// Stand-in for Minecraft's ClockTimeMarkers, written from the mod's calls.
package net.minecraft.world.clock;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class ClockTimeMarkers {
    static final ResourceKey<Registry<ClockTimeMarker>> REGISTRY =
            ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("clock_time_marker"));

    public static final ResourceKey<ClockTimeMarker> NOON = key("noon");
    public static final ResourceKey<ClockTimeMarker> NIGHT = key("night");

    private ClockTimeMarkers() {
    }

    private static ResourceKey<ClockTimeMarker> key(String name) {
        return ResourceKey.create(REGISTRY, Identifier.withDefaultNamespace(name));
    }
}
