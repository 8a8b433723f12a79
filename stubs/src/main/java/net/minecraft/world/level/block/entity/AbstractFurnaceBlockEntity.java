// Stand-in for Minecraft's AbstractFurnaceBlockEntity: a furnace's input, fuel and result slots; smelting
// catches up with the level's clock whenever a slot is read.
package net.minecraft.world.level.block.entity;

import java.util.Map;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;

public class AbstractFurnaceBlockEntity extends SimpleContainer {
    private static final int COOK_TICKS = 200;
    /**
     * Only sand to glass here; Minecraft's furnace reads its smelting recipes.
     */
    private static final Map<Item, Item> SMELTING = Map.of(Item.byBlock(Blocks.SAND), Item.byBlock(Blocks.GLASS));
    /**
     * Each fuel item smelts one item here; Minecraft burns oak planks and logs long enough for one
     * and a half.
     */
    private static final Map<Item, Integer> ITEMS_PER_FUEL = Map.of(
            Item.byBlock(Blocks.OAK_PLANKS), 1, Item.byBlock(Blocks.OAK_LOG), 1);

    private final Level level;
    private long cookedUpTo;
    private int smeltsLeft;

    public AbstractFurnaceBlockEntity(Level level) {
        super(3);
        this.level = level;
    }

    @Override
    public ItemStack getItem(int slot) {
        // Smelting advances on slot reads here, not on Minecraft's ticks.
        long now = level.getGameTime();
        while (now - cookedUpTo >= COOK_TICKS && smeltOne()) {
            cookedUpTo += COOK_TICKS;
        }
        if (now - cookedUpTo >= COOK_TICKS) {
            cookedUpTo = now;
        }
        return super.getItem(slot);
    }

    /** Smelts one input item when there is fuel and room in the result slot. */
    private boolean smeltOne() {
        ItemStack input = super.getItem(0), fuel = super.getItem(1), result = super.getItem(2);
        Item made = input.isEmpty() ? null : SMELTING.get(input.getItem());
        if (made == null || !result.isEmpty() && (!result.is(made) || result.getCount() >= result.getMaxStackSize())) {
            return false;
        }
        if (smeltsLeft == 0) {
            Integer burns = fuel.isEmpty() ? null : ITEMS_PER_FUEL.get(fuel.getItem());
            if (burns == null) {
                return false;
            }
            smeltsLeft = burns;
            fuel.shrink(1);
            if (fuel.isEmpty()) {
                setItem(1, ItemStack.EMPTY);
            }
        }
        smeltsLeft--;
        input.shrink(1);
        if (input.isEmpty()) {
            setItem(0, ItemStack.EMPTY);
        }
        if (result.isEmpty()) {
            setItem(2, new ItemStack(made));
        } else {
            result.grow(1);
        }
        return true;
    }
}
