// Stand-in for Minecraft's AdvancementHolder, written from the mod's calls.
package net.minecraft.advancements;

import java.util.List;

import net.minecraft.resources.Identifier;

/** An advancement id with the names of the criteria it needs. */
public record AdvancementHolder(Identifier id, List<String> criteria) {
}
