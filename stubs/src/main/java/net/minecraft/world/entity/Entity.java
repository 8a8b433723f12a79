// Stand-in for Minecraft's Entity, written from the mod's calls.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();

    public enum RemovalReason {
        DISCARDED
    }

    private final EntityType<?> type;
    private Level level;
    private final int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    protected final RandomSource random = RandomSource.create();
    protected final SynchedEntityData entityData;
    private Vec3 position = Vec3.ZERO;
    private BlockPos blockPosition = BlockPos.ZERO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private AABB bb = new AABB(0, 0, 0, 0, 0, 0);
    private float yRot;
    private float xRot;
    public double xo;
    public double yo;
    public double zo;
    public float yRotO;
    public float xRotO;
    public int tickCount;
    public double fallDistance;
    private boolean onGround;
    private boolean noGravity;
    private boolean sprinting;
    private boolean customNameVisible;
    private RemovalReason removalReason;

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
        defineSynchedData(builder);
        this.entityData = builder.build();
        setPos(0.0, 0.0, 0.0);
    }

    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    public EntityType<?> getType() {
        return type;
    }

    public Level level() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public int getId() {
        return id;
    }

    public UUID getUUID() {
        return uuid;
    }

    public RandomSource getRandom() {
        return random;
    }

    // ---- position and rotation ----

    public Vec3 position() {
        return position;
    }

    public double getX() {
        return position.x;
    }

    public double getY() {
        return position.y;
    }

    public double getZ() {
        return position.z;
    }

    public BlockPos blockPosition() {
        return blockPosition;
    }

    public int getBlockX() {
        return blockPosition.getX();
    }

    public int getBlockY() {
        return blockPosition.getY();
    }

    public int getBlockZ() {
        return blockPosition.getZ();
    }

    public ChunkPos chunkPosition() {
        return new ChunkPos(SectionPos.blockToSectionCoord(blockPosition.getX()),
                SectionPos.blockToSectionCoord(blockPosition.getZ()));
    }

    public Direction getDirection() {
        return Direction.fromYRot(yRot);
    }

    public void setPos(double x, double y, double z) {
        position = new Vec3(x, y, z);
        blockPosition = BlockPos.containing(x, y, z);
        bb = makeBoundingBox();
    }

    public void setPos(Vec3 pos) {
        setPos(pos.x, pos.y, pos.z);
    }

    public void snapTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        xo = x;
        yo = y;
        zo = z;
        setYRot(yRot);
        setXRot(xRot);
        yRotO = yRot;
        xRotO = xRot;
    }

    public void snapTo(Vec3 pos, float yRot, float xRot) {
        snapTo(pos.x, pos.y, pos.z, yRot, xRot);
    }

    public void setOldPosAndRot() {
        xo = position.x;
        yo = position.y;
        zo = position.z;
        yRotO = yRot;
        xRotO = xRot;
    }

    public float getBbWidth() {
        return type.getDimensions().width();
    }

    public float getBbHeight() {
        return type.getDimensions().height();
    }

    public float getEyeHeight() {
        return type.getDimensions().eyeHeight();
    }

    protected AABB makeBoundingBox() {
        double half = getBbWidth() / 2.0;
        return new AABB(position.x - half, position.y, position.z - half,
                position.x + half, position.y + getBbHeight(), position.z + half);
    }

    public AABB getBoundingBox() {
        return bb;
    }

    public double getEyeY() {
        return position.y + getEyeHeight();
    }

    public Vec3 getEyePosition() {
        return new Vec3(position.x, getEyeY(), position.z);
    }

    public Vec3 getEyePosition(float partialTick) {
        double x = Mth.lerp(partialTick, xo, position.x);
        double y = Mth.lerp(partialTick, yo, position.y) + getEyeHeight();
        double z = Mth.lerp(partialTick, zo, position.z);
        return new Vec3(x, y, z);
    }

    public float getYRot() {
        return yRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public void setXRot(float xRot) {
        this.xRot = xRot;
    }

    public float getYHeadRot() {
        return 0.0F;
    }

    public void setYHeadRot(float yHeadRot) {
    }

    public float getViewYRot(float partialTick) {
        return partialTick == 1.0F ? yRot : Mth.lerp(partialTick, yRotO, yRot);
    }

    public float getViewXRot(float partialTick) {
        return partialTick == 1.0F ? xRot : Mth.lerp(partialTick, xRotO, xRot);
    }

    public Vec3 getLookAngle() {
        return calculateViewVector(xRot, yRot);
    }

    public Vec3 getViewVector(float partialTick) {
        return calculateViewVector(getViewXRot(partialTick), getViewYRot(partialTick));
    }

    protected static Vec3 calculateViewVector(float xRot, float yRot) {
        double pitch = Math.toRadians(xRot);
        double yaw = Math.toRadians(-yRot);
        double horizontal = Math.cos(pitch);
        return new Vec3(Math.sin(yaw) * horizontal, -Math.sin(pitch), Math.cos(yaw) * horizontal);
    }

    public double distanceToSqr(double x, double y, double z) {
        double dx = position.x - x;
        double dy = position.y - y;
        double dz = position.z - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distanceToSqr(Vec3 pos) {
        return distanceToSqr(pos.x, pos.y, pos.z);
    }

    public double distanceToSqr(Entity other) {
        return distanceToSqr(other.position());
    }

    public float distanceTo(Entity other) {
        return (float) Math.sqrt(distanceToSqr(other));
    }

    // ---- motion ----

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(Vec3 deltaMovement) {
        this.deltaMovement = deltaMovement;
    }

    public void setDeltaMovement(double x, double y, double z) {
        setDeltaMovement(new Vec3(x, y, z));
    }

    public boolean onGround() {
        return onGround;
    }

    public void setOnGround(boolean onGround) {
        this.onGround = onGround;
    }

    public boolean isNoGravity() {
        return noGravity;
    }

    public void setNoGravity(boolean noGravity) {
        this.noGravity = noGravity;
    }

    public float maxUpStep() {
        return 0.0F;
    }

    protected double getDefaultGravity() {
        return 0.0;
    }

    public double getGravity() {
        return isNoGravity() ? 0.0 : getDefaultGravity();
    }

    /** Moves by the given offset, stopping at block collision boxes and stepping up low edges. */
    protected void move(Vec3 movement) {
        // Unlike Minecraft's move, which also takes a MoverType, this applies no block speed
        // factor, no effects from blocks touched and no fall damage; only the position, onGround,
        // fallDistance and the blocked parts of the motion change.
        Vec3 allowed = collide(movement);
        if (allowed.lengthSqr() > 1.0E-14) {
            setPos(position.add(allowed));
        }
        boolean xBlocked = Math.abs(movement.x - allowed.x) > EPS;
        boolean zBlocked = Math.abs(movement.z - allowed.z) > EPS;
        boolean verticalCollision = movement.y != allowed.y;
        onGround = verticalCollision && movement.y < 0.0;
        if (onGround) {
            fallDistance = 0.0;
        } else if (allowed.y < 0.0) {
            fallDistance -= allowed.y;
        }
        if (xBlocked || zBlocked || verticalCollision) {
            setDeltaMovement(xBlocked ? 0.0 : deltaMovement.x, verticalCollision ? 0.0 : deltaMovement.y,
                    zBlocked ? 0.0 : deltaMovement.z);
        }
    }

    private Vec3 collide(Vec3 movement) {
        AABB box = getBoundingBox();
        List<AABB> obstacles = blockBoxes(box.expandTowards(movement));
        Vec3 plain = collideBoxes(movement, box, obstacles);
        float step = maxUpStep();
        boolean blockedSideways = movement.x != plain.x || movement.z != plain.z;
        boolean grounded = onGround || (movement.y != plain.y && movement.y < 0.0);
        if (step <= 0.0F || !blockedSideways || !grounded) {
            return plain;
        }
        // Try again lifted by the step height, then settle back down onto what is there.
        Vec3 lift = new Vec3(movement.x, step, movement.z);
        List<AABB> stepObstacles = blockBoxes(box.expandTowards(lift).expandTowards(0.0, -step, 0.0));
        Vec3 up = collideBoxes(new Vec3(0.0, step, 0.0), box, stepObstacles);
        AABB raised = box.move(up);
        Vec3 across = collideBoxes(new Vec3(movement.x, 0.0, movement.z), raised, stepObstacles);
        AABB moved = raised.move(across);
        Vec3 down = collideBoxes(new Vec3(0.0, -up.y + Math.min(0.0, movement.y), 0.0), moved, stepObstacles);
        Vec3 stepped = new Vec3(across.x, up.y + down.y, across.z);
        if (stepped.horizontalDistanceSqr() > plain.horizontalDistanceSqr() + 1.0E-7) {
            return stepped;
        }
        return plain;
    }

    /**
     * Gathers block collision shapes only; Minecraft's collision also takes in the world border
     * and entities that have collision boxes, such as boats.
     */
    private List<AABB> blockBoxes(AABB area) {
        List<AABB> boxes = new ArrayList<>();
        int minX = Mth.floor(area.minX - EPS) - 1;
        int minY = Mth.floor(area.minY - EPS) - 1;
        int minZ = Mth.floor(area.minZ - EPS) - 1;
        int maxX = Mth.floor(area.maxX + EPS) + 1;
        int maxY = Mth.floor(area.maxY + EPS) + 1;
        int maxZ = Mth.floor(area.maxZ + EPS) + 1;
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    cursor.set(x, y, z);
                    BlockPos pos = cursor.immutable();
                    BlockState state = level.getBlockState(pos);
                    for (AABB local : state.getCollisionShape(level, pos).toAabbs()) {
                        AABB world = local.move(x, y, z);
                        if (world.intersects(area.inflate(EPS))) {
                            boxes.add(world);
                        }
                    }
                }
            }
        }
        return boxes;
    }

    private static Vec3 collideBoxes(Vec3 movement, AABB box, List<AABB> obstacles) {
        double dx = movement.x;
        double dy = movement.y;
        double dz = movement.z;
        if (dy != 0.0) {
            dy = clipY(box, obstacles, dy);
            box = box.move(0.0, dy, 0.0);
        }
        boolean zFirst = Math.abs(dx) < Math.abs(dz);
        if (zFirst && dz != 0.0) {
            dz = clipZ(box, obstacles, dz);
            box = box.move(0.0, 0.0, dz);
        }
        if (dx != 0.0) {
            dx = clipX(box, obstacles, dx);
            box = box.move(dx, 0.0, 0.0);
        }
        if (!zFirst && dz != 0.0) {
            dz = clipZ(box, obstacles, dz);
        }
        return new Vec3(dx, dy, dz);
    }

    private static final double EPS = 1.0E-7;

    private static boolean overlaps(double aMin, double aMax, double bMin, double bMax) {
        return aMax - EPS > bMin && aMin + EPS < bMax;
    }

    private static double clipY(AABB box, List<AABB> obstacles, double dy) {
        for (AABB o : obstacles) {
            if (!overlaps(box.minX, box.maxX, o.minX, o.maxX) || !overlaps(box.minZ, box.maxZ, o.minZ, o.maxZ)) {
                continue;
            }
            if (dy > 0.0 && o.minY >= box.maxY - EPS) {
                dy = Math.min(dy, o.minY - box.maxY);
            } else if (dy < 0.0 && o.maxY <= box.minY + EPS) {
                dy = Math.max(dy, o.maxY - box.minY);
            }
        }
        return dy;
    }

    private static double clipX(AABB box, List<AABB> obstacles, double dx) {
        for (AABB o : obstacles) {
            if (!overlaps(box.minY, box.maxY, o.minY, o.maxY) || !overlaps(box.minZ, box.maxZ, o.minZ, o.maxZ)) {
                continue;
            }
            if (dx > 0.0 && o.minX >= box.maxX - EPS) {
                dx = Math.min(dx, o.minX - box.maxX);
            } else if (dx < 0.0 && o.maxX <= box.minX + EPS) {
                dx = Math.max(dx, o.maxX - box.minX);
            }
        }
        return dx;
    }

    private static double clipZ(AABB box, List<AABB> obstacles, double dz) {
        for (AABB o : obstacles) {
            if (!overlaps(box.minX, box.maxX, o.minX, o.maxX) || !overlaps(box.minY, box.maxY, o.minY, o.maxY)) {
                continue;
            }
            if (dz > 0.0 && o.minZ >= box.maxZ - EPS) {
                dz = Math.min(dz, o.minZ - box.maxZ);
            } else if (dz < 0.0 && o.maxZ <= box.minZ + EPS) {
                dz = Math.max(dz, o.maxZ - box.minZ);
            }
        }
        return dz;
    }

    // ---- fluids ----

    public boolean isInWater() {
        // Tests the fluid in the single block 0.1 above the feet; Minecraft instead keeps a flag
        // refreshed each tick from the fluid heights across the whole bounding box.
        return level.getBlockState(BlockPos.containing(position.x, position.y + 0.1, position.z))
                .getFluidState().is(FluidTags.WATER);
    }

    public boolean isInLava() {
        return level.getBlockState(BlockPos.containing(position.x, position.y + 0.1, position.z))
                .getFluidState().is(FluidTags.LAVA);
    }

    public boolean isInLiquid() {
        return isInWater() || isInLava();
    }

    public boolean isPassenger() {
        // Always false, as nothing rides anything here; Minecraft answers whether the entity has a
        // vehicle.
        return false;
    }

    public void sendSystemMessage(Component message) {
    }

    // ---- ticking ----

    public void tick() {
        baseTick();
    }

    public void baseTick() {
        // Saving the old position and rotation and counting tickCount happen here; in Minecraft
        // the server level does both just before calling tick, and baseTick updates fluid, fire
        // and portal state instead.
        setOldPosAndRot();
        tickCount++;
    }

    // ---- flags ----

    // Sound, visibility and damage are not modelled, so these flags are not kept.
    public void setSilent(boolean silent) {
    }

    public void setInvisible(boolean invisible) {
    }

    public void setInvulnerable(boolean invulnerable) {
    }

    public boolean isSprinting() {
        return sprinting;
    }

    public void setSprinting(boolean sprinting) {
        this.sprinting = sprinting;
    }

    public void setCustomNameVisible(boolean visible) {
        this.customNameVisible = visible;
    }

    public boolean isPushable() {
        return false;
    }

    public boolean isSpectator() {
        return false;
    }

    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Returns false and does nothing; in Minecraft this method is abstract, so each entity
        // class decides how it takes damage.
        return false;
    }

    // ---- removal ----

    public boolean isAlive() {
        return !isRemoved();
    }

    public boolean isRemoved() {
        return removalReason != null;
    }

    public void remove(RemovalReason reason) {
        if (removalReason == null) {
            // Only the first reason is recorded; Minecraft's remove also ejects passengers and
            // tells the level's entity callback, which then drops the entity.
            removalReason = reason;
        }
    }

    public void discard() {
        remove(RemovalReason.DISCARDED);
    }
}
