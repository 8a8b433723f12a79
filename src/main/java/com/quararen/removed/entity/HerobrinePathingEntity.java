/*
 * Drives an invisible, silent, invulnerable server-side mob that stays frozen in place while it is
 * watched and, once told to withdraw, escapes from a viewing player. Each public withdrawal entry
 * point resets the shared per-withdrawal state through enterWithdrawal, then commits an exit plan
 * or starts a dig, tunnel or cliff approach. After that, customServerAiStep runs every tick: it
 * updates the viewer's closing rate, the pursuit estimate and the speed, checks whether the body
 * should vanish, and hands the tick to the first active mode (tunnel, dig, cliff exit, pillar
 * hold, or walking a committed ground route waypoint by waypoint). Routes that stall or stay
 * visible are dropped and replanned, and when every planner refuses the body walks straight away
 * from the viewer. Only live viewers of the sighting's slot are sent the entity, and unfinished
 * tunnel or pillar work is cancelled on removal.
 */
package com.quararen.removed.entity;

import com.quararen.removed.QuaraRenRemoved;
import com.quararen.removed.multiplayer.ManifestationRegistry;
import com.quararen.removed.multiplayer.ManifestationSlot;
import com.quararen.removed.multiplayer.SightingOrchestrator;
import com.quararen.removed.vanish.LosBreakFinder;
import com.quararen.removed.vanish.VanishViewer;
import com.quararen.removed.world.GroundPathfinder;
import com.quararen.removed.world.GroundSnap;
import com.quararen.removed.world.WaterSurface;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Server-side body of a sighting: silent, invisible and invulnerable. Water sightings stay on the
 * surface, ground sightings stand on terrain; the body stays frozen until it is told to withdraw.
 */
public final class HerobrinePathingEntity extends PathfinderMob {
	/**
	 * Synced flag that isDigging reads. beginDig sets it, and enterWithdrawal, a dig abort and
	 * commitExitPlan clear it.
	 */
	private static final EntityDataAccessor<Boolean> DIGGING = SynchedEntityData.defineId(
			HerobrinePathingEntity.class, EntityDataSerializers.BOOLEAN);


	/**
	 * A negative id means no slot, so broadcastToPlayer returns false and tryCatchEscape only
	 * measures the primary viewer.
	 */
	private int sightingId = -1;
	/**
	 * While false, tick freezes the body and customServerAiStep returns at once; only
	 * enterWithdrawal sets it.
	 */
	private boolean withdrawing;
	/**
	 * Set by configureForManifestation; it makes the plain, directed, dig and cliff withdrawal
	 * entry points return early and makes plantOnGround leave the position alone.
	 */
	private boolean waterSurface;
	/**
	 * Makes plantOnGround test the tree footprint instead of snapping to the ground below.
	 */
	private boolean treeCrossing;
	/**
	 * Ticks before an idle body may replan or drop a visible cover; decremented at the start of
	 * each AI step.
	 */
	private int replanCooldown;
	/**
	 * Ticks before another emergency replan may happen; set to 8 after each one so the plan is not
	 * rebuilt every tick.
	 */
	private int emergencyCooldown;
	/**
	 * Ticks between assisted jumps; counted down in tickWithdrawalJumpAssist and set to 6 after
	 * each jump.
	 */
	private int jumpAssistCooldown;
	/**
	 * While positive, the AI step runs tickPillarHide instead of normal route following; escapes
	 * set it to 120 for a pillar and 24 or 30 for a dig.
	 */
	private int escapeHoldTicks;
	/**
	 * When non-null, the tunnel owns every AI tick until its tick reports it is finished.
	 */
	private @Nullable WithdrawalTunnel tunnel;
	/**
	 * Latches true once a viewer is within 20 blocks or chasing, and switches the speed from the
	 * 1.16 walk to a run until the next enterWithdrawal.
	 */
	private boolean committedRun;
	/**
	 * Speed modifier handed to navigation and the move control: 1.16 walking, 1.36 on cliff and
	 * tunnel runs, at least 1.45 for pillar plans.
	 */
	private double currentWithdrawSpeed = 1.16;
	private final WithdrawalPursuit pursuit = new WithdrawalPursuit();
	/**
	 * Last observed position per viewer UUID; each tick's new position is compared with it to
	 * detect chasing.
	 */
	private final Map<java.util.UUID, Vec3> pursuitPositions = new HashMap<>();
	/**
	 * Primary viewer; with no viewer the AI step does nothing and planning calls return early.
	 */
	private @Nullable ServerPlayer withdrawalViewer;
	/**
	 * Decides whether a walk may be dropped for an emergency, which speed rule applies, and
	 * whether a hide is checked for visibility.
	 */
	private WithdrawalExitPlanner.@Nullable ExitPlan exitPlan;
	/**
	 * Non-null while a cliff exit is running; the AI step then hands each tick to tickCliffExit.
	 */
	private @Nullable Vec3 cliffEdge;
	private WithdrawalEscapeActions.@Nullable PillarPlacement pillarPlacement;
	/** A hiding spot chosen by the caller; the body navigates there and holds. */
	private @Nullable Vec3 directedGoal;
	/**
	 * Final spot of the current route. It stays null when GroundPathfinder finds no path, which
	 * leaves navigateCommitted with no target.
	 */
	private @Nullable Vec3 committedGoal;
	/**
	 * Ground path to committedGoal, walked in order from committedWaypointIndex.
	 */
	private @Nullable List<Vec3> committedWaypoints;
	/**
	 * Index of the waypoint being walked to; advanceCommittedWaypoints and currentCommittedTarget
	 * both move it forward.
	 */
	private int committedWaypointIndex;
	/**
	 * Set when the jump off the cliff is made, so later ticks keep treating the body as at the
	 * lip.
	 */
	private boolean cliffLaunching;
	/**
	 * Set once the body leaves the ground after a launch or a shaft step, so the next ground
	 * contact counts as a landing.
	 */
	private boolean airborneSinceLaunch;
	/** True while stepping down into a narrow pit instead of jumping it. */
	private boolean steppingIntoShaft;
	private WithdrawalEscapeActions.@Nullable DigSequence digSequence;
	/**
	 * Smoothed blocks per tick by which the viewer gets closer; a negative value means the gap is
	 * growing.
	 */
	private double viewerClosingRate;
	/**
	 * NaN until the first sample, so the first tick adds no jump to the closing rate.
	 */
	private double prevViewerDistance = Double.NaN;
	/**
	 * Ticks since enterWithdrawal, passed to the vanish decision.
	 */
	private int withdrawAge;
	/**
	 * Consecutive ticks on which a catch was predicted; any tick without a prediction resets it to
	 * zero.
	 */
	private int catchConfirmTicks;
	private final WithdrawalProgress progress = new WithdrawalProgress();
	/**
	 * Last goal given up on; failedWithdrawalGoal exposes it until failedGoalUntil.
	 */
	private @Nullable Vec3 failedGoal;
	private int failedGoalUntil;
	/**
	 * Latched on arrival so the body keeps waiting even if it is nudged off the spot.
	 */
	private boolean goalReached;

	public HerobrinePathingEntity(EntityType<? extends PathfinderMob> type, Level level) {
		super(type, level);
		// enterWithdrawal and faceTunnelBlock cast the move control to WithdrawalMoveControl, so
		// it must stay this type.
		this.moveControl = new WithdrawalMoveControl(this);
		// Water is impassable for vanilla pathing.
		setPathfindingMalus(PathType.WATER, -1.0F);
		setPathfindingMalus(PathType.WATER_BORDER, -1.0F);
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		super.defineSynchedData(builder);
		builder.define(DIGGING, false);
	}

	public boolean isDigging() {
		return this.entityData.get(DIGGING);
	}

	/**
	 * Drops any route and stops navigation and steering so the dig starts from a standstill. The
	 * vertical velocity keeps only its downward part: a rise of 0.2 becomes 0, while a fall of
	 * -0.3 stays.
	 */
	void beginDig(WithdrawalEscapeActions.DigSequence sequence) {
		clearCommittedHide();
		this.entityData.set(DIGGING, true);
		this.digSequence = sequence;
		this.getNavigation().stop();
		this.getMoveControl().setWait();
		this.setJumping(false);
		this.setDeltaMovement(0.0, Math.min(0.0, this.getDeltaMovement().y), 0.0);
	}

	/**
	 * True from beginDig until the dig sequence aborts or a new plan clears it.
	 */
	boolean isPreparingDig() {
		return digSequence != null;
	}

	public static AttributeSupplier.Builder createAttributes() {

		// A 0.6 step height climbs slabs but not full blocks, which is why the withdrawal code
		// adds its own jump assists.
		return Mob.createMobAttributes()
				.add(Attributes.MAX_HEALTH, 20.0)
				.add(Attributes.MOVEMENT_SPEED, 0.28)
				// Vanilla jump strength.
				.add(Attributes.JUMP_STRENGTH, 0.41999998688697815)
				.add(Attributes.STEP_HEIGHT, 0.6);
	}

	public int sightingId() {
		return sightingId;
	}

	public void setSightingId(int sightingId) {
		this.sightingId = sightingId;
	}

	public void setTreeCrossing(boolean treeCrossing) {
		this.treeCrossing = treeCrossing;
	}

	public boolean isWithdrawing() {
		return withdrawing;
	}

	public boolean isWaterSurface() {
		return waterSurface;
	}

	public double currentWithdrawSpeed() {
		return currentWithdrawSpeed;
	}

	/** Sets the facing and silences the mob. */
	public void configureForManifestation(float yawDegrees) {
		configureForManifestation(yawDegrees, false);
	}

	/**
	 * A water sighting gets no gravity, zero motion and a forced on-ground state so it floats in
	 * place, while a ground sighting is snapped onto the terrain.
	 */
	public void configureForManifestation(float yawDegrees, boolean waterSurface) {
		this.waterSurface = waterSurface;
		setYRot(yawDegrees);
		setYBodyRot(yawDegrees);
		setYHeadRot(yawDegrees);
		setSilent(true);
		setInvisible(true);
		setInvulnerable(true);
		setCustomNameVisible(false);
		setPersistenceRequired();
		if (waterSurface) {
			setNoGravity(true);
			setDeltaMovement(Vec3.ZERO);
			setOnGround(true);
		} else {
			setNoGravity(false);
			plantOnGround();
		}
	}

	/** Begins moving away from the viewer along a chosen exit plan. */
	public void beginWithdrawal(ServerPlayer viewer) {
		// Ignored if already withdrawing or on water. The fields cleared here are not touched by
		// enterWithdrawal, so a stale cliff or goal cannot leak into the new plan.
		if (withdrawing || waterSurface) {
			return;
		}
		directedGoal = null;
		cliffEdge = null;
		exitPlan = null;
		enterWithdrawal(viewer);
		commitExitPlan();
	}

	/** Withdraws straight to the given hiding spot. */
	public void beginDirectedWithdrawal(ServerPlayer viewer, Vec3 goal) {
		// There is no check on withdrawing here, so this can redirect an active withdrawal.
		// directedGoal is set first because enterWithdrawal keeps it and commitExitPlan then binds
		// it directly.
		if (waterSurface) {
			return;
		}
		this.directedGoal = goal;
		this.cliffEdge = null;
		this.exitPlan = null;
		enterWithdrawal(viewer);
		commitExitPlan();
	}

	/** Withdraws by digging down right away. */
	public boolean beginDirectedDigWithdrawal(ServerPlayer viewer) {
		// The DIG plan is recorded only after the escape starts, so canAbandonWalkForFasterHide
		// refuses to drop it and isSteppingIntoShaft reports true; a false result leaves the body
		// withdrawing with no dig running.
		if (waterSurface) {
			return false;
		}
		directedGoal = null;
		cliffEdge = null;
		enterWithdrawal(viewer);
		if (!WithdrawalEscapeActions.execute(this, (ServerLevel) level(), viewer, WithdrawalEscapeActions.Kind.DIG)) {
			return false;
		}
		this.exitPlan = new WithdrawalExitPlanner.ExitPlan(
				WithdrawalExitPlanner.ExitType.DIG, null, WithdrawalEscapeActions.Kind.DIG);
		this.escapeHoldTicks = 30;
		return true;
	}

	/** Withdraws over the given cliff edge. */
	public void beginCliffWithdrawal(ServerPlayer viewer, Vec3 edge) {
		// enterWithdrawal has just cleared committedRun, so this starts at 1.16;
		// updateWithdrawSpeed and tickCliffExit raise it once a viewer is near.
		if (waterSurface) {
			return;
		}
		directedGoal = null;
		exitPlan = null;
		enterWithdrawal(viewer);
		cliffEdge = edge;
		currentWithdrawSpeed = committedRun ? 1.36 : 1.16;
		navigateToStandableLip(edge);
	}

	/**
	 * Resets every per-withdrawal counter, flag and estimator so a new withdrawal starts fresh,
	 * and cancels a running tunnel through its own cancel. It leaves directedGoal, cliffEdge and
	 * exitPlan to the callers.
	 */
	private void enterWithdrawal(ServerPlayer viewer) {
		if (tunnel != null) {
			tunnel.cancel(this, (ServerLevel) level());
		}
		tunnel = null;
		committedRun = false;
		withdrawing = true;
		digSequence = null;
		entityData.set(DIGGING, false);
		((WithdrawalMoveControl) getMoveControl()).begin();
		withdrawalViewer = viewer;
		replanCooldown = 0;
		emergencyCooldown = 0;
		jumpAssistCooldown = 0;
		escapeHoldTicks = 0;
		pillarPlacement = null;
		cliffLaunching = false;
		airborneSinceLaunch = false;
		steppingIntoShaft = false;
		viewerClosingRate = 0.0;
		prevViewerDistance = Double.NaN;
		withdrawAge = 0;
		catchConfirmTicks = 0;
		clearCommittedHide();
		currentWithdrawSpeed = 1.16;
		pursuit.reset();
		pursuitPositions.clear();
		setSprinting(false);
		// Snaps the body onto the floor before any navigation starts, so paths begin from a
		// grounded position.
		plantOnGround();
		getNavigation().stop();
	}

	@Override
	protected void registerGoals() {
		// No AI goals: movement is driven from customServerAiStep.
	}

	@Override
	public void tick() {
		super.tick();
		if (level().isClientSide()) {
			return;
		}
		if (!withdrawing) {
			freezeForWatching();
		}
	}

	@Override
	protected void customServerAiStep(ServerLevel level) {
		if (!withdrawing || withdrawalViewer == null) {
			return;
		}
		if (replanCooldown > 0) {
			replanCooldown--;
		}
		if (emergencyCooldown > 0) {
			emergencyCooldown--;
		}
		if (escapeHoldTicks > 0) {
			escapeHoldTicks--;
		}
		updateClosingRate(withdrawalViewer);
		updatePursuit();
		updateWithdrawSpeed(withdrawalViewer);
		withdrawAge++;
		if (cliffEdge == null && !cliffLaunching) {
			setSprinting(false);
		}
		PathNavigation navigation = getNavigation();
		// The speed can change mid-path, so a running path gets the current modifier every tick.
		if (navigation.isInProgress()) {
			navigation.setSpeedModifier(currentWithdrawSpeed);
		}
		if (tryCatchEscape(withdrawalViewer)) {
			return;
		}
		if (tunnel != null) {
			// A true result means the tunnel is finished. It is cancelled and the cooldown is
			// zeroed so the idle branch replans on a later tick.
			if (tunnel.tick(this, (ServerLevel) level())) {
				tunnel.cancel(this, (ServerLevel) level());
				tunnel = null;
				clearCommittedHide();
				replanCooldown = 0;
			}
			return;
		}
		if (digSequence != null) {
			// Any phase other than ABORTED keeps the dig in charge of the tick. An abort clears
			// the flag and both cooldowns so planning resumes at once.
			if (digSequence.tick(this, level) == WithdrawalEscapeActions.Phase.ABORTED) {
				digSequence = null;
				entityData.set(DIGGING, false);
				escapeHoldTicks = 0;
				replanCooldown = 0;
			}
			return;
		}
		// Emergency replan: only for undirected, walk-type plans past their cooldown that the
		// planner calls urgent. If a hide is already committed, the switch happens only when a
		// catch is predicted within 45 ticks.
		if (directedGoal == null
				&& emergencyCooldown <= 0
				&& canAbandonWalkForFasterHide()
				&& WithdrawalExitPlanner.shouldAbandonForEmergency(withdrawalViewer.distanceTo(this), viewerClosingRate)
				&& (committedGoal == null
						|| WithdrawalExitPlanner.ticksToCatch(withdrawalViewer.distanceTo(this), viewerClosingRate)
								<= 45.0)) {
			emergencyCooldown = 8;
			clearCommittedHide();
			commitExitPlan();
		}
		if (cliffEdge != null) {
			tickCliffExit(navigation);
			tickWithdrawalJumpAssist(navigation);
			return;
		}
		if (escapeHoldTicks > 0) {
			tickPillarHide();
			tickWithdrawalJumpAssist(navigation);
			return;
		}
		// Mid-jump on a route that changes height, the body keeps aiming at the lip with forward
		// input so the jump carries it onto the ledge.
		if (!onGround() && routeHasHeightChange()) {
			Vec3 lip = committedLip();
			if (lip != null) {
				getNavigation().stop();
				getMoveControl().setWantedPosition(lip.x, lip.y, lip.z, currentWithdrawSpeed);
			}
			applyWithdrawRunInput();
			tickWithdrawalJumpAssist(navigation);
			return;
		}
		// Follow the committed spot's own ground path, waypoint by waypoint.
		advanceCommittedWaypoints();
		// An undirected cover spot the viewer can still see is dropped for a new plan, with a
		// short 2-tick cooldown.
		if (shouldAbandonVisibleHide()) {
			replanCooldown = 2;
			clearCommittedHide();
			commitExitPlan();
			tickWithdrawalJumpAssist(navigation);
			return;
		}
		if (tickRouteProgress()) {
			return;
		}

		// Short-circuit: plain walking is tried only when no lip step applies. The body holds or
		// replans only when it moved by neither means, no path is running and the cooldown has
		// expired.
		boolean stepped = tryStepTowardCommitted() || tryWalkTowardCommitted();
		boolean idle = !navigation.isInProgress() && replanCooldown <= 0;
		if (idle && !stepped) {
			holdCommittedHide();
		}
		tickWithdrawalJumpAssist(navigation);
	}

	/** Per-tick drop in viewer distance, exponentially smoothed. */
	private void updateClosingRate(ServerPlayer viewer) {
		// Exponential smoothing with weight 0.3 on the new sample. If the gap drops from 10 to
		// 9.5, instant is 0.5 and the rate goes from 0 to 0.15; the same step on the next tick
		// gives 0.255.
		double dist = viewer.distanceTo(this);
		if (!Double.isNaN(prevViewerDistance)) {
			double instant = prevViewerDistance - dist;
			viewerClosingRate = viewerClosingRate * 0.7
					+ instant * 0.3;
		}
		prevViewerDistance = dist;
	}

	/** Only walking plans may be dropped for a faster hide. */
	private boolean canAbandonWalkForFasterHide() {
		// No switching while an escape hold, a cliff launch or its fall is under way.
		if (escapeHoldTicks > 0 || cliffLaunching || airborneSinceLaunch) {
			return false;
		}
		WithdrawalExitPlanner.ExitPlan plan = exitPlan;
		if (plan == null) {
			return true;
		}
		return switch (plan.type()) {
			case PATH_AROUND, CLIFF_DROP, COVER -> true;
			case PILLAR, DIG, TUNNEL -> false;
		};
	}

	/** Keeps walking to the committed hide, or replans when it is gone or unreachable. */
	private void holdCommittedHide() {
		// A body at rest is snapped back to the floor first, so it never holds while hovering.
		if (onGround() && getDeltaMovement().horizontalDistanceSqr() < 0.0001) {
			plantOnGround();
		}
		if (committedGoal == null) {
			replanCooldown = 2;
			commitExitPlan();
			return;
		}
		Vec3 goal = committedGoal;
		// Within 0.85 blocks horizontally counts as arrived; navigation stops and the body waits
		// 10 ticks before reconsidering.
		if (Math.hypot(goal.x - getX(), goal.z - getZ()) <= 0.85) {
			getNavigation().stop();
			replanCooldown = 10;
			return;
		}
		// If no floor can be stepped onto at the current target, the route has collapsed and a
		// fresh plan is committed.
		if (!nextCommittedCellWalkable()) {
			replanCooldown = 2;
			clearCommittedHide();
			commitExitPlan();
			return;
		}
		replanCooldown = 2;
		navigateCommitted();
	}

	@Nullable Vec3 failedWithdrawalGoal() {
		// The failed goal is reported only for 100 ticks after abandonRoute or a pathfinding
		// failure set it.
		return tickCount < failedGoalUntil ? failedGoal : null;
	}

	private boolean tickRouteProgress() {
		// Returns true when it handled this tick, either by arriving or by abandoning the route.
		Vec3 goal = committedGoal;
		Vec3 target = currentCommittedTarget();
		if (goal == null || target == null) {
			return false;
		}
		// 0.1225 is 0.35 squared, so arrival means within 0.35 blocks of the goal in three
		// dimensions.
		if (goalReached || position().distanceToSqr(goal) <= 0.12249999999999998) {
			goalReached = true;
			// An undirected hide that the viewer can still see is no hide; pick another.
			if (directedGoal == null
					&& (withdrawalViewer == null
							|| BodyVisibility.hasAnyLineOfSight(
									level(), withdrawalViewer.getEyePosition(), getX(), getY(), getZ(), withdrawalViewer))) {
				// With no viewer left to check against, an undirected spot is also treated as
				// failed.
				abandonFailedRoute(goal);
				return true;
			}
			getNavigation().stop();
			getMoveControl().setWait();
			setSpeed(0.0F);
			return true;
		}
		// If the progress tracker reports the current target stalled at this distance, the route
		// is abandoned.
		if (progress.stalled(target, position().distanceTo(target))) {
			abandonFailedRoute(goal);
			return true;
		}
		return false;
	}

	/** Drop a route that cannot advance instead of oscillating against a ledge it never clears. */
	private void abandonFailedRoute(Vec3 goal) {
		// The goal is remembered as failed for 100 ticks. A directed withdrawal rebuilds the path
		// to the same spot from here, while an undirected one asks the planner again.
		failedGoal = goal;
		failedGoalUntil = tickCount + 100;
		clearCommittedHide();
		escapeHoldTicks = 0;
		getNavigation().stop();
		getMoveControl().setWait();
		if (directedGoal != null) {
			bindCommittedHide(directedGoal);
			navigateCommitted();
		} else {
			commitExitPlan();
		}
	}

	private void clearCommittedHide() {
		// Also resets the progress tracker so stall detection starts over for the next route.
		committedGoal = null;
		committedWaypoints = null;
		committedWaypointIndex = 0;
		goalReached = false;
		progress.reset();
	}

	private void bindCommittedHide(Vec3 goal) {
		// When no ground path is found, the goal is marked failed for 100 ticks and committedGoal
		// stays null, so navigateCommitted finds no target and does nothing.
		committedGoal = goal;
		committedWaypoints = GroundPathfinder.findPath(
				level(), position(), goal, 20.0, 700);
		committedWaypointIndex = 0;
		goalReached = false;
		if (committedWaypoints == null) {
			failedGoal = goal;
			failedGoalUntil = tickCount + 100;
			committedGoal = null;
		}
		progress.reset();
	}

	private void advanceCommittedWaypoints() {
		// First skips up to three waypoints ahead that the body is already standing on, if the
		// straight, flat shortcut to them is clear.
		List<Vec3> waypoints = committedWaypoints;
		if (waypoints == null || waypoints.isEmpty()) {
			return;
		}
		// Skip ahead to a later flat waypoint the body is already standing at.
		for (int i = committedWaypointIndex + 1;
				i < Math.min(waypoints.size(), committedWaypointIndex + 4);
				i++) {
			Vec3 landed = waypoints.get(i);
			if (onGround()
					&& Math.abs(landed.y - getY()) < 0.05
					&& position().distanceToSqr(landed) < 0.36
					&& clearFlatShortcut(landed)) {
				committedWaypointIndex = i;
			}
		}
		// Then moves past every waypoint within 0.35 blocks horizontally and 0.45 vertically,
		// stopping on the last one, and starts navigation toward the new waypoint only if no path
		// is already running.
		while (committedWaypointIndex < waypoints.size()) {
			Vec3 waypoint = waypoints.get(committedWaypointIndex);
			double horiz = Math.hypot(waypoint.x - getX(), waypoint.z - getZ());
			if (horiz > 0.35
					|| Math.abs(waypoint.y - getY()) > 0.45) {
				return;
			}
			if (committedWaypointIndex >= waypoints.size() - 1) {
				// Reached the final waypoint.
				return;
			}
			committedWaypointIndex++;
			// Head for the next waypoint unless a path is still running.
			ServerPlayer viewer = withdrawalViewer;
			if (viewer != null && !getNavigation().isInProgress()) {
				navigateTo(viewer, waypoints.get(committedWaypointIndex));
			}
		}
	}

	/** Re-path along the committed spot's route from the current position. */
	private void navigateCommitted() {
		// Uses currentCommittedTarget, so a shortcut it finds also moves the waypoint index
		// forward.
		ServerPlayer viewer = withdrawalViewer;
		if (viewer == null) {
			return;
		}
		Vec3 target = currentCommittedTarget();
		if (target != null) {
			navigateTo(viewer, target);
		}
	}

	/** The current waypoint, cut to the farthest later one reachable in a straight flat shot. */
	private @Nullable Vec3 currentCommittedTarget() {
		// With no route or an exhausted one, the goal itself is the target. A corner at another
		// height, or a body in the air, is targeted as is.
		List<Vec3> waypoints = committedWaypoints;
		if (waypoints == null || committedWaypointIndex >= waypoints.size()) {
			return committedGoal;
		}
		Vec3 corner = waypoints.get(committedWaypointIndex);
		if (!onGround() || Math.abs(corner.y - getY()) >= 0.05) {
			return corner;
		}
		// Cut ahead to the farthest waypoint a straight, flat, clear shot reaches.
		for (int i = Math.min(waypoints.size() - 1,
						committedWaypointIndex + 4);
				i > committedWaypointIndex; i--) {
			Vec3 next = waypoints.get(i);
			boolean flat = true;
			for (int j = committedWaypointIndex; j <= i; j++) {
				if (Math.abs(waypoints.get(j).y - getY()) > 0.05) {
					flat = false;
					break;
				}
			}
			if (flat
					&& position().distanceToSqr(next) <= 16.0
					&& clearFlatShortcut(next)) {
				committedWaypointIndex = i;
				return next;
			}
		}
		return corner;
	}

	/** Verifies the straight shortcut is open air and remains on a walkable same-height floor. */
	private boolean clearFlatShortcut(Vec3 target) {
		// Sweeps the bounding box along the whole move; deflating by 0.001 keeps faces the body
		// only touches from counting as collisions.
		Vec3 delta = target.subtract(position());
		if (!level().noCollision(this, getBoundingBox().expandTowards(delta).deflate(0.001))) {
			return false;
		}
		// Checks the floor at least four times and about four times per block: a 2.3-block shot
		// gives ceil(9.2) = 10 samples, each of which must find floor within 0.05 of the feet.
		int samples = Math.max(4,
				(int) Math.ceil(delta.length() * 4.0));
		for (int i = 1; i <= samples; i++) {
			Vec3 point = position().add(delta.scale((double) i / samples));
			double y = GroundPathfinder.stepY(level(), point.x, getY(), point.z);
			if (Double.isNaN(y) || Math.abs(y - getY()) > 0.05) {
				return false;
			}
		}
		return true;
	}

	private boolean shouldAbandonVisibleHide() {
		// Only undirected COVER plans past their cooldown qualify, and only while the spot is more
		// than 5 blocks away horizontally on a flat route.
		if (directedGoal != null
				|| committedGoal == null
				|| replanCooldown > 0
				|| exitPlan == null
				|| exitPlan.type() != WithdrawalExitPlanner.ExitType.COVER) {
			return false;
		}
		Vec3 goal = committedGoal;
		double horiz = Math.hypot(goal.x - getX(), goal.z - getZ());
		return horiz > 5.0
				&& !routeHasHeightChange()
				&& committedHideExposed();
	}

	private boolean committedHideExposed() {
		// The test point is one block above the spot, at body height. A missing goal or viewer
		// counts as exposed, and a spot that is off screen counts as hidden even with line of
		// sight.
		Vec3 goal = committedGoal;
		ServerPlayer viewer = withdrawalViewer;
		if (goal == null || viewer == null) {
			return true;
		}
		Vec3 body = new Vec3(goal.x, goal.y + 1.0, goal.z);
		if (!VanishViewer.of(viewer).roughlyOnScreen(body)) {
			return false;
		}
		return BodyVisibility.hasCoreLineOfSight(
				level(), viewer.getEyePosition(), goal.x, goal.y, goal.z, viewer);
	}

	/** False when the route under a committed spot has collapsed and needs a replan. */
	private boolean nextCommittedCellWalkable() {
		Vec3 target = currentCommittedTarget();
		if (target == null) {
			return false;
		}
		// The floor is looked up from the body's own height, so NaN means no floor can be stepped
		// onto at the target.
		return !Double.isNaN(GroundPathfinder.stepY(level(), target.x, getY(), target.z));
	}

	private boolean tryStepTowardCommitted() {
		// Returns true whenever a lip is found while on the ground, even if no jump is made this
		// tick; it takes over from navigation and steers straight at the lip.
		if (!onGround()) {
			return false;
		}
		Vec3 lip = committedLip();
		if (lip == null) {
			return false;
		}
		double dx = lip.x - getX();
		double dz = lip.z - getZ();
		double lipDist = Math.hypot(dx, dz);
		double deltaY = lip.y - getY();
		getNavigation().stop();
		getMoveControl().setWantedPosition(lip.x, lip.y, lip.z, currentWithdrawSpeed);
		applyWithdrawRunInput();
		// Jumps only for a rise of 0.55 or more. The yaw formula matches the entity's yaw
		// convention: a lip straight ahead along +z gives atan2(0, 1) = 0 degrees.
		if (deltaY >= 0.55) {
			// Jump only when the lip is within reach and roughly straight ahead.
			if (jumpAssistCooldown > 0
					|| lipDist > 2.45
					|| Math.abs(Mth.wrapDegrees((float) (Mth.atan2(-dx, dz) * (180.0F / (float) Math.PI)) - getYRot())) > 15.0F) {
				return true;
			}
			performPlayerStyleJump();
			jumpAssistCooldown = 6;
		}
		return true;
	}

	/** Scans toward the route target for the first height change the body can step or hop onto. */
	private @Nullable Vec3 committedLip() {
		// Walks toward the target starting 0.55 blocks out, in 0.45-block steps, up to at most
		// 2.45 blocks. For a target 3 blocks away it samples at 0.55, 1.0, 1.45, 1.9 and 2.35.
		Vec3 target = heightChangeTarget();
		if (target == null) {
			return null;
		}
		double dx = target.x - getX();
		double dz = target.z - getZ();
		double horiz = Math.hypot(dx, dz);
		if (horiz < 0.0001) {
			return null;
		}
		double inv = 1.0 / horiz;
		double scanEnd = Math.min(horiz, 2.45);
		double travelled = 0.55;
		while (travelled <= scanEnd + 0.001) {
			double coordinate = Math.min(travelled, horiz);
			double x = getX() + dx * inv * coordinate;
			double z = getZ() + dz * inv * coordinate;
			double y = GroundPathfinder.stepY(level(), x, getY(), z);
			if (Double.isNaN(y)) {
				return null;
			}
			double scanDeltaY = y - getY();
			// Changes under 0.55 count as flat and scanning continues. The first rise up to 1.25
			// or drop up to 3.0 is returned; anything larger, or a sample with no floor, gives
			// null.
			if (scanDeltaY > -0.55 && scanDeltaY < 0.55) {
				travelled += 0.45;
				continue;
			}
			if (!(scanDeltaY > 1.25) && !(-scanDeltaY > 3.0)) {
				return new Vec3(x, y, z);
			}
			return null;
		}
		return null;
	}

	private boolean tryWalkTowardCommitted() {
		// Only steers when grounded and following a waypoint route, so a goal without a path is
		// not walked at blindly.
		if (onGround() && committedWaypoints != null) {
			Vec3 target = currentCommittedTarget();
			if (target == null) {
				return false;
			}
			steerTo(target);
			return true;
		}
		return false;
	}

	private @Nullable Vec3 heightChangeTarget() {
		return currentCommittedTarget();
	}

	/** Steers the move control straight at a tunnel cell, without pathfinding. */
	void walkTunnelTo(Vec3 goal) {
		getMoveControl().setWantedPosition(goal.x, goal.y, goal.z, currentWithdrawSpeed);
	}

	/** Turns the body toward a block it is about to break or place. */
	void faceTunnelBlock(Vec3 target) {
		// Turns at most 30 degrees per call, so several ticks may be needed to face a block behind
		// the body.
		Vec3 delta = target.subtract(getEyePosition());
		float targetYaw = (float) (Mth.atan2(-delta.x, delta.z) * (180.0F / (float) Math.PI));
		setYRot(Mth.approachDegrees(getYRot(), targetYaw, 30.0F));
		((WithdrawalMoveControl) getMoveControl()).begin();
	}

	/** Starts a tunnel withdrawal. */
	public boolean beginDirectedTunnelWithdrawal(ServerPlayer viewer) {
		// A false result leaves the body withdrawing with no plan, and the idle branch of the AI
		// step then falls back to commitExitPlan.
		directedGoal = null;
		cliffEdge = null;
		exitPlan = null;
		enterWithdrawal(viewer);
		tunnel = WithdrawalTunnel.plan(this, (ServerLevel) level(), viewer);
		return tunnel != null;
	}

	/** Hands movement over to a pillar placement. */
	void beginPillarPlacement(WithdrawalEscapeActions.PillarPlacement placement) {
		// The route is dropped so pillar building owns the movement until tickPillarHide lets it
		// go.
		this.pillarPlacement = placement;
		clearCommittedHide();
	}

	boolean isPlacingPillar() {
		return pillarPlacement != null && pillarPlacement.isBuilding();
	}

	boolean viewerIsGaining() {
		return WithdrawalExitPlanner.isChase(viewerClosingRate);
	}

	void abortPillarPlacement() {
		// Zeroing the hold returns the next tick to route mode, and the 8-tick cooldown delays the
		// replan.
		escapeHoldTicks = 0;
		clearCommittedHide();
		replanCooldown = 8;
	}

	void runPastPillar(List<Vec3> route) {
		// Uses a route built by the caller instead of GroundPathfinder. The route must not be
		// empty, because List.getLast throws on an empty list.
		committedGoal = route.getLast();
		committedWaypoints = route;
		committedWaypointIndex = 0;
		goalReached = false;
		progress.reset();
		// Never slower than a brisk run, faster when the pursuit demands it.
		currentWithdrawSpeed = Math.max(
				1.45, pursuit.speed());
		navigateCommitted();
	}

	private void tickPillarHide() {
		if (pillarPlacement != null) {
			// A true result from the placement means it is finished; while it is still building,
			// the body stands still.
			if (pillarPlacement.tick(this, (ServerLevel) level())) {
				pillarPlacement = null;
			}
			if (isPlacingPillar()) {
				// Still placing blocks, do not walk.
				return;
			}
		}
		if (committedGoal == null) {
			return;
		}
		advanceCommittedWaypoints();
		if (tickRouteProgress()) {
			return;
		}
		tryStepTowardCommitted();
		tryWalkTowardCommitted();
		// Within 0.5 blocks (0.25 squared) of the spot, the hold ends and the route is dropped so
		// normal planning resumes.
		if (position().distanceToSqr(committedGoal) < 0.25) {
			escapeHoldTicks = 0;
			clearCommittedHide();
			replanCooldown = 0;
		}
	}

	/**
	 * Vanishes the body once the nearest live viewer is predicted to catch it for long enough.
	 * Directed withdrawals never vanish this way.
	 */
	private boolean tryCatchEscape(ServerPlayer viewer) {
		if (directedGoal != null) {
			return false;
		}
		// Uses the nearest distance among the primary viewer and every live slot viewer in the
		// same level, so whichever player is closest decides the catch.
		double distance = viewer.distanceTo(this);
		// Every live viewer of the slot counts.
		if (sightingId >= 0) {
			Optional<ManifestationSlot> slot = ManifestationRegistry.find(sightingId);
			if (slot.isPresent()) {
				for (java.util.UUID id : slot.get().viewers()) {
					ServerPlayer other = ((ServerLevel) level())
							.getServer().getPlayerList().getPlayer(id);
					if (other != null && other.level() == level() && slot.get().isLiveViewer(id)) {
						distance = Math.min(distance, other.distanceTo(this));
					}
				}
			}
		}
		boolean predicted = WithdrawalExitPlanner.willCatch(distance, viewerClosingRate);
		// Counts consecutive predicted ticks, so a single tick without a predicted catch starts
		// the confirmation over.
		catchConfirmTicks = predicted ? catchConfirmTicks + 1 : 0;
		if (WithdrawalExitPlanner.shouldTeleport(distance, viewerClosingRate, withdrawAge, catchConfirmTicks)) {
			// Take back an unfinished pillar before vanishing.
			if (pillarPlacement != null) {
				pillarPlacement.cancel((ServerLevel) level());
				pillarPlacement = null;
			}
			SightingOrchestrator.vanishCaught((ServerLevel) level(), this);
			return true;
		}
		return false;
	}

	/** Per-viewer position observations feeding the smoothed pursuit estimate. */
	private void updatePursuit() {
		boolean chasing = false;
		Set<java.util.UUID> active = new HashSet<>();
		for (ServerPlayer viewer : ((ServerLevel) level()).players()) {
			// Tracks the primary viewer and every live slot viewer. put returns the previous
			// position, which is null for a newly seen viewer.
			if (viewer == withdrawalViewer || broadcastToPlayer(viewer)) {
				active.add(viewer.getUUID());
				Vec3 prev = pursuitPositions.put(viewer.getUUID(), viewer.position());
				chasing |= WithdrawalPursuit.chasing(prev, viewer.position(), position());
			}
		}
		// Forget players who are no longer viewers.
		pursuitPositions.keySet().retainAll(active);
		pursuit.tick(chasing);
		if (chasing) {
			committedRun = true;
		}
	}

	/** Walks until a viewer is near or chasing, then runs; committed runs stay committed. */
	private void updateWithdrawSpeed(ServerPlayer viewer) {
		// Any tracked viewer within 20 blocks commits the body to running.
		if (viewer.distanceTo(this) <= 20.0) {
			committedRun = true;
		}
		for (ServerPlayer nearby : ((ServerLevel) level()).players()) {
			if (broadcastToPlayer(nearby) && nearby.distanceTo(this) <= 20.0) {
				committedRun = true;
			}
		}
		// PILLAR plans always run at 1.45 or the pursuit speed if higher, and CLIFF_DROP is capped
		// at 1.36. Otherwise a committed run follows the pursuit speed, or 1.36 while tunnelling.
		if (exitPlan != null) {
			if (exitPlan.type() == WithdrawalExitPlanner.ExitType.PILLAR) {
				currentWithdrawSpeed = Math.max(
						1.45, pursuit.speed());
				return;
			}
			if (exitPlan.type() == WithdrawalExitPlanner.ExitType.CLIFF_DROP) {
				currentWithdrawSpeed = committedRun
					? 1.36
					: 1.16;
				return;
			}
		}
		currentWithdrawSpeed = committedRun
				? (tunnel == null ? pursuit.speed() : 1.36)
				: 1.16;
	}

	private void tickWithdrawalJumpAssist(PathNavigation navigation) {
		// In the air, and not in liquid, forward input is kept up so a jump keeps its momentum. On
		// the ground with a live path, a ledge pre-jump is tried before a lip step.
		if (jumpAssistCooldown > 0) {
			jumpAssistCooldown--;
		}
		if (!onGround() && !isInLiquid()) {
			applyWithdrawRunInput();
			return;
		}
		if (!navigation.isInProgress() || isInLiquid()) {
			return;
		}
		Path path = navigation.getPath();
		if (path == null || path.isDone()) {
			return;
		}
		if (tryLedgePreJump(path) || tryStepTowardCommitted()) {
			return;
		}
	}

	private boolean tryLedgePreJump(Path path) {
		if (jumpAssistCooldown > 0 || !onGround()) {
			return false;
		}
		// Looks only at the next node, and from index 1 on so a previous node exists.
		int next = path.getNextNodeIndex();
		int limit = Math.min(path.getNodeCount(), next + 1);
		for (int i = Math.max(1, next); i < limit; i++) {
			Node node = path.getNode(i);
			Node prev = path.getNode(i - 1);
			int rise = node.y - prev.y;
			if (rise != 1) {
				continue;
			}
			double nodeX = node.x + 0.5;
			double nodeZ = node.z + 0.5;
			double horiz = Math.sqrt(Mth.square(nodeX - getX()) + Mth.square(nodeZ - getZ()));
			// Jumps for a one-block rise whose node center is 0.4 to 2.45 blocks away while the
			// feet are still near the lower node. With prev.y 64, feet at 64.0 and the node 1.2
			// away it jumps; feet at 64.5 are already up and are skipped.
			if (horiz > 2.45
					|| horiz < 0.4
					|| getY() > prev.y + 0.35) {
				continue;
			}
			performPlayerStyleJump();
			jumpAssistCooldown = 6;
			return true;
		}
		return false;
	}

	/** Sets jump and forward input together the way movement input does for players. */
	private void performPlayerStyleJump() {
		// Forward input is set on both sides of jumpFromGround so the travel step carries the jump
		// forward. Clearing the jumping flag stops the vanilla jump from repeating.
		applyWithdrawRunInput();
		jumpFromGround();
		setJumping(false);
		applyWithdrawRunInput();
	}

	/** Direct movement input, consumed by the next travel step. */
	private void applyWithdrawRunInput() {
		// The speed is the modifier times the movement attribute, for example 1.16 times 0.28
		// gives 0.3248, with full forward input.
		float speed = (float) (currentWithdrawSpeed * this.getAttributeValue(Attributes.MOVEMENT_SPEED));
		setSpeed(speed);
		setZza(1.0F);
	}

	/** Holds the body still while it is not withdrawing. */
	private void freezeForWatching() {
		// A grounded body is not re-snapped every tick, only when it has lost ground contact.
		stopInPlace();
		setSprinting(false);
		if (waterSurface) {
			setDeltaMovement(Vec3.ZERO);
			return;
		}
		if (!onGround()) {
			plantOnGround();
		}
	}

	private void plantOnGround() {
		if (waterSurface) {
			return;
		}
		// With a tree under the body, it counts as grounded only while the tree footprint still
		// supports it.
		if (treeCrossing) {
			// No snap: the body stands on a tree, and a ground scan would drop it below.
			boolean supported = ManifestationEntityService.treeFootprintSupported(level(), position());
			setOnGround(supported);
			if (supported) {
				setDeltaMovement(Vec3.ZERO);
			}
			return;
		}
		double feetY = GroundSnap.snap(
				level(), getX(), getY(),
				getZ(), 2.0, 6.0);
		// The body is moved only when a floor is found more than 0.001 away. It is marked grounded
		// and stopped even when no floor is found.
		if (GroundSnap.found(feetY) && Math.abs(feetY - getY()) > 0.001) {
			setPos(getX(), feetY, getZ());
		}
		setOnGround(true);
		setDeltaMovement(Vec3.ZERO);
	}

	private void commitExitPlan() {
		ServerPlayer viewer = withdrawalViewer;
		if (viewer == null || !viewer.isAlive()) {
			return;
		}
		// A directed goal skips the planner and keeps any running escape state untouched.
		if (directedGoal != null) {
			bindCommittedHide(directedGoal);
			navigateCommitted();
			return;
		}
		// An undirected plan clears every cliff, pillar and dig state first, so leftovers from the
		// previous plan cannot run next to the new one.
		cliffEdge = null;
		cliffLaunching = false;
		airborneSinceLaunch = false;
		pillarPlacement = null;
		entityData.set(DIGGING, false);
		digSequence = null;
		ServerLevel serverLevel = (ServerLevel) level();
		WithdrawalExitPlanner.ExitPlan plan = WithdrawalExitPlanner.choose(
				serverLevel, viewer, this, viewerClosingRate);
		exitPlan = plan;
		updateWithdrawSpeed(viewer);
		QuaraRenRemoved.LOGGER.debug("Withdrawal slot#{}: exit plan {}", sightingId, plan.type());
		switch (plan.type()) {
			case COVER, PATH_AROUND -> {
				Vec3 goal = plan.goal();
				if (goal != null) {
					bindCommittedHide(goal);
					navigateCommitted();
					// The long cooldown applies only when vanilla navigation actually started; a
					// steered route keeps its short cooldown.
					if (getNavigation().isInProgress()) {
						replanCooldown = 20;
					}
				} else {
					navigateAwayFallback(viewer);
				}
			}
			case DIG, PILLAR -> {
				clearCommittedHide();
				WithdrawalEscapeActions.Kind kind = plan.escape();
				boolean done = kind != null && WithdrawalEscapeActions.execute(this, serverLevel, viewer, kind);
				if (done) {
					// A pillar gets a 120-tick hold and a dig 24 ticks, during which
					// tickPillarHide runs instead of route planning.
					escapeHoldTicks = kind == WithdrawalEscapeActions.Kind.PILLAR
							? 120
							: 24;
					replanCooldown = 20;
				} else {
					// A body that cannot execute its own escape must not freeze in place.
					exitPlan = null;
					navigateAwayFallback(viewer);
				}
			}
			case CLIFF_DROP -> {
				clearCommittedHide();
				cliffEdge = plan.goal();
				if (cliffEdge != null) {
					navigateToStandableLip(cliffEdge);
				} else {
					navigateAwayFallback(viewer);
				}
			}
			case TUNNEL -> {
				clearCommittedHide();
				tunnel = WithdrawalTunnel.plan(this, serverLevel, viewer);
				if (tunnel == null) {
					navigateAwayFallback(viewer);
				}
			}
		}
	}

	private void navigateTo(ServerPlayer viewer, Vec3 goal) {
		// Routes near their end or changing height are steered directly. Otherwise a block path is
		// tried first and then a direct coordinate move.
		if (shouldSteerCommitted(goal)) {
			steerTo(goal);
			return;
		}

		PathNavigation navigation = getNavigation();
		BlockPos blockGoal = BlockPos.containing(goal.x, goal.y, goal.z);
		Path path = navigation.createPath(blockGoal, 0);
		boolean started = path != null
				? navigation.moveTo(path, currentWithdrawSpeed)
				: navigation.moveTo(goal.x, goal.y, goal.z, currentWithdrawSpeed);
		if (!started) {
			// During a cliff exit a failed path is left alone, because tickCliffExit asks for a
			// new path whenever navigation is idle.
			if (cliffEdge != null) {
				return;
			}
			if (committedGoal != null && tryStepTowardCommitted()) {
				return;
			}
			QuaraRenRemoved.LOGGER.debug(
					"Withdrawal slot#{}: pathfinding failed toward {}, {}, {}",
					sightingId,
					goal.x,
					goal.y,
					goal.z);

			if (committedGoal != null) {
				// Keep steering straight at the committed goal.
				steerTo(goal);
				return;
			}
			recoverFromFailedPath(viewer);
		}
	}

	private boolean shouldSteerCommitted(Vec3 goal) {
		// Example: with 10 waypoints at index 5, five remain, which is at most 6, so the body
		// steers instead of pathfinding.
		if (committedGoal == null) {
			return false;
		}
		if (routeHasHeightChange()) {
			return true;
		}
		List<Vec3> waypoints = committedWaypoints;
		if (waypoints != null
				&& waypoints.size() - committedWaypointIndex
						<= 6) {
			return true;
		}
		return Math.hypot(goal.x - getX(), goal.z - getZ())
				<= 5.0;
	}

	private boolean routeHasHeightChange() {
		Vec3 goal = committedGoal;
		// Counts a height change when the goal, or any waypoint still ahead, lies more than 0.55
		// above or below the feet.
		if (goal != null && Math.abs(goal.y - getY()) > 0.55) {
			return true;
		}
		List<Vec3> waypoints = committedWaypoints;
		if (waypoints == null) {
			return false;
		}
		for (int i = committedWaypointIndex; i < waypoints.size(); i++) {
			if (Math.abs(waypoints.get(i).y - getY()) > 0.55) {
				return true;
			}
		}
		return false;
	}

	private void steerTo(Vec3 goal) {
		// On a route that changes height, the body aims at the first lip instead of the far goal.
		// Navigation is stopped so it cannot override the move control.
		Vec3 target = goal;
		if (routeHasHeightChange()) {
			Vec3 lip = committedLip();
			if (lip != null) {
				target = lip;
			}
		}
		getNavigation().stop();
		getMoveControl().setWantedPosition(target.x, target.y, target.z, currentWithdrawSpeed);
		applyWithdrawRunInput();
		tryStepTowardCommitted();
	}

	private void navigateAwayFallback(ServerPlayer viewer) {
		// An alternative goal is tried from the goal planner; with none found, the body goes to
		// the recovery chain.
		Vec3 goal = WithdrawalGoalPlanner.findGoal(level(), viewer, position());
		if (goal == null) {
			QuaraRenRemoved.LOGGER.debug(
					"Withdrawal slot#{}: no goal found",
					sightingId);

			recoverFromFailedPath(viewer);
			return;
		}
		bindCommittedHide(goal);
		navigateCommitted();
	}

	private void recoverFromFailedPath(ServerPlayer viewer) {
		// Try a tunnel first.
		if (tunnel == null) {
			tunnel = WithdrawalTunnel.plan(this, (ServerLevel) level(), viewer);
		}
		if (tunnel != null) {
			clearCommittedHide();
			return;
		}
		// Then the nearest cover, then an emergency pillar or dig, then simply walking away.
		setSprinting(false);
		updateWithdrawSpeed(viewer);
		ServerLevel serverLevel = (ServerLevel) level();
		Vec3 cover = LosBreakFinder.findNearestCover(serverLevel, viewer, position());
		if (cover != null) {
			exitPlan = new WithdrawalExitPlanner.ExitPlan(WithdrawalExitPlanner.ExitType.COVER, cover, null);
			bindCommittedHide(cover);
			navigateCommitted();
			// Cover counts as done only if vanilla navigation started; otherwise the chain goes on
			// with the COVER plan still recorded.
			if (getNavigation().isInProgress()) {
				return;
			}
		}
		// A pillar and then a dig are tried only when the planner calls the situation urgent.
		boolean emergency = WithdrawalExitPlanner.shouldAbandonForEmergency(
				viewer.distanceTo(this), viewerClosingRate);
		if (emergency) {
			if (WithdrawalEscapeActions.canPillar(this, serverLevel, viewer, true)
					&& WithdrawalEscapeActions.execute(this, serverLevel, viewer, WithdrawalEscapeActions.Kind.PILLAR)) {
				exitPlan = new WithdrawalExitPlanner.ExitPlan(
						WithdrawalExitPlanner.ExitType.PILLAR, null, WithdrawalEscapeActions.Kind.PILLAR);
				escapeHoldTicks = 120;
				replanCooldown = 20;
				return;
			}
			if (WithdrawalEscapeActions.canDig(this, serverLevel, viewer, true)
					&& WithdrawalEscapeActions.execute(this, serverLevel, viewer, WithdrawalEscapeActions.Kind.DIG)) {
				exitPlan = new WithdrawalExitPlanner.ExitPlan(
						WithdrawalExitPlanner.ExitType.DIG, null, WithdrawalEscapeActions.Kind.DIG);
				escapeHoldTicks = 24;
				replanCooldown = 20;
				return;
			}
		}
		walkAwayMethodically(viewer);
	}

	/** Last resort when every planner refuses: walk ten blocks straight away from the viewer. */
	private void walkAwayMethodically(ServerPlayer viewer) {
		setSprinting(false);
		updateWithdrawSpeed(viewer);
		// The away vector is horizontal, since it uses the body's own Y, and falls back to +x when
		// the two positions coincide. With the body at (0,64,0) and the viewer at (3,_,4), it
		// becomes (-6,0,-8) after scaling to 10.
		Vec3 away = position().subtract(viewer.getX(), getY(), viewer.getZ());
		if (away.lengthSqr() < 0.0001) {
			away = new Vec3(1.0, 0.0, 0.0);
		}
		away = away.normalize().scale(10.0);
		double targetX = getX() + away.x;
		double targetZ = getZ() + away.z;
		// Snap the target to the real floor unless that floor is water.
		double targetY = getY();
		double snapped = GroundSnap.snap(level(), targetX, targetY, targetZ, 1.0, 4.0);
		// The floor found there is used only if it is not water, because navigation treats water
		// as impassable.
		if (GroundSnap.found(snapped) && !WaterSurface.isWaterAtFeet(level(), targetX, snapped, targetZ)) {
			targetY = snapped;
		}
		Vec3 awayGoal = new Vec3(targetX, targetY, targetZ);
		boolean started = getNavigation().moveTo(targetX, targetY, targetZ, currentWithdrawSpeed);
		// On failure another attempt comes after 2 ticks. On success the walk is recorded as a
		// PATH_AROUND plan and bound as the committed hide.
		if (!started) {
			getNavigation().stop();
			replanCooldown = 2;
		} else {
			exitPlan = new WithdrawalExitPlanner.ExitPlan(WithdrawalExitPlanner.ExitType.PATH_AROUND, awayGoal, null);
			bindCommittedHide(awayGoal);
			replanCooldown = 20;
		}
	}

	/**
	 * Drives a cliff exit: approach the standable lip, then jump off or step into a
	 * narrow pit, and hand back to planning once landed.
	 */
	private void tickCliffExit(PathNavigation navigation) {
		Vec3 edge = cliffEdge;
		if (edge == null) {
			return;
		}
		currentWithdrawSpeed = committedRun
			? 1.36
			: 1.16;

		double dx = edge.x - getX();
		double dz = edge.z - getZ();
		double horiz = Math.sqrt(dx * dx + dz * dz);
		// Landing more than 1.5 blocks below the edge means the drop worked, so the plan is
		// cleared for an immediate replan. A landing any higher clears the route and waits 20
		// ticks.
		if (airborneSinceLaunch && onGround() && getY() < edge.y - 1.5) {
			cliffEdge = null;
			cliffLaunching = false;
			steppingIntoShaft = false;
			airborneSinceLaunch = false;
			exitPlan = null;
			replanCooldown = 0;
			return;
		}
		if (airborneSinceLaunch && onGround()) {
			cliffEdge = null;
			cliffLaunching = false;
			steppingIntoShaft = false;
			airborneSinceLaunch = false;
			clearCommittedHide();
			replanCooldown = 20;
			return;
		}
		// Only an airborne tick after a launch or a shaft step counts as the flight that a later
		// landing ends.
		if (!onGround()) {
			airborneSinceLaunch |= cliffLaunching || steppingIntoShaft;
			if (steppingIntoShaft) {
				// Damp horizontal drift while dropping into the shaft.
				Vec3 velocity = getDeltaMovement();
				setDeltaMovement(velocity.x * 0.4, velocity.y, velocity.z * 0.4);
			} else {
				applyWithdrawRunInput();
			}
			return;
		}
		// The stall check runs only during the approach, never once the body is committed to the
		// jump or the step.
		if (!cliffLaunching && !steppingIntoShaft
				&& progress.stalled(edge, position().distanceTo(edge))) {
			cliffEdge = null;
			abandonFailedRoute(edge);
			return;
		}
		// The first two flags keep the lip state once the move has begun; otherwise the body must
		// be within 0.6 blocks of the standable lip, within 1.6 of the edge, and facing a real
		// drop.
		boolean atLip = cliffLaunching || steppingIntoShaft
				|| position().distanceToSqr(standableLip(edge)) < 0.36
						&& horiz <= 1.6
						&& atCliffLip(dx, dz, horiz);
		if (atLip) {
			if (isNarrowPit(edge, dx, dz, horiz)) {
				stepIntoNarrowPit(edge);
				return;
			}
			launchOffCliff(dx, dz);
			return;
		}
		steppingIntoShaft = false;
		boolean moving = getDeltaMovement().horizontalDistanceSqr() > 0.0001;
		boolean close = horiz <= 2.45;
		// A running path that is still moving and more than 2.45 blocks from the edge is left
		// alone.
		if (navigation.isInProgress() && moving && !close) {
			return;
		}
		if (horiz <= 1.6
				&& position().distanceToSqr(standableLip(edge))
						< 0.36) {
			steerTowardCliff(edge, dx, dz, horiz);
		}
		if (!navigation.isInProgress()) {
			navigateToStandableLip(edge);
		}
	}

	/** A hole with ground at about the same height just past the edge is a pit to step into, not a cliff. */
	private boolean isNarrowPit(Vec3 edge, double dx, double dz, double horiz) {
		// Probes one block past the edge in the approach direction, or one block along +z when the
		// body is right on the edge. A floor no more than 0.6 below the feet means a narrow pit.
		double inv = horiz < 0.0001 ? 0.0 : 1.0 / horiz;
		double farX = horiz < 0.0001 ? edge.x : edge.x + dx * inv;
		double farZ = horiz < 0.0001 ? edge.z + 1.0 : edge.z + dz * inv;
		double farY = GroundSnap.snap(level(), farX, getY(), farZ,
				0.4, 1.25);
		return GroundSnap.found(farY) && farY > getY() - 0.6;
	}

	boolean isSteppingIntoShaft() {
		return steppingIntoShaft
				|| exitPlan != null && exitPlan.type() == WithdrawalExitPlanner.ExitType.DIG;
	}

	/** Walks to the pit's edge point and stops its drift there. */
	private void stepIntoNarrowPit(Vec3 edge) {
		// Within 0.12 blocks of the edge point, forward input is cut and drift damped to 40% so
		// the body drops straight down instead of overshooting.
		steppingIntoShaft = true;
		getNavigation().stop();
		setSprinting(false);
		getMoveControl().setWantedPosition(edge.x, getY(), edge.z, currentWithdrawSpeed);
		if (Math.hypot(edge.x - getX(), edge.z - getZ()) < 0.12) {
			setZza(0.0F);
			Vec3 velocity = getDeltaMovement();
			setDeltaMovement(velocity.x * 0.4, velocity.y, velocity.z * 0.4);
		}
	}

	private boolean atCliffLip(double dx, double dz, double horiz) {
		// Within 0.45 blocks of the edge already counts. Otherwise a probe 0.65 blocks ahead that
		// finds no floor, or one more than 1.25 below, marks the lip.
		if (horiz <= 0.45) {
			return true;
		}
		double inv = 1.0 / horiz;
		double probeX = getX() + dx * inv * 0.65;
		double probeZ = getZ() + dz * inv * 0.65;
		double feet = GroundSnap.snap(level(), probeX, getY(), probeZ,
				0.4, 1.25);
		return !GroundSnap.found(feet) || feet < getY() - 1.25;
	}

	private Vec3 standableLip(Vec3 edge) {
		// The plan's own approach point wins. Otherwise the lip is one block back from the edge
		// toward the body: edge x 10 and body x 7 give lip x 9, snapped to the floor or kept at
		// the body's height.
		if (exitPlan != null && exitPlan.approach() != null) {
			return exitPlan.approach();
		}
		double dx = edge.x - getX();
		double dz = edge.z - getZ();
		double horiz = Math.sqrt(dx * dx + dz * dz);
		if (horiz < 0.0001) {
			return edge;
		}
		// One block back from the edge, toward the body.
		double lipX = edge.x - dx / horiz;
		double lipZ = edge.z - dz / horiz;
		double feet = GroundSnap.snap(level(), lipX, edge.y, lipZ, 1.0, 2.0);
		return new Vec3(lipX, GroundSnap.found(feet) ? feet : getY(), lipZ);
	}

	private void navigateToStandableLip(Vec3 edge) {
		ServerPlayer viewer = withdrawalViewer;
		if (viewer == null) {
			return;
		}
		navigateTo(viewer, standableLip(edge));
	}

	/** Aims the move control past the edge along the approach direction. */
	private void steerTowardCliff(Vec3 edge, double dx, double dz, double horiz) {
		if (horiz < 0.0001) {
			applyWithdrawRunInput();
			return;
		}
		double inv = 1.0 / horiz;
		// Aims 1.25 blocks past the edge so the body keeps walking over it instead of stopping at
		// the lip.
		getMoveControl().setWantedPosition(
				edge.x + dx * inv * 1.25, getY(),
				edge.z + dz * inv * 1.25, currentWithdrawSpeed);
		applyWithdrawRunInput();
	}

	private void launchOffCliff(double dx, double dz) {
		// Runs once per launch. It jumps only when facing within 15 degrees of the edge and
		// already moving at 0.1 or more, so the jump carries forward momentum.
		if (cliffLaunching || !onGround()) {
			return;
		}
		double length = Math.hypot(dx, dz);
		if (length < 0.0001) {
			return;
		}
		float yaw = (float) (Mth.atan2(-dx, dz) * (180.0F / (float) Math.PI));
		getNavigation().stop();
		getMoveControl().setWantedPosition(
				getX() + dx / length * 2.0, getY(), getZ() + dz / length * 2.0, currentWithdrawSpeed);
		if (Math.abs(Mth.wrapDegrees(yaw - getYRot())) > 15.0F
				|| getDeltaMovement().horizontalDistance() < 0.1) {
			return;
		}
		// Re-check that the drop still hides the body from the viewer before jumping.
		if (directedGoal == null && exitPlan != null && withdrawalViewer != null && cliffEdge != null
				&& !CliffJumpPlanner.canConceal(
						level(), withdrawalViewer, standableLip(cliffEdge), cliffEdge, false)) {
			cliffEdge = null;
			clearCommittedHide();
			getMoveControl().setWait();
			replanCooldown = 20;
			return;
		}
		cliffLaunching = true;
		setSprinting(false);
		performPlayerStyleJump();
	}

	@Override
	public void remove(Entity.RemovalReason reason) {
		// Unfinished tunnel and pillar work is cancelled on server levels before the entity is
		// removed.
		if (tunnel != null && level() instanceof ServerLevel tunnelLevel) {
			tunnel.cancel(this, tunnelLevel);
			tunnel = null;
		}
		if (pillarPlacement != null && level() instanceof ServerLevel serverLevel) {
			pillarPlacement.cancel(serverLevel);
			pillarPlacement = null;
		}
		super.remove(reason);
	}

	/** Takes no damage. */
	@Override
	public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
		return false;
	}

	@Override
	protected InteractionResult mobInteract(net.minecraft.world.entity.player.Player player, InteractionHand hand) {
		return InteractionResult.PASS;
	}

	@Override
	public boolean isPushable() {
		return false;
	}

	@Override
	public boolean removeWhenFarAway(double distanceToClosestPlayer) {
		return false;
	}

	/** Only live viewers of the sighting's slot are sent this entity. */
	public boolean broadcastToPlayer(ServerPlayer player) {
		// The server's entity tracking consults this to decide which players are sent the entity;
		// the pursuit and speed logic reuse it to find live viewers.
		if (sightingId < 0) {
			return false;
		}
		return ManifestationRegistry.isLiveViewer(sightingId, player.getUUID());
	}

}
