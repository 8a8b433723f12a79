// Stand-in for Minecraft's ParticleTypes, written from the mod's calls.
package net.minecraft.core.particles;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/**
 * Only PORTAL exists here; Minecraft registers many particle types.
 */
public final class ParticleTypes {
    public static final SimpleParticleType PORTAL = register("portal");

    private ParticleTypes() {
    }

    private static SimpleParticleType register(String name) {
        return Registry.register(BuiltInRegistries.PARTICLE_TYPE, Identifier.withDefaultNamespace(name), new SimpleParticleType());
    }
}
