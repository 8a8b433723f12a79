// Stand-in for Minecraft's PermissionSetSupplier, written from the mod's calls.
package net.minecraft.server.permissions;

public interface PermissionSetSupplier {
    PermissionSet permissions();
}
