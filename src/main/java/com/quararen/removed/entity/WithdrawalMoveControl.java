package com.quararen.removed.entity;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.ai.control.MoveControl;

/**
 * Turns the body gradually toward its path heading instead of strafing sideways, easing speed around sharp
 * corners while withdrawing.
 */
final class WithdrawalMoveControl extends MoveControl<HerobrinePathingEntity> {
    private final HerobrinePathingEntity body;
    private float heading;
    private float speed;
    private boolean active;
    private boolean wasAirborne;
    private int landingTicks;

    WithdrawalMoveControl(HerobrinePathingEntity body) {
        super(body);
        this.body = body;
    }

    /** Resets the steering state for a new withdrawal. */
    void begin() {
        this.heading = this.body.getYRot();
        this.speed = 0.0F;
        this.active = true;
        this.wasAirborne = false;
        this.landingTicks = 0;
    }

    @Override
    public void tick() {
        // Outside a withdrawal the vanilla control runs. Clearing active makes the next withdrawal
        // re-seed its heading.
        if (!this.body.isWithdrawing()) {
            this.active = false;
            super.tick();
            return;
        }
        // Hold still while placing a pillar or preparing to dig.
        if (this.body.isPlacingPillar() || this.body.isPreparingDig()) {
            this.speed = 0.0F;
            this.body.setSpeed(0.0F);
            this.operation = MoveControl.Operation.WAIT;
            return;
        }
        // This re-seeds the heading if a withdrawal began without begin().
        if (!this.active) {
            this.heading = this.body.getYRot();
            this.speed = 0.0F;
            this.active = true;
        }
        // While airborne, keep the last heading and push forward unless stepping into a shaft.
        if (!this.body.onGround()) {
            this.wasAirborne = true;
            this.body.setYRot(this.heading);
            this.body.setZza(this.body.isSteppingIntoShaft() ? 0.0F : 1.0F);
            return;
        }
        // This must be read before super.tick(), which can switch a MOVE_TO operation to WAIT
        // during the same tick.
        boolean moving = this.operation != MoveControl.Operation.WAIT;
        super.tick();
        // super.tick() has turned the body toward its target. That yaw is taken as the wanted
        // heading and then overwritten with a turn limited to 24 degrees per tick.
        float wanted = this.body.getYRot();
        if (this.wasAirborne) {
            // Damp the speed for one tick after landing.
            this.landingTicks = 1;
            this.wasAirborne = false;
        }
        // The turn is measured before the heading moves, so speed reflects the full remaining
        // turn.
        float turn = Math.abs(Mth.wrapDegrees(wanted - this.heading));
        this.heading = Mth.approachDegrees(this.heading, wanted, 24.0F);
        this.body.setYRot(this.heading);
        // Slow down through turns and stop for turns of 75 degrees or more.
        float target = moving && turn < 75.0F ? this.body.getSpeed() * cornerScale(turn) : 0.0F;
        if (this.landingTicks > 0) {
            this.landingTicks--;
            target *= 0.95F;
        }
        // Speed falls by up to 0.08 per tick and rises by at most 0.07.
        this.speed = Mth.approach(this.speed, target, target < this.speed ? 0.08F : 0.07F);
        this.body.setSpeed(this.speed);
    }

    static float cornerScale(float degrees) {
        // 0 degrees gives 1.0, 45 gives 0.825, 75 gives about 0.708, and 90 or more gives 0.65.
        return Mth.lerp(Mth.clamp(Math.abs(degrees) / 90.0F, 0.0F, 1.0F), 1.0F, 0.65F);
    }
}
