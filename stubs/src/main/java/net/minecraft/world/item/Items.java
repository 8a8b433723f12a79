// Stand-in for Minecraft's Items, written from the mod's calls.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Blocks;

public final class Items {
    /**
     * Unlinked to the air block; Minecraft's byBlock(air) returns it.
     */
    public static final Item AIR = Registry.register(BuiltInRegistries.ITEM,
            Identifier.fromNamespaceAndPath("minecraft", "air"), new Item(new Item.Properties()));
    public static final Item DIRT = Item.byBlock(Blocks.DIRT);
    public static final Item ENDER_PEARL = Registry.register(BuiltInRegistries.ITEM,
            Identifier.fromNamespaceAndPath("minecraft", "ender_pearl"), new Item(new Item.Properties()));

    private Items() {
    }
}
