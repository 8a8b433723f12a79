// Stand-in for Minecraft's Permissions, written from the mod's calls.
package net.minecraft.server.permissions;

public final class Permissions {
    public static final Permission COMMANDS_GAMEMASTER = new Permission.HasCommandLevel(PermissionLevel.GAMEMASTERS);

    private Permissions() {
    }
}
