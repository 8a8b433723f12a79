// Stand-in for Minecraft's Camera: the local player's eyes with a fixed field of view.
package net.minecraft.client;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector3fc;

public class Camera {
    private static final float FOV = 70f;

    private boolean initialized;
    private Vec3 position = Vec3.ZERO;
    private float yRot;
    private float xRot;
    private final Quaternionf rotation = new Quaternionf();
    private final Vector3f forward = new Vector3f(0f, 0f, 1f);
    private final Vector3f up = new Vector3f(0f, 1f, 0f);
    private final Vector3f left = new Vector3f(1f, 0f, 0f);

    /** Places the camera at the local player's eyes, facing the player's view rotation. */
    public void update(DeltaTracker deltaTracker) {
        Minecraft minecraft = Minecraft.getInstance();
        Entity entity = minecraft == null ? null : minecraft.player;
        if (entity == null) {
            return;
        }
        float partialTick = deltaTracker.getGameTimeDeltaPartialTick(true);
        position = entity.getEyePosition(partialTick);
        setRotation(entity.getViewYRot(partialTick), entity.getViewXRot(partialTick));
        initialized = true;
    }

    private void setRotation(float yaw, float pitch) {
        yRot = yaw;
        xRot = pitch;
        // Yaw 0 looks toward +Z and positive pitch looks down: the default view (-Z) is turned
        // by PI - yaw about Y, then tilted by -pitch about X.
        rotation.rotationYXZ(Mth.PI - yaw * Mth.DEG_TO_RAD, -pitch * Mth.DEG_TO_RAD, 0f);
        forward.set(0f, 0f, -1f).rotate(rotation);
        up.set(0f, 1f, 0f).rotate(rotation);
        left.set(-1f, 0f, 0f).rotate(rotation);
    }

    public boolean isInitialized() {
        return initialized;
    }

    public Vec3 position() {
        return position;
    }

    public float yRot() {
        return yRot;
    }

    public float xRot() {
        return xRot;
    }

    public Vector3fc forwardVector() {
        return forward;
    }

    public Vector3fc upVector() {
        return up;
    }

    public Vector3fc leftVector() {
        return left;
    }

    /** The vertical field of view in degrees: fixed, the launcher never zooms. */
    public float getFov() {
        return FOV;
    }
}
