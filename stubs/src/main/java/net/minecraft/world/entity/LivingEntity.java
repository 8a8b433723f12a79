// Stand-in for Minecraft's LivingEntity, written from the mod's calls.
package net.minecraft.world.entity;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class LivingEntity extends Entity {
    private final Map<Attribute, Double> attributes = new HashMap<>();
    private final InterpolationHandler interpolation = new InterpolationHandler();
    public int hurtTime;
    public float yBodyRot;
    public float yHeadRot;
    public float xxa;
    public float yya;
    public float zza;
    protected boolean jumping;
    private float speed;
    private int noJumpDelay;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        AttributeSupplier supplier = DefaultAttributes.getSupplier(type);
        if (supplier == null) {
            supplier = createLivingAttributes().build();
        }
        attributes.putAll(supplier.values());
    }

    public static AttributeSupplier.Builder createLivingAttributes() {
        return AttributeSupplier.builder()
                .add(Attributes.MAX_HEALTH, 20.0)
                .add(Attributes.MOVEMENT_SPEED, 0.7)
                .add(Attributes.JUMP_STRENGTH, 0.42)
                .add(Attributes.STEP_HEIGHT, 0.6);
    }

    public double getAttributeValue(Attribute attribute) {
        Double value = attributes.get(attribute);
        return value != null ? value : attribute.getDefaultValue();
    }

    @Override
    public float getYHeadRot() {
        return yHeadRot;
    }

    @Override
    public void setYHeadRot(float yHeadRot) {
        this.yHeadRot = yHeadRot;
    }

    public void setYBodyRot(float yBodyRot) {
        this.yBodyRot = yBodyRot;
    }

    public InterpolationHandler getInterpolation() {
        return interpolation;
    }

    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public void setJumping(boolean jumping) {
        this.jumping = jumping;
    }

    public void stopInPlace() {
        jumping = false;
        xxa = 0.0F;
        yya = 0.0F;
        zza = 0.0F;
        setSpeed(0.0F);
        Vec3 motion = getDeltaMovement();
        setDeltaMovement(0.0, motion.y, 0.0);
    }

    /**
     * Always empty, as sleeping is not modelled; Minecraft reads the position from synched entity
     * data.
     */
    public Optional<BlockPos> getSleepingPos() {
        return Optional.empty();
    }

    public void setXxa(float xxa) {
        this.xxa = xxa;
    }

    public void setZza(float zza) {
        this.zza = zza;
    }

    @Override
    public float maxUpStep() {
        return (float) getAttributeValue(Attributes.STEP_HEIGHT);
    }

    @Override
    protected double getDefaultGravity() {
        // Fixed at 0.08; Minecraft reads the gravity attribute, whose default is that same 0.08.
        return 0.08;
    }

    protected float getJumpPower() {
        // Only the jump-strength attribute; Minecraft also scales it by the block's jump factor
        // and adds the Jump Boost bonus.
        return (float) getAttributeValue(Attributes.JUMP_STRENGTH);
    }

    public void jumpFromGround() {
        float power = getJumpPower();
        if (power <= 1.0E-5F) {
            return;
        }
        Vec3 motion = getDeltaMovement();
        setDeltaMovement(motion.x, Math.max(power, motion.y), motion.z);
        if (isSprinting()) {
            double yaw = Math.toRadians(getYRot());
            setDeltaMovement(getDeltaMovement().add(-Math.sin(yaw) * 0.2, 0.0, Math.cos(yaw) * 0.2));
        }
    }

    @Override
    public void tick() {
        super.tick();
        aiStep();
    }

    protected void serverAiStep() {
    }

    public void aiStep() {
        if (hurtTime > 0) {
            hurtTime--;
        }
        if (noJumpDelay > 0) {
            noJumpDelay--;
        }
        Vec3 motion = getDeltaMovement();
        setDeltaMovement(Math.abs(motion.x) < 0.003 ? 0.0 : motion.x,
                Math.abs(motion.y) < 0.003 ? 0.0 : motion.y,
                Math.abs(motion.z) < 0.003 ? 0.0 : motion.z);
        if (!level().isClientSide()) {
            serverAiStep();
        }
        if (jumping) {
            if (isInLiquid()) {
                setDeltaMovement(getDeltaMovement().add(0.0, 0.04, 0.0));
            } else if (onGround() && noJumpDelay == 0) {
                jumpFromGround();
                noJumpDelay = 10;
            }
        } else {
            noJumpDelay = 0;
        }
        xxa *= 0.98F;
        zza *= 0.98F;
        travel(new Vec3(xxa, yya, zza));
    }

    /** Plain walking physics: input acceleration, gravity, collisions and drag. */
    protected void travel(Vec3 input) {
        if (isInLiquid()) {
            moveRelative(0.02F, input);
            move(getDeltaMovement());
            // Water keeps 0.8 of the motion and a body sinks by a sixteenth of gravity a tick;
            // lava keeps half the horizontal motion and pulls a further quarter of gravity.
            boolean water = isInWater();
            Vec3 motion = getDeltaMovement();
            double horizontal = water ? 0.8 : 0.5;
            double sink = getGravity() / 16.0 + (water ? 0.0 : getGravity() / 4.0);
            setDeltaMovement(motion.x * horizontal, motion.y * 0.8 - sink, motion.z * horizontal);
            return;
        }
        // Every block here has the ordinary slipperiness of 0.6; walking acceleration scales with
        // 0.216 over its cube, which is 1 for such blocks.
        float slipperiness = 0.6F;
        float friction = onGround() ? slipperiness * 0.91F : 0.91F;
        float accel = onGround() ? getSpeed() * (0.21600002F / (slipperiness * slipperiness * slipperiness)) : 0.02F;
        moveRelative(accel, input);
        move(getDeltaMovement());
        Vec3 motion = getDeltaMovement();
        double y = motion.y - getGravity();
        setDeltaMovement(motion.x * friction, y * 0.98, motion.z * friction);
    }

    protected void moveRelative(float amount, Vec3 input) {
        double length = input.lengthSqr();
        if (length < 1.0E-7) {
            return;
        }
        Vec3 scaled = (length > 1.0 ? input.normalize() : input).scale(amount);
        double yaw = Math.toRadians(getYRot());
        double sin = Math.sin(yaw);
        double cos = Math.cos(yaw);
        setDeltaMovement(getDeltaMovement().add(scaled.x * cos - scaled.z * sin, scaled.y,
                scaled.z * cos + scaled.x * sin));
    }
}
