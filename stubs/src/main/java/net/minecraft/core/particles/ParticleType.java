// Stand-in for Minecraft's ParticleType, written from the mod's calls.
package net.minecraft.core.particles;

public abstract class ParticleType<T extends ParticleOptions> {
}
