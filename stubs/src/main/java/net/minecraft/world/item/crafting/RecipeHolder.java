// Stand-in for Minecraft's RecipeHolder, written from the mod's calls.
package net.minecraft.world.item.crafting;

import net.minecraft.resources.Identifier;

/** A recipe and its id; for furnaces here the value is the ingredient Item. */
public record RecipeHolder<T>(Identifier id, T value) {
}
