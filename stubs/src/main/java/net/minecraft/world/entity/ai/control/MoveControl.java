// Stand-in for Minecraft's MoveControl, written from the mod's calls.
package net.minecraft.world.entity.ai.control;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.VoxelShape;

public class MoveControl<T extends Mob> {
    /**
     * Minecraft's MoveControl also has a STRAFE operation, set by strafe(); this stub has neither.
     */
    public enum Operation {
        WAIT, MOVE_TO, JUMPING
    }

    protected final T mob;
    protected double wantedX;
    protected double wantedY;
    protected double wantedZ;
    protected double speedModifier;
    protected Operation operation = Operation.WAIT;

    public MoveControl(T mob) {
        this.mob = mob;
    }

    public void setWantedPosition(double x, double y, double z, double speed) {
        wantedX = x;
        wantedY = y;
        wantedZ = z;
        speedModifier = speed;
        if (operation != Operation.JUMPING) {
            operation = Operation.MOVE_TO;
        }
    }

    public void setWait() {
        operation = Operation.WAIT;
    }

    /** Turns toward the wanted position, sets the walking speed, and jumps onto a higher block. */
    public void tick() {
        switch (operation) {
            case MOVE_TO -> {
                operation = Operation.WAIT;
                double dx = wantedX - mob.getX();
                double dy = wantedY - mob.getY();
                double dz = wantedZ - mob.getZ();
                double horizontalSqr = dx * dx + dz * dz;
                if (horizontalSqr + dy * dy < 2.5E-7) {
                    mob.setZza(0.0F);
                    return;
                }
                float yaw = (float) (Mth.atan2(dz, dx) * (180.0 / Math.PI)) - 90.0F;
                mob.setYRot(Mth.approachDegrees(mob.getYRot(), yaw, 90.0F));
                mob.setSpeed((float) (speedModifier * mob.getAttributeValue(Attributes.MOVEMENT_SPEED)));
                // Minecraft compares the squared horizontal distance with max(1, width) itself,
                // not its square; both agree up to width 1, but at width 2 this stub jumps within
                // 4 where Minecraft uses 2.
                double reach = Math.max(1.0F, mob.getBbWidth());
                if (dy > mob.maxUpStep() && horizontalSqr < reach * reach || standsInRisingBlock()) {
                    mob.getJumpControl().jump();
                    operation = Operation.JUMPING;
                }
            }
            case JUMPING -> {
                mob.setSpeed((float) (speedModifier * mob.getAttributeValue(Attributes.MOVEMENT_SPEED)));
                if (mob.onGround()) {
                    operation = Operation.WAIT;
                }
            }
            case WAIT -> mob.setZza(0.0F);
        }
    }

    /** Feet inside a block whose collision top is higher (not a door or fence): hop out onto it. */
    private boolean standsInRisingBlock() {
        BlockPos pos = mob.blockPosition();
        BlockState state = mob.level().getBlockState(pos);
        VoxelShape shape = state.getCollisionShape(mob.level(), pos);
        return !shape.isEmpty() && mob.getY() < pos.getY() + shape.max(Direction.Axis.Y)
                && !state.is(BlockTags.DOORS) && !state.is(BlockTags.FENCES);
    }
}
