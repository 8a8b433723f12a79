// Stand-in for Minecraft's ModelLayers, written from the mod's calls.
package net.minecraft.client.model.geom;

public final class ModelLayers {
    public static final ModelLayerLocation PLAYER = new ModelLayerLocation("player", "main");

    private ModelLayers() {
    }
}
