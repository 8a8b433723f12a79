// Stand-in for Minecraft's DamageSource, written from the mod's calls.
package net.minecraft.world.damagesource;

/** The cause of a hit; here only a parameter type of hurtServer. */
public class DamageSource {
}
