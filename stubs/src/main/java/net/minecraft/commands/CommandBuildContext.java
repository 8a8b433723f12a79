// Stand-in for Minecraft's CommandBuildContext, written from the mod's calls.
package net.minecraft.commands;

/** The registry view handed to command builders; the mod's commands read nothing from it. */
public interface CommandBuildContext {
}
