// Stand-in for Minecraft's Biomes, written from the mod's calls.
package net.minecraft.world.level.biome;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class Biomes {
    private static final ResourceKey<Registry<Biome>> REGISTRY =
            ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("worldgen/biome"));

    /**
     * Only these four keys exist here, while Minecraft's Biomes declares every vanilla biome.
     */
    public static final ResourceKey<Biome> PLAINS = key("plains");
    public static final ResourceKey<Biome> FOREST = key("forest");
    public static final ResourceKey<Biome> RIVER = key("river");
    public static final ResourceKey<Biome> FROZEN_RIVER = key("frozen_river");

    private Biomes() {
    }

    private static ResourceKey<Biome> key(String name) {
        return ResourceKey.create(REGISTRY, Identifier.withDefaultNamespace(name));
    }
}
