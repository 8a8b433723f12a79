// Stand-in for Minecraft's Permission, written from the mod's calls.
package net.minecraft.server.permissions;

public interface Permission {
    /** A permission granted to every holder of at least the given operator level. */
    record HasCommandLevel(PermissionLevel level) implements Permission {
    }
}
