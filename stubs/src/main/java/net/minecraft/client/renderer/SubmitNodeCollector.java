// Stand-in for Minecraft's SubmitNodeCollector: records every submit of a frame; nothing is drawn.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Keeps each submit as a Submit value instead of drawing it; order returns a collector that adds
 * to the same list under another order number.
 */
public class SubmitNodeCollector {
    public enum Kind { MODEL, CUSTOM_GEOMETRY, NAME_TAG }

    /** One recorded vertex: its position after the pose, and its colour. */
    public record Vertex(Vector3f position, int argb) {
    }

    /**
     * One recorded submit. Only the fields of its kind are set: model submits keep the model,
     * state, texture or render type, light and overlay; geometry submits keep their vertices;
     * name tags keep the text and the camera-relative position.
     */
    public record Submit(Kind kind, int order, Matrix4f pose, Object model, Object state,
                         Identifier texture, RenderType renderType, int light, int overlay,
                         List<Vertex> vertices, Component text, Vec3 position) {
    }

    @FunctionalInterface
    public interface CustomGeometryRenderer {
        void render(PoseStack.Pose pose, VertexConsumer buffer);
    }

    private final List<Submit> submits;
    private final int order;

    public SubmitNodeCollector() {
        this(new ArrayList<>(), 0);
    }

    private SubmitNodeCollector(List<Submit> submits, int order) {
        this.submits = submits;
        this.order = order;
    }

    public List<Submit> submits() {
        return submits;
    }

    public SubmitNodeCollector order(int order) {
        return new SubmitNodeCollector(submits, order);
    }

    /**
     * outlineColor and crumblingOverlay are ignored in this stub, unlike Minecraft, which uses
     * them when drawing the model.
     */
    public <S> void submitModel(Model<? super S> model, S state, PoseStack poseStack, Identifier texture,
                                int light, int overlay, int outlineColor, Object crumblingOverlay) {
        submits.add(new Submit(Kind.MODEL, order, new Matrix4f(poseStack.last().pose()), model, state,
                texture, null, light, overlay, List.of(), null, null));
    }

    public <S> void submitModel(Model<? super S> model, S state, PoseStack poseStack, RenderType renderType,
                                int light, int overlay, int outlineColor, Object crumblingOverlay) {
        submits.add(new Submit(Kind.MODEL, order, new Matrix4f(poseStack.last().pose()), model, state,
                renderType.texture(), renderType, light, overlay, List.of(), null, null));
    }

    public void submitCustomGeometry(PoseStack poseStack, RenderType renderType, CustomGeometryRenderer renderer) {
        PoseStack.Pose pose = poseStack.last().copy();
        List<Vertex> vertices = new ArrayList<>();
        renderer.render(pose, new VertexConsumer() {
            @Override
            public VertexConsumer addVertex(PoseStack.Pose at, float x, float y, float z) {
                vertices.add(new Vertex(at.pose().transformPosition(x, y, z, new Vector3f()), 0xFFFFFFFF));
                return this;
            }

            @Override
            public VertexConsumer setColor(int argb) {
                if (vertices.isEmpty()) {
                    throw new IllegalStateException("setColor before addVertex");
                }
                Vertex last = vertices.removeLast();
                vertices.add(new Vertex(last.position(), argb));
                return this;
            }
        });
        submits.add(new Submit(Kind.CUSTOM_GEOMETRY, order, new Matrix4f(pose.pose()), null, null,
                renderType.texture(), renderType, 0, 0, List.copyOf(vertices), null, null));
    }

    /**
     * yOffset, seeThrough and camera are ignored in this stub, unlike Minecraft, which uses them
     * to place and draw the tag.
     */
    public void submitNameTag(PoseStack poseStack, Vec3 position, int yOffset, Component text, boolean seeThrough,
                              int light, CameraRenderState camera) {
        submits.add(new Submit(Kind.NAME_TAG, order, new Matrix4f(poseStack.last().pose()), null, null,
                null, null, light, 0, List.of(), text, position));
    }
}
