// Stand-in for Minecraft's Player, written from the mod's calls.
package net.minecraft.world.entity.player;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    static {
        DefaultAttributes.register(EntityTypes.PLAYER, createAttributes().build());
    }

    private final String name;
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    public final InventoryMenu inventoryMenu;
    public AbstractContainerMenu containerMenu;
    private ItemStack offhand = ItemStack.EMPTY;

    protected Player(Level level, String name) {
        super(EntityTypes.PLAYER, level);
        this.name = name;
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.inventoryMenu = new InventoryMenu(inventory);
        this.containerMenu = inventoryMenu;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return LivingEntity.createLivingAttributes().add(Attributes.MOVEMENT_SPEED, 0.1);
    }

    public PermissionSet permissions() {
        return PermissionSet.NO_PERMISSIONS;
    }

    public String getScoreboardName() {
        return name;
    }

    public Component getName() {
        return Component.literal(name);
    }

    public Inventory getInventory() {
        return inventory;
    }

    public Abilities getAbilities() {
        return abilities;
    }

    public void onUpdateAbilities() {
    }

    public abstract boolean isCreative();

    @Override
    public abstract boolean isSpectator();

    public boolean hasInfiniteMaterials() {
        return isCreative();
    }

    /**
     * Always false; Minecraft's player reports true while in a bed.
     */
    public boolean isSleeping() {
        return false;
    }

    public boolean hasContainerOpen() {
        return containerMenu != inventoryMenu;
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? inventory.getSelectedItem() : offhand;
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        if (hand == InteractionHand.MAIN_HAND) {
            inventory.setSelectedItem(stack);
        } else {
            // The offhand is a field apart from the inventory here; Minecraft keeps it as part of
            // the player's inventory.
            offhand = stack;
        }
    }

    /** Players are moved by their controller (the launcher or the client), not by server physics. */
    @Override
    public void aiStep() {
    }
}
