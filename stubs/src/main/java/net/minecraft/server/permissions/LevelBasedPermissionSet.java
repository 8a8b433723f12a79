// Stand-in for Minecraft's LevelBasedPermissionSet, written from the mod's calls.
package net.minecraft.server.permissions;

public record LevelBasedPermissionSet(PermissionLevel level) implements PermissionSet {
    public static final LevelBasedPermissionSet OWNER = new LevelBasedPermissionSet(PermissionLevel.OWNERS);

    @Override
    public boolean hasPermission(Permission permission) {
        return permission instanceof Permission.HasCommandLevel(PermissionLevel required)
                && level.isEqualOrHigherThan(required);
    }
}
