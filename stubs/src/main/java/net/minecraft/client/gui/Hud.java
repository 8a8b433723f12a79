// Stand-in for the HUD part of Minecraft's Gui: only its hidden flag (F1).
package net.minecraft.client.gui;

public class Hud {
    private boolean hidden;

    public boolean isHidden() {
        return hidden;
    }

    public void toggle() {
        hidden = !hidden;
    }
}
