// Stand-in for Minecraft's TreeFeatures, written from the mod's calls.
package net.minecraft.data.worldgen.features;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;

/**
 * Only three trees exist here; Minecraft's TreeFeatures holds many, and its bootstrap takes a
 * bootstrap context, not a registry.
 */
public final class TreeFeatures {
    public static final ResourceKey<ConfiguredFeature<?, ?>> OAK = key("oak");
    public static final ResourceKey<ConfiguredFeature<?, ?>> BIRCH = key("birch");
    public static final ResourceKey<ConfiguredFeature<?, ?>> FANCY_OAK = key("fancy_oak");

    private TreeFeatures() {
    }

    /** Registers the trees into a level's configured-feature registry. */
    public static void bootstrap(Registry<ConfiguredFeature<?, ?>> registry) {
        Registry.register(registry, OAK, new ConfiguredFeature<>(Blocks.OAK_LOG, Blocks.OAK_LEAVES, 4, 2));
        Registry.register(registry, BIRCH, new ConfiguredFeature<>(Blocks.BIRCH_LOG, Blocks.BIRCH_LEAVES, 5, 2));
        Registry.register(registry, FANCY_OAK, new ConfiguredFeature<>(Blocks.OAK_LOG, Blocks.OAK_LEAVES, 7, 3));
    }

    private static ResourceKey<ConfiguredFeature<?, ?>> key(String name) {
        return ResourceKey.create(Registries.CONFIGURED_FEATURE, Identifier.withDefaultNamespace(name));
    }
}
