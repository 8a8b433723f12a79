// Stand-in for Minecraft's Item, written from the mod's calls.
package net.minecraft.world.item;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;

public class Item {
    private static final Map<Block, Item> BY_BLOCK = new ConcurrentHashMap<>();

    public Item(Properties properties) {
    }

    /** The item that places the given block; made and registered under the block's id on first use. */
    public static Item byBlock(Block block) {
        Item item = BY_BLOCK.get(block);
        if (item == null) {
            item = Registry.register(BuiltInRegistries.ITEM, BuiltInRegistries.BLOCK.getKey(block),
                    new BlockItem(block, new Properties()));
        }
        return item;
    }

    static void rememberBlockItem(Block block, Item item) {
        BY_BLOCK.putIfAbsent(block, item);
    }

    public int getDefaultMaxStackSize() {
        return 64;
    }

    public InteractionResult useOn(UseOnContext context) {
        return InteractionResult.PASS;
    }

    @Override
    public String toString() {
        return String.valueOf(BuiltInRegistries.ITEM.getKey(this));
    }

    public static class Properties {
    }
}
