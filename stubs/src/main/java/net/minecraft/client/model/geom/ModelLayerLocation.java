// Stand-in for Minecraft's ModelLayerLocation: names one baked model layer.
package net.minecraft.client.model.geom;

public record ModelLayerLocation(String model, String layer) {
}
