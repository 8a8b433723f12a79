// Stand-in for Minecraft's EntityRenderState: the per-frame fields the mod sets.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

public class EntityRenderState {
    public double x;
    public double y;
    public double z;
    public float ageInTicks;
    public float boundingBoxWidth;
    public float boundingBoxHeight;
    public float eyeHeight;
    public boolean isInvisible;
    public Component nameTag;
    public Vec3 nameTagAttachment;
    public float shadowRadius;
    public int outlineColor;
    public int lightCoords;
}
