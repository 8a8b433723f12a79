// Stand-in for Minecraft's ModelPart: a baked layer, kept by name only (nothing is drawn).
package net.minecraft.client.model.geom;

public class ModelPart {
    private final ModelLayerLocation layer;

    public ModelPart(ModelLayerLocation layer) {
        this.layer = layer;
    }
}
