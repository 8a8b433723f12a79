// Stand-in for Minecraft's PermissionLevel, written from the mod's calls.
package net.minecraft.server.permissions;

public enum PermissionLevel {
    GAMEMASTERS(2), OWNERS(4);

    private final int id;

    PermissionLevel(int id) {
        this.id = id;
    }

    public boolean isEqualOrHigherThan(PermissionLevel other) {
        return id >= other.id;
    }
}
