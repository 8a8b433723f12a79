/*
 * Holds the position, pose, walk animation and phase counters of one manifested figure on the
 * client, with a current and a previous copy of each moving value. Behaviours and the tick driver
 * write current values through setters, tick() copies them into the previous copy and advances the
 * age, and the renderer calls the lerp methods with the partial tick to blend between the two.
 * tick() must run before a tick's new values are written: calling it afterwards makes both copies
 * equal and the frame shows no motion. teleport, snapPose and setYaw write both copies at once so
 * a jump is drawn without a blend. The remaining fields are counters and flags that this class
 * only stores for behaviours to read back.
 */
package com.quararen.removed.client.manifestation;

import com.quararen.removed.client.manifestation.behaviour.SightingBehaviour;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Один воплотившийся Херобрин — контейнер состояния позы и движения.
 * Рендер читает его интерполированным ({@code lerp*}) между тиками.
 */
public final class HerobrineManifestation {

    /** Куда кадр отрисовки направляет взгляд. */
    public enum GazeMode { AT_PLAYER, AT_HIDDEN_SPOT, AT_BUILD }

    /** Вид воплощения по месту появления. */
    public enum Kind { LAND, WATER_SURFACE, SKY_WATCHER, WINDOW_WATCHER }

    /**
     * Set only by the constructor; the getter is its only reader here.
     */
    private final int id;

    // Текущие значения и предыдущие для интерполяции хранятся оба.
    private double x, y, z;
    /**
     * The values as of the last tick() call; the lerp methods blend from these towards the current
     * fields.
     */
    private double prevX, prevY, prevZ;
    private float bodyYaw, prevBodyYaw;
    private float headYaw, prevHeadYaw;
    private float headPitch, prevHeadPitch;

    /** Фаза и скорость анимации шагов. */
    private float walkAnimationPos, prevWalkAnimationPos;
    private float walkAnimationSpeed, prevWalkAnimationSpeed;

    /**
     * Starts as WATCHING and changes only through setState.
     */
    private ManifestationState state;
    /**
     * Grows by exactly 1.0 per tick() and is never reset here.
     */
    private float ageInTicks;

    /** Поза уже выставлена поведением. */
    private boolean behaviourReady;

    /**
     * Defaults to the player, so a figure whose behaviour never sets a mode still looks at the
     * player.
     */
    private GazeMode gazeMode = GazeMode.AT_PLAYER;
    /**
     * Null until set; callers must handle null even when the mode is not AT_PLAYER, because the
     * two fields are set independently.
     */
    private @Nullable Vec3 gazeTarget;
    /**
     * These timers and micro-motion values are stored verbatim; nothing in this class counts them
     * down or clamps them.
     */
    private int glanceDelayTicks;
    private int glanceBackTicks;
    private int idleShiftDelayTicks;
    private int idleShiftTicks;
    private float microYaw, microPitch;
    private float microYawTarget, microPitchTarget;
    private int microHoldTicks;
    /** Счётчики фазы ухода. */
    private int withdrawTicks;
    private int withdrawUnseenTicks;

    /** Наибольшая высота за фазу ухода ({@code NaN}, пока не задана). */
    private double withdrawMaxY = Double.NaN;

    /**
     * NaN until the first setLastPlayerDistance, so any comparison against it is false until then.
     */
    private double lastPlayerDistance = Double.NaN;
    private int approachTicks;

    /**
     * Used when the spawner never calls setRecipeId.
     */
    private String recipeId = "distant_watching";
    /**
     * The three flags are independent and may all be true at once; kind() decides which one
     * counts.
     */
    private boolean waterSurface;
    private boolean skyWatcher;
    private boolean windowWatcher;

    /** Уровень поверхности и счётчик погружения. */
    private double sinkSurfaceY = Double.NaN;
    private int sinkTicks;
    /** Направление и счётчик улёта. */
    private double flyDirX, flyDirZ;
    private int flyTicks;

    /**
     * Both ids stay -1 until their setters are called.
     */
    private int sightingId = -1;
    private int linkedEntityId = -1;

    private SightingBehaviour behaviour;

    public HerobrineManifestation(
            final int id,
            final double x, final double y, final double z,
            final float yaw
    ) {
        // Both copies of position and yaw get the spawn values, so the first frame draws the
        // figure in place instead of blending from the origin; head pitch starts at 0.
        this.id = id;
        this.x = prevX = x;
        this.y = prevY = y;
        this.z = prevZ = z;
        this.bodyYaw = this.prevBodyYaw = yaw;
        this.headYaw = this.prevHeadYaw = yaw;
        this.state = ManifestationState.WATCHING;
        this.ageInTicks = 0.0F;
    }

    public int id() {
        return this.id;
    }

    public double x() {
        return this.x;
    }

    public double y() {
        return this.y;
    }

    public double z() {
        return this.z;
    }

    public Vec3 position() {
        // Builds a new Vec3 on each call, so changing the figure later does not affect a vector
        // already returned.
        return new Vec3(this.x, this.y, this.z);
    }

    public float yaw() {
        return this.bodyYaw;
    }

    public float headYaw() {
        return this.headYaw;
    }

    public float headPitch() {
        return this.headPitch;
    }

    public ManifestationState state() {
        return this.state;
    }

    public float ageInTicks() {
        return this.ageInTicks;
    }

    public boolean isWithdrawing() {
        return this.state == ManifestationState.WITHDRAWING;
    }

    public boolean isSinking() {
        return this.state == ManifestationState.SINKING;
    }

    public boolean isFlyingAway() {
        return this.state == ManifestationState.FLYING_AWAY;
    }

    public boolean isSidestepping() {
        return this.state == ManifestationState.SIDESTEPPING;
    }

    /**
     * Воплощение уходит: любая фаза ухода или уход, о котором сообщает
     * поведение.
     */
    public boolean isDeparting() {
        // The four exit states count on their own; any other state counts only if a behaviour is
        // set and reports departing, and with no behaviour the answer is false.
        return this.isWithdrawing()
                || this.isSinking()
                || this.isFlyingAway()
                || this.isSidestepping()
                || (this.behaviour != null && this.behaviour.isDeparting());
    }

    /** Идентификатор рецепта появления. */
    public String recipeId() {
        return this.recipeId;
    }

    public void setRecipeId(final String recipeId) {
        this.recipeId = recipeId;
    }

    /** Вид по флагам; побеждает первый выставленный флаг. */
    public Kind kind() {
        // The order of checks is the priority: with waterSurface and skyWatcher both true the
        // result is WATER_SURFACE, and LAND is returned only when no flag is set.
        if (this.waterSurface) {
            return Kind.WATER_SURFACE;
        }
        if (this.skyWatcher) {
            return Kind.SKY_WATCHER;
        }
        if (this.windowWatcher) {
            return Kind.WINDOW_WATCHER;
        }
        return Kind.LAND;
    }

    public boolean isWaterSurface() {
        return this.waterSurface;
    }

    public void setWaterSurface(final boolean waterSurface) {
        this.waterSurface = waterSurface;
    }

    public boolean isSkyWatcher() {
        return this.skyWatcher;
    }

    public void setSkyWatcher(final boolean skyWatcher) {
        this.skyWatcher = skyWatcher;
    }

    public boolean isWindowWatcher() {
        return this.windowWatcher;
    }

    public void setWindowWatcher(final boolean windowWatcher) {
        this.windowWatcher = windowWatcher;
    }

    /** Направление улёта; нуль, пока не задано. */
    public double flyDirX() {
        return this.flyDirX;
    }

    public double flyDirZ() {
        return this.flyDirZ;
    }

    public void setFlyDirection(final double dx, final double dz) {
        // Stored as given, without normalising; until this is called both components are 0.
        this.flyDirX = dx;
        this.flyDirZ = dz;
    }

    public int flyTicks() {
        return this.flyTicks;
    }

    public void setFlyTicks(final int ticks) {
        this.flyTicks = ticks;
    }

    /** Уровень поверхности погружения ({@code NaN}, пока не задан). */
    public double sinkSurfaceY() {
        return this.sinkSurfaceY;
    }

    public void setSinkSurfaceY(final double y) {
        this.sinkSurfaceY = y;
    }

    public int sinkTicks() {
        return this.sinkTicks;
    }

    public void setSinkTicks(final int ticks) {
        this.sinkTicks = ticks;
    }

    public int sightingId() {
        return this.sightingId;
    }

    public void setSightingId(final int sightingId) {
        this.sightingId = sightingId;
    }

    public int linkedEntityId() {
        return this.linkedEntityId;
    }

    public void setLinkedEntityId(final int linkedEntityId) {
        this.linkedEntityId = linkedEntityId;
    }

    public @Nullable SightingBehaviour behaviour() {
        return this.behaviour;
    }

    public void setBehaviour(final SightingBehaviour behaviour) {
        this.behaviour = behaviour;
    }

    // ── мутация ───────────────────────────────────────────────────────────

    public void setPosition(final double x, final double y, final double z) {
        // Changes only the current copy, so the renderer glides from the previous tick's position.
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** Перенос без интерполяции: предыдущие координаты равны новым. */
    public void teleport(final double x, final double y, final double z) {
        this.setPosition(x, y, z);
        // Writing the previous copy too removes the blend for the next frame, so the figure
        // appears at the new spot at once.
        this.prevX = x;
        this.prevY = y;
        this.prevZ = z;
    }

    public void setYaw(final float yaw) {
        // Snaps body and head yaw together, previous copies included; head pitch is left as it
        // was.
        this.bodyYaw = yaw;
        this.prevBodyYaw = yaw;
        this.headYaw = yaw;
        this.prevHeadYaw = yaw;
    }

    /** Выставляет позу без интерполяции с прошлого тика. */
    public void snapPose(final float bodyYaw, final float headYaw, final float headPitch) {
        // Sets every pose angle in both copies, so the partial tick has no effect on the pose
        // until the next change.
        this.bodyYaw = bodyYaw;
        this.prevBodyYaw = bodyYaw;
        this.headYaw = headYaw;
        this.prevHeadYaw = headYaw;
        this.headPitch = headPitch;
        this.prevHeadPitch = headPitch;
    }

    public void setBodyYaw(final float bodyYaw) {
        // The three single-angle setters write only the current copy, so the change is blended
        // over the next frame.
        this.bodyYaw = bodyYaw;
    }

    public void setHeadYaw(final float headYaw) {
        this.headYaw = headYaw;
    }

    public void setHeadPitch(final float headPitch) {
        this.headPitch = headPitch;
    }

    public void setState(final ManifestationState state) {
        this.state = state;
    }

    public float walkAnimationSpeed() {
        return this.walkAnimationSpeed;
    }

    public void setWalkAnimationSpeed(final float walkAnimationSpeed) {
        this.walkAnimationSpeed = walkAnimationSpeed;
    }

    public void advanceWalkAnimation(final float delta) {
        // Accumulates without wrapping; the renderer reads it through lerpWalkAnimationPos.
        this.walkAnimationPos += delta;
    }

    public boolean behaviourReady() {
        return this.behaviourReady;
    }

    public void markBehaviourReady() {
        // One-way: nothing here clears the flag.
        this.behaviourReady = true;
    }

    public GazeMode gazeMode() {
        return this.gazeMode;
    }

    public void setGazeMode(final GazeMode gazeMode) {
        this.gazeMode = gazeMode;
    }

    public @Nullable Vec3 gazeTarget() {
        return this.gazeTarget;
    }

    public void setGazeTarget(final @Nullable Vec3 gazeTarget) {
        this.gazeTarget = gazeTarget;
    }

    public int glanceDelayTicks() {
        return this.glanceDelayTicks;
    }

    public void setGlanceDelayTicks(final int glanceDelayTicks) {
        this.glanceDelayTicks = glanceDelayTicks;
    }

    public int glanceBackTicks() {
        return this.glanceBackTicks;
    }

    public void setGlanceBackTicks(final int glanceBackTicks) {
        this.glanceBackTicks = glanceBackTicks;
    }

    public int idleShiftDelayTicks() {
        return this.idleShiftDelayTicks;
    }

    public void setIdleShiftDelayTicks(final int idleShiftDelayTicks) {
        this.idleShiftDelayTicks = idleShiftDelayTicks;
    }

    public int idleShiftTicks() {
        return this.idleShiftTicks;
    }

    public void setIdleShiftTicks(final int idleShiftTicks) {
        this.idleShiftTicks = idleShiftTicks;
    }

    public float microYaw() {
        return this.microYaw;
    }

    public void setMicroYaw(final float microYaw) {
        this.microYaw = microYaw;
    }

    public float microPitch() {
        return this.microPitch;
    }

    public void setMicroPitch(final float microPitch) {
        this.microPitch = microPitch;
    }

    public float microYawTarget() {
        return this.microYawTarget;
    }

    public float microPitchTarget() {
        return this.microPitchTarget;
    }

    public void setMicroTarget(final float yaw, final float pitch) {
        this.microYawTarget = yaw;
        this.microPitchTarget = pitch;
    }

    public int microHoldTicks() {
        return this.microHoldTicks;
    }

    public void setMicroHoldTicks(final int microHoldTicks) {
        this.microHoldTicks = microHoldTicks;
    }

    /** Тики фазы ухода. */
    public int withdrawTicks() {
        return this.withdrawTicks;
    }

    public void setWithdrawTicks(final int withdrawTicks) {
        this.withdrawTicks = withdrawTicks;
    }

    /** Тики ухода, пока воплощение не видно. */
    public int withdrawUnseenTicks() {
        return this.withdrawUnseenTicks;
    }

    public void setWithdrawUnseenTicks(final int ticks) {
        this.withdrawUnseenTicks = ticks;
    }

    /** Сбрасывает точку отсчёта падения на заданную высоту. */
    public void resetWithdrawFall(final double y) {
        // Overwrites the peak unconditionally, even with a lower height; passing NaN returns it to
        // the unset state.
        this.withdrawMaxY = y;
    }

    /** Запоминает наибольшую высоту за уход. */
    public void noteWithdrawY(final double y) {
        // The NaN test must come first because y > NaN is always false. Example: peak 70 and y 72
        // gives 72; then y 68 leaves it at 72.
        if (Double.isNaN(this.withdrawMaxY) || y > this.withdrawMaxY) {
            this.withdrawMaxY = y;
        }
    }

    /** Насколько тело опустилось ниже наибольшей высоты; 0, пока она не задана. */
    public double withdrawFallDrop() {
        // Measured against the current y, which setPosition changes without calling noteWithdrawY.
        // Example: peak 72 and y 65 gives 7; if the body rose above the peak without a
        // noteWithdrawY call, the result is negative.
        return Double.isNaN(this.withdrawMaxY) ? 0.0 : this.withdrawMaxY - this.y;
    }

    public double lastPlayerDistance() {
        return this.lastPlayerDistance;
    }

    public void setLastPlayerDistance(final double lastPlayerDistance) {
        this.lastPlayerDistance = lastPlayerDistance;
    }

    public int approachTicks() {
        return this.approachTicks;
    }

    public void setApproachTicks(final int approachTicks) {
        this.approachTicks = approachTicks;
    }

    /** Сдвигает текущие значения в предыдущие и наращивает возраст. */
    public void tick() {
        // Only position, pose and walk animation are copied; counters, state and gaze are single
        // values with no previous copy.
        this.prevX = this.x;
        this.prevY = this.y;
        this.prevZ = this.z;
        this.prevBodyYaw = this.bodyYaw;
        this.prevHeadYaw = this.headYaw;
        this.prevHeadPitch = this.headPitch;
        this.prevWalkAnimationPos = this.walkAnimationPos;
        this.prevWalkAnimationSpeed = this.walkAnimationSpeed;
        this.ageInTicks += 1.0F;
    }

    // ── интерполяция по дробной части тика ────────────────────────────────

    public double lerpX(final float pt) {
        // pt 0 gives the previous value and pt 1 the current one; for example prevX 10, x 12 and
        // pt 0.25 give 10.5.
        return Mth.lerp(pt, this.prevX, this.x);
    }

    public double lerpY(final float pt) {
        return Mth.lerp(pt, this.prevY, this.y);
    }

    public double lerpZ(final float pt) {
        return Mth.lerp(pt, this.prevZ, this.z);
    }

    public float lerpBodyYaw(final float pt) {
        // rotLerp takes the shorter way round the circle: from 170 to -170 at pt 0.5 it gives 180,
        // not 0, so a yaw crossing the seam does not spin the figure.
        return Mth.rotLerp(pt, this.prevBodyYaw, this.bodyYaw);
    }

    public float lerpHeadYaw(final float pt) {
        return Mth.rotLerp(pt, this.prevHeadYaw, this.headYaw);
    }

    public float lerpHeadPitch(final float pt) {
        // Pitch uses a plain lerp with no wrapping, unlike the two yaw methods.
        return Mth.lerp(pt, this.prevHeadPitch, this.headPitch);
    }

    public float lerpWalkAnimationPos(final float pt) {
        // A plain lerp is enough for the walk phase because advanceWalkAnimation only adds to it
        // and never wraps it.
        return Mth.lerp(pt, this.prevWalkAnimationPos, this.walkAnimationPos);
    }

    public float lerpWalkAnimationSpeed(final float pt) {
        return Mth.lerp(pt, this.prevWalkAnimationSpeed, this.walkAnimationSpeed);
    }
}
