// Stand-in for Minecraft's TagKey, written from the mod's calls.
package net.minecraft.tags;

import net.minecraft.resources.Identifier;

public record TagKey<T>(Identifier location) {
    public static <T> TagKey<T> create(String path) {
        return new TagKey<>(Identifier.withDefaultNamespace(path));
    }

    @Override
    public String toString() {
        return "TagKey[" + location + "]";
    }
}
