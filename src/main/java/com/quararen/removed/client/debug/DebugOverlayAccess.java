package com.quararen.removed.client.debug;

import net.minecraft.client.Minecraft;
import net.minecraft.server.permissions.Permissions;

/** The operator gate every debug overlay checks before it draws. */
public final class DebugOverlayAccess {
    private DebugOverlayAccess() {
    }

    /**
     * Checked every frame, so losing operator status hides the overlays at once even while they
     * stay enabled. No local player (menus, disconnect) counts as not an operator.
     */
    public static boolean localPlayerIsOperator() {
        Minecraft minecraft = Minecraft.getInstance();
        return minecraft.player != null && minecraft.player.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER);
    }
}
