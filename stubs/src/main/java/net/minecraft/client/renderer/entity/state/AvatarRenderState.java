// Stand-in for Minecraft's AvatarRenderState (a player-shaped body), written from the mod's calls.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.network.chat.Component;

public class AvatarRenderState extends EntityRenderState {
    public float bodyRot;
    public float yRot;
    public float xRot;
    public float scale = 1.0f;
    public boolean isInvisibleToPlayer;
    public Component scoreText;
    public boolean showHat = true;
    public boolean showJacket = true;
    public boolean showLeftPants = true;
    public boolean showRightPants = true;
    public boolean showLeftSleeve = true;
    public boolean showRightSleeve = true;
    public boolean showCape = true;
    public float walkAnimationPos;
    public float walkAnimationSpeed;
}
