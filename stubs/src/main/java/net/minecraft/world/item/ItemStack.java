// Stand-in for Minecraft's ItemStack, written from the mod's calls.
package net.minecraft.world.item;

import net.fabricmc.fabric.api.event.player.ItemEvents;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.UseOnContext;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((Item) null, 0);

    private final Item item;
    private int count;

    public ItemStack(Item item) {
        this(item, 1);
    }

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    public boolean isEmpty() {
        return item == null || item == Items.AIR || count <= 0;
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public boolean is(Item other) {
        return getItem() == other;
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count) {
        if (this != EMPTY) {
            this.count = count;
        }
    }

    public void grow(int amount) {
        setCount(count + amount);
    }

    public void shrink(int amount) {
        setCount(count - amount);
    }

    /**
     * This is always the item's default here; Minecraft reads the stack's own max-stack-size
     * component.
     */
    public int getMaxStackSize() {
        return getItem().getDefaultMaxStackSize();
    }

    /**
     * Only item and count are copied, as this stub has no components; Minecraft's copy also
     * carries the stack's components.
     */
    public ItemStack copy() {
        return isEmpty() ? EMPTY : new ItemStack(item, count);
    }

    public ItemStack copyWithCount(int count) {
        return isEmpty() ? EMPTY : new ItemStack(item, count);
    }

    public ItemStack split(int amount) {
        int taken = Math.min(amount, getCount());
        ItemStack part = copyWithCount(taken);
        shrink(taken);
        return part;
    }

    public static boolean isSameItem(ItemStack a, ItemStack b) {
        return a.getItem() == b.getItem();
    }

    /** Lets ItemEvents.USE_ON listeners answer first (null means pass), then the item's own use. */
    public InteractionResult useOn(UseOnContext context) {
        InteractionResult override = ItemEvents.USE_ON.invoker().useOn(context);
        if (override != null) {
            return override;
        }
        return getItem().useOn(context);
    }

    @Override
    public String toString() {
        return getCount() + " " + getItem();
    }
}
