// Stand-in for Minecraft's Registry, written from the mod's calls.
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** Values by identifier, in registration order. */
public class Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<Identifier, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new LinkedHashMap<>();

    public Registry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    public ResourceKey<? extends Registry<T>> key() { return key; }

    public static <V, T extends V> T register(Registry<V> registry, Identifier id, T value) {
        return register(registry, ResourceKey.create(registry.key(), id), value);
    }

    public static <V, T extends V> T register(Registry<V> registry, ResourceKey<V> key, T value) {
        Holder.Reference<V> ref = new Holder.Reference<>(key, value);
        // No frozen check here; Minecraft throws when something is registered into a frozen
        // registry.
        if (registry.byId.putIfAbsent(key.identifier(), ref) != null) {
            throw new IllegalStateException("Duplicate registration " + key);
        }
        registry.byValue.put(value, ref);
        return value;
    }

    /** The id of a registered value, or null. */
    public Identifier getKey(T value) {
        Holder.Reference<T> ref = byValue.get(value);
        return ref == null ? null : ref.key().identifier();
    }

    public T getValue(Identifier id) {
        Holder.Reference<T> ref = byId.get(id);
        return ref == null ? null : ref.value();
    }

    public Holder.Reference<T> getOrThrow(ResourceKey<T> key) {
        // This throws NoSuchElementException, where Minecraft throws IllegalStateException.
        return Optional.ofNullable(byId.get(key.identifier())).orElseThrow(() -> new NoSuchElementException("Missing key in " + this.key + ": " + key));
    }

    /** The registered holder for a value, or a direct holder for an unregistered one. */
    public Holder<T> wrapAsHolder(T value) {
        Holder.Reference<T> ref = byValue.get(value);
        return ref != null ? ref : Holder.direct(value);
    }

    @Override
    public String toString() { return "Registry[" + key.identifier() + "]"; }
}
