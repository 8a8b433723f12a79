// Stand-in for Minecraft's Screen: an open menu (the launcher never opens one).
package net.minecraft.client.gui.screens;

public abstract class Screen {
}
