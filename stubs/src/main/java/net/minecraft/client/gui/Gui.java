// Stand-in for Minecraft's Gui, written from the mod's calls.
package net.minecraft.client.gui;

import net.minecraft.client.gui.screens.Screen;

public class Gui {
    public final Hud hud = new Hud();

    /** The open screen; the launcher never opens one. */
    public Screen screen() {
        return null;
    }
}
