/*
 * Draws every manifestation held by the client manager as a player-shaped figure during Fabric's
 * level submit phase. register hooks collectSubmits into COLLECT_SUBMITS. Each frame, that method
 * returns early when there are no manifestations or no level. Otherwise, for each manifestation it
 * builds a fresh AvatarRenderState from interpolated position, rotation and walk animation. It
 * then places a camera-relative pose and submits the model twice, skin first and then the eyes
 * layer. One PlayerModel is baked on first use and shared by every manifestation.
 */
package com.quararen.removed.client.render;

import com.quararen.removed.QuaraRenRemoved;
import com.quararen.removed.client.manifestation.ClientManifestationManager;
import com.quararen.removed.client.manifestation.HerobrineManifestation;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.Vec3;

public final class HerobrineRenderer {
    public static final Identifier TEXTURE = QuaraRenRemoved.id("textures/entity/herobrine.png");
    public static final Identifier EYES_TEXTURE = QuaraRenRemoved.id("textures/entity/herobrine_eyes.png");
    /**
     * Uses the eyes render type, which vanilla uses for glowing mob eyes, for the second pass.
     */
    private static final RenderType EYES = RenderTypes.eyes(EYES_TEXTURE);

    /**
     * Applied after the flip into model space: a uniform shrink plus a Y shift, so the figure
     * stands at state.y.
     */
    private static final float MODEL_SCALE = 0.9375f;
    private static final float MODEL_Y_OFFSET = -1.501f;

    /**
     * Null until the first frame that has something to draw, then reused.
     */
    private PlayerModel model;

    public void register() {
        LevelRenderEvents.COLLECT_SUBMITS.register(this::collectSubmits);
    }

    private void collectSubmits(final LevelRenderContext context) {
        final ClientManifestationManager manager = ClientManifestationManager.get();
        // Returning here also skips baking the model while nothing is shown.
        if (manager.isEmpty()) {
            return;
        }

        final Minecraft minecraft = Minecraft.getInstance();
        final Level level = minecraft.level;
        if (level == null) {
            return;
        }

        final PlayerModel playerModel = model();
        final PoseStack poseStack = context.poseStack();
        final SubmitNodeCollector collector = context.submitNodeCollector();
        final CameraRenderState camera = context.levelState().cameraRenderState;
        final Vec3 cameraPos = camera.pos;
        final float partialTick = minecraft.getDeltaTracker().getGameTimeDeltaPartialTick(false);

        // Every manifestation reuses the same model and the same pose stack. Each gets its own
        // state.
        for (final HerobrineManifestation manifestation : manager.all()) {
            submitManifestation(playerModel, manifestation, poseStack, collector, cameraPos, level, partialTick);
        }
    }

    private void submitManifestation(
        final PlayerModel playerModel,
        final HerobrineManifestation manifestation,
        final PoseStack poseStack,
        final SubmitNodeCollector collector,
        final Vec3 cameraPos,
        final Level level,
        final float partialTick
    ) {
        final AvatarRenderState state = buildState(manifestation, level, partialTick);

        // The push and pop pair keeps each figure's transforms from leaking into the next figure
        // or into the caller's stack.
        poseStack.pushPose();
        // The level pose stack is camera-relative, so the figure is offset by its position minus
        // the camera position.
        poseStack.translate(state.x - cameraPos.x, state.y - cameraPos.y, state.z - cameraPos.z);
        // Turns the model to face along the body yaw. 180 minus yaw follows the usual
        // entity-renderer convention.
        poseStack.mulPose(Axis.YP.rotationDegrees(180.0f - state.bodyRot));
        poseStack.scale(-1.0f, -1.0f, 1.0f); // flip into model space
        poseStack.scale(MODEL_SCALE, MODEL_SCALE, MODEL_SCALE);
        poseStack.translate(0.0f, MODEL_Y_OFFSET, 0.0f);

        // Skin pass, lit with the light sampled in buildState.
        collector.submitModel(
            playerModel,
            state,
            poseStack,
            TEXTURE,
            state.lightCoords,
            OverlayTexture.NO_OVERLAY,
            0,
            null
        );
        // Going through order(1) sequences the eyes pass after the skin pass, so it overlays the
        // same pose.
        collector.order(1).submitModel(
            playerModel,
            state,
            poseStack,
            EYES,
            state.lightCoords,
            OverlayTexture.NO_OVERLAY,
            0,
            null
        );
        // Restores the stack for the next manifestation.
        poseStack.popPose();
    }

    /**
     * Builds a new state each frame. Nothing carries over between frames or between figures.
     */
    private AvatarRenderState buildState(
        final HerobrineManifestation manifestation,
        final Level level,
        final float partialTick
    ) {
        final AvatarRenderState state = new AvatarRenderState();
        state.x = manifestation.lerpX(partialTick);
        state.y = manifestation.lerpY(partialTick);
        state.z = manifestation.lerpZ(partialTick);

        final float bodyRot = manifestation.lerpBodyYaw(partialTick);
        state.bodyRot = bodyRot;
        // The head yaw is stored relative to the body and wrapped into [-180, 180). For example,
        // head 350 and body 10 give 340, which wraps to −20.
        state.yRot = Mth.wrapDegrees(manifestation.lerpHeadYaw(partialTick) - bodyRot);
        state.xRot = manifestation.lerpHeadPitch(partialTick);

        // Adding the partial tick keeps time-based animation smooth between game ticks.
        state.ageInTicks = manifestation.ageInTicks() + partialTick;
        state.scale = 1.0f;
        // Standard player dimensions, with an eye height of 1.62 to match the head height used by
        // the occlusion scorer.
        state.boundingBoxWidth = 0.6f;
        state.boundingBoxHeight = 1.8f;
        state.eyeHeight = 1.62f;

        // Forces the figure visible, with no name tag, score text, shadow or outline.
        state.isInvisible = false;
        state.isInvisibleToPlayer = false;
        state.nameTag = null;
        state.scoreText = null;
        state.nameTagAttachment = null;
        state.shadowRadius = 0.0f;
        state.outlineColor = 0;

        // Hides every outer skin layer and the cape, so only the base texture is drawn.
        state.showHat = false;
        state.showJacket = false;
        state.showLeftPants = false;
        state.showRightPants = false;
        state.showLeftSleeve = false;
        state.showRightSleeve = false;
        state.showCape = false;

        state.walkAnimationPos = manifestation.lerpWalkAnimationPos(partialTick);
        state.walkAnimationSpeed = manifestation.lerpWalkAnimationSpeed(partialTick);

        // Light is sampled in the block one above the feet, then block and sky light are packed
        // together. Both passes share the result.
        final BlockPos lightPos = BlockPos.containing(state.x, state.y + 1.0, state.z);
        state.lightCoords = LightCoordsUtil.pack(
            level.getBrightness(LightLayer.BLOCK, lightPos),
            level.getBrightness(LightLayer.SKY, lightPos)
        );
        return state;
    }

    /**
     * Bakes the standard player layer on first call. The false argument selects the wide-arm
     * model.
     */
    private PlayerModel model() {
        if (model == null) {
            model = new PlayerModel(
                Minecraft.getInstance().getEntityModels().bakeLayer(ModelLayers.PLAYER),
                false
            );
        }
        return model;
    }
}
