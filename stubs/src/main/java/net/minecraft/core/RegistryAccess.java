// Stand-in for Minecraft's RegistryAccess, written from the mod's calls.
package net.minecraft.core;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

/** The registries a level sees: the built-in ones plus data registries made on first lookup. */
public class RegistryAccess {
    private final Map<ResourceKey<?>, Registry<?>> data = new HashMap<>();

    @SuppressWarnings("unchecked")
    public synchronized <T> Registry<T> lookupOrThrow(ResourceKey<? extends Registry<? extends T>> key) {
        Registry<?> builtIn = BuiltInRegistries.byKey(key);
        if (builtIn != null) return (Registry<T>) builtIn;
        return (Registry<T>) data.computeIfAbsent(key, k -> new Registry<>((ResourceKey<Registry<T>>) k));
    }
}
