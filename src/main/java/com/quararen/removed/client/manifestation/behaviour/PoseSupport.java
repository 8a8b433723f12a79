/*
 * Drives the pose of a client-side figure: where it stands when it appears, which way its body and
 * head face, its small idle eye movements and its walk-animation speed. initialise runs once to
 * settle the position and pick a spawn mode (sky, window, water or ground), then calls
 * markBehaviourReady. After that, one of the tick*Pose methods runs each tick for the current
 * state, and each of them ends in steer, which turns the body and head toward their targets at
 * capped rates. All mutable state lives on the HerobrineManifestation passed in; the class itself
 * holds only constants and draws its timers from ThreadLocalRandom. tickShared counts how steadily
 * the player closes in, and shouldWithdraw reads that count.
 */
package com.quararen.removed.client.manifestation.behaviour;

import com.quararen.removed.client.manifestation.CameraFrustum;
import com.quararen.removed.client.manifestation.HerobrineManifestation;
import com.quararen.removed.client.manifestation.ManifestationState;
import com.quararen.removed.client.manifestation.ObservationDetector;
import com.quararen.removed.world.GroundSnap;
import com.quararen.removed.world.WaterSurface;

import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Shared pose helpers for the manifestation: spawn framing, body/head steering, micro-looks
 * and the walk animation.
 */
public final class PoseSupport {

	// --- Body/look tuning ----------------------------------------------------

	public static final double EYE_HEIGHT = 1.62;

	/** Blocks searched above and below when snapping to the terrain surface. */
	private static final double SPAWN_SEARCH_UP = 4.0;
	/**
	 * Used with SPAWN_SEARCH_UP only in the last ground snap of an ordinary terrain spawn.
	 */
	private static final double SPAWN_SEARCH_DOWN = 20.0;

	// --- Spawn framing -------------------------------------------------------

	private static final int GAZE_YAW_SAMPLES = 20;
	/**
	 * Length of each ray cast from the eye in findHiddenFocus; a ray that hits nothing within this
	 * length is skipped.
	 */
	private static final double GAZE_PROBE_DISTANCE = 5.0;
	/**
	 * Hits closer than this are rejected, so he never stares at a block right against his face.
	 */
	private static final double GAZE_MIN_FOCUS_DISTANCE = 1.1;
	/**
	 * Distance scoring peaks here: a hit at exactly 2.6 scores 1/0.5 = 2.0, and one at 1.6 or 3.6
	 * scores 1/1.5, about 0.67.
	 */
	private static final double GAZE_IDEAL_FOCUS_DISTANCE = 2.6;
	/**
	 * Upper bound on the cosine between the focus and the player direction; 0.28 means the focus
	 * must sit at least about 74 degrees away from the player.
	 */
	private static final double GAZE_MAX_PLAYER_DOT = 0.28;

	// --- Glances -------------------------------------------------------------

	private static final int GLANCE_BACK_MIN_TICKS = 30;
	/**
	 * nextInt excludes its upper bound, so a glance-back lasts 30 to 69 ticks.
	 */
	private static final int GLANCE_BACK_MAX_TICKS = 70;

	// --- Micro eye motion ----------------------------------------------------

	private static final float MICRO_LOOK_RATE = 0.9F;
	/**
	 * Micro-look holds last 14 to 54 ticks, because the upper bound is exclusive.
	 */
	private static final int MICRO_LOOK_MIN_HOLD_TICKS = 14;
	private static final int MICRO_LOOK_MAX_HOLD_TICKS = 55;

	// --- Walk cycle speed ramp -----------------------------------------------

	static final float WALK_ANIMATION_TARGET = 0.7F;
	/**
	 * Per-tick step toward the target walk speed while moving; the stop ramp of 0.2 brings the
	 * speed down 2.5 times faster.
	 */
	static final float WALK_ANIMATION_RAMP = 0.08F;
	static final float WALK_ANIMATION_STOP_RAMP = 0.2F;
	/**
	 * Horizontal movement per tick below which the walk cycle is treated as stopping.
	 */
	static final double WALK_ANIMATION_MIN_DELTA = 0.05;

	/** Maximum head pitch change in degrees per tick. */
	private static final float HEAD_PITCH_RATE = 3.0F;

	/**
	 * Static helpers only; never instantiated.
	 */
	private PoseSupport() {
	}

	// =====================================================================
	//  Initialisation
	// =====================================================================

	/**
	 * Settles the first pose: snaps to the ground or water surface, decides whether he is a sky
	 * watcher, picks the initial gaze and seeds micro-motion before the first frame renders.
	 */
	public static void initialise(final HerobrineManifestation manifestation, final Minecraft minecraft) {
		Level level = minecraft.level;
		LocalPlayer player = minecraft.player;
		// Without a level or player there is nothing to snap against, so this returns before
		// markBehaviourReady.
		if (level == null || player == null) {
			return;
		}

		// Detect before we overwrite Y with surface snaps.
		if (!manifestation.isWaterSurface() && WaterSurface.isStandingOnDeepWater(level,
				manifestation.x(), manifestation.y(), manifestation.z(), 3)) {
			// Checked at the spawn y, before any teleport below moves him.
			manifestation.setWaterSurface(true);
		}
		// Precedence of modes: water cancels sky, and window cancels both water and sky.
		if (manifestation.isWaterSurface()) {
			manifestation.setSkyWatcher(false);
		}
		if (manifestation.isWindowWatcher()) {
			manifestation.setSkyWatcher(false);
			manifestation.setWaterSurface(false);
		}

		// Only a plain terrain spawn can be promoted to sky watcher.
		if (!manifestation.isSkyWatcher() && !manifestation.isWaterSurface() && !manifestation.isWindowWatcher()) {
			// Don't promote a terrain stand-in to a sky watcher just because the ground happens to
			// be a deep cliff. If the feet already rest on real ground, they stay there.
			double nearSurface = GroundSnap.snap(level,
					manifestation.x(), manifestation.y(), manifestation.z(), 2.0, SPAWN_SEARCH_UP);
			// Planted means a surface was found within 1.5 blocks of the feet, e.g. feet at 64.0
			// with the surface at 63.2.
			boolean planted = GroundSnap.found(nearSurface)
					&& Math.abs(manifestation.y() - nearSurface) < 1.5;
			if (!planted) {
				double buildSurface = GroundSnap.snap(level,
						manifestation.x(), manifestation.y(), manifestation.z(), 4.0, 64.0);
				// E.g. feet at y=90 with the nearest surface at 70 gives a drop of 20, which is at
				// least 18, so he becomes a sky watcher and keeps his height.
				if (GroundSnap.found(buildSurface)
						&& manifestation.y() - buildSurface >= 18.0) {
					manifestation.setSkyWatcher(true);
				}
			}
		}

		// Sky watchers are never snapped to the ground; body and head both face the player's eyes
		// at once.
		if (manifestation.isSkyWatcher()) {
			manifestation.setWalkAnimationSpeed(0.0F);
			manifestation.setGazeMode(HerobrineManifestation.GazeMode.AT_PLAYER);
			manifestation.setGazeTarget(null);
			manifestation.setIdleShiftDelayTicks(randomIdleGap());
			manifestation.setGlanceDelayTicks(randomGlanceGap());
			rollMicroLookTarget(manifestation);

			Vec3 look = player.getEyePosition();
			Vec3 eye = eyePosition(manifestation);
			float yaw = yawTowards(eye, look);
			// Body and head get the same yaw, so the first frame shows no turn in progress.
			manifestation.snapPose(yaw, yaw, clampedPitch(eye, look));
			manifestation.markBehaviourReady();
			return;
		}

		if (manifestation.isWindowWatcher()) {
			double ground = GroundSnap.snap(level,
					manifestation.x(), manifestation.y(), manifestation.z(), 2.0, 3.0);
			// A window watcher is only nudged onto ground within 1.5 blocks; otherwise he stays
			// where he was placed.
			if (GroundSnap.found(ground) && Math.abs(ground - manifestation.y()) < 1.5) {
				manifestation.teleport(manifestation.x(), ground, manifestation.z());
			}
			manifestation.setIdleShiftDelayTicks(randomIdleGap());
			manifestation.setGlanceDelayTicks(randomGlanceGap());
			rollMicroLookTarget(manifestation);
			manifestation.setGazeMode(HerobrineManifestation.GazeMode.AT_PLAYER);
			manifestation.setGazeTarget(null);
			Vec3 look = player.getEyePosition();
			Vec3 eye = eyePosition(manifestation);
			float yaw = yawTowards(eye, look);
			manifestation.snapPose(yaw, yaw, clampedPitch(eye, look));
			manifestation.markBehaviourReady();
			return;
		}

		if (manifestation.isWaterSurface()) {
			double surfaceY = WaterSurface.findSurfaceY(level,
					manifestation.x(), manifestation.y(), manifestation.z());
			if (!Double.isNaN(surfaceY)) {
				manifestation.teleport(manifestation.x(), surfaceY, manifestation.z());
			} else {
				surfaceY = manifestation.y();
			}
			beginImmediateWaterSinkIfNeeded(manifestation, player, surfaceY);
		} else {
			double ground = GroundSnap.snap(level,
					manifestation.x(), manifestation.y(), manifestation.z(),
					SPAWN_SEARCH_UP, SPAWN_SEARCH_DOWN);
			// If no ground is found, he stays at the spawn y.
			if (GroundSnap.found(ground)) {
				manifestation.teleport(manifestation.x(), ground, manifestation.z());
			}
		}

		manifestation.setIdleShiftDelayTicks(randomIdleGap());
		manifestation.setGlanceDelayTicks(randomGlanceGap());
		rollMicroLookTarget(manifestation);

		// An AT_BUILD gaze set before initialise is kept; every other mode is re-chosen at random
		// here.
		if (manifestation.gazeMode() != HerobrineManifestation.GazeMode.AT_BUILD) {
			chooseSpawnPose(manifestation, minecraft, level, player);
		}
		// Resolves to the hidden spot or build target when one is set, otherwise to the player's
		// eyes.
		Vec3 look = resolveLookTarget(manifestation, player);
		Vec3 eye = eyePosition(manifestation);
		float yaw = yawTowards(eye, look);
		manifestation.snapPose(yaw, yaw, clampedPitch(eye, look));
		manifestation.markBehaviourReady();
	}

	/**
	 * Starts sinking straight away when the player is already within 22 blocks of a
	 * water-surface spawn.
	 */
	public static void beginImmediateWaterSinkIfNeeded(final HerobrineManifestation manifestation,
			final LocalPlayer player, final double surfaceY) {
		// Measured between feet positions, not eyes.
		double distance = player.position().distanceTo(manifestation.position());
		if (distance >= 22.0) {
			return;
		}
		// Guard so that an existing sink is not restarted.
		if (!manifestation.isSinking()) {
			manifestation.setState(ManifestationState.SINKING);
		}
		// NaN marks an unset surface; a surface already recorded is kept.
		if (Double.isNaN(manifestation.sinkSurfaceY())) {
			manifestation.setSinkSurfaceY(surfaceY);
		}
		manifestation.setWalkAnimationSpeed(0.0F);
	}

	// =====================================================================
	//  Per-tick updates
	// =====================================================================

	/** Shared per-tick bookkeeping: approach tracking and the glance-back countdown. */
	public static void tickShared(final HerobrineManifestation manifestation, final LocalPlayer player) {
		// Sky and window watchers skip approach tracking, so their approach count is left
		// unchanged.
		if (!manifestation.isSkyWatcher() && !manifestation.isWindowWatcher()) {
			trackApproach(manifestation, player);
		}

		// Counts down in every state, so a glance-back started while watching also runs out during
		// other states.
		if (manifestation.glanceBackTicks() > 0) {
			manifestation.setGlanceBackTicks(manifestation.glanceBackTicks() - 1);
		}
	}

	/** Watching tick: glance scheduling, micro-looks, steering and idle weight shifts. */
	public static void tickWatchingPose(final HerobrineManifestation manifestation, final LocalPlayer player) {
		// Glance-backs are only scheduled while staring at a hidden spot; other gaze modes never
		// get them from this method.
		if (manifestation.gazeMode() == HerobrineManifestation.GazeMode.AT_HIDDEN_SPOT) {
			tickBusyPoseGlances(manifestation);
		}

		tickMicroLook(manifestation);

		Vec3 eye = eyePosition(manifestation);
		Vec3 lookTarget = resolveLookTarget(manifestation, player);
		// watchingBodyYaw never returns null, so steer here always turns the body directly and
		// never uses the neck-limit drag.
		Float desiredBodyYaw = watchingBodyYaw(manifestation, eye, lookTarget);

		steer(manifestation, desiredBodyYaw, lookTarget, 9.0F, 14.0F);
		// Also forces the walk speed to zero while watching.
		tickIdleShift(manifestation);
	}

	/**
	 * Hovering keeps micro-looks rolling, unlike the withdraw, sink, fly and sidestep poses, and
	 * aims both body and head at the player's eyes.
	 */
	public static void tickSkyHoverPose(final HerobrineManifestation manifestation,
			final LocalPlayer player) {
		manifestation.setWalkAnimationSpeed(0.0F);
		tickMicroLook(manifestation);
		// Face the player's eyes with both body and head.
		Vec3 look = player.getEyePosition();
		Vec3 eye = eyePosition(manifestation);
		float desiredYaw = yawTowards(eye, look);
		steer(manifestation, desiredYaw, look, 9.0F, 14.0F);
	}

	/**
	 * Uses the current body yaw as the travel direction, so the body holds its heading.
	 */
	public static void tickWithdrawalPose(final HerobrineManifestation manifestation, final LocalPlayer player) {
		tickWithdrawalPose(manifestation, player, manifestation.yaw());
	}


	public static void tickWithdrawalPose(final HerobrineManifestation manifestation, final LocalPlayer player,
			final float travelYaw) {
		tickWithdrawalPose(manifestation, player, travelYaw, false);
	}

	public static void tickWithdrawalPose(final HerobrineManifestation manifestation, final LocalPlayer player,
			final float travelYaw, final boolean digging) {
		// The withdraw counter and the recorded y are updated every tick before any steering.
		manifestation.setWithdrawTicks(manifestation.withdrawTicks() + 1);
		manifestation.noteWithdrawY(manifestation.y());

		// Saved before steer overwrites it, so the dig easing starts from last tick's pitch and
		// not from the clamped steered pitch.
		final float previousPitch = manifestation.headPitch();

		Vec3 look;
		if (digging) {
			// Dig mode: look down into the ground, slightly ahead along the travel direction.
			final double yawRad = travelYaw * Mth.DEG_TO_RAD;
			// A target 0.5 ahead and 4 below is steep enough that steer clamps it to 40 degrees;
			// the override after steer goes past that clamp.
			look = eyePosition(manifestation).add(-Math.sin(yawRad) * 0.5, -4.0, Math.cos(yawRad) * 0.5);
		} else if (manifestation.glanceBackTicks() > 0) {
			look = player.getEyePosition();
		} else {
			float yawRad = travelYaw * Mth.DEG_TO_RAD;
			// A point 6 blocks ahead at eye level steers the pitch toward level.
			look = eyePosition(manifestation).add(-Math.sin(yawRad) * 6.0, 0.0, Math.cos(yawRad) * 6.0);
		}
		// Micro-look eases back to zero here instead of rolling new targets.
		relaxMicroLook(manifestation);

		// Faster turn rates (18 body, 38 head) than watching, so he turns away quickly.
		steer(manifestation, travelYaw, look, 18.0F, 38.0F);
		// Positive pitch looks down (see clampedPitch); easing 10 degrees per tick toward 65, e.g.
		// 40, 50, 60, 65, lets the head drop below steer's 40-degree clamp.
		if (digging) {
			// Ease the head down from the previous pitch, overriding the steered pitch.
			manifestation.setHeadPitch(Mth.approach(previousPitch, 65.0F, 10.0F));
		}
	}

	public static void tickSinkPose(final HerobrineManifestation manifestation) {
		manifestation.setSinkTicks(manifestation.sinkTicks() + 1);
		// Sinks 0.2 blocks per tick with no ground check, e.g. 4 blocks after 20 ticks.
		manifestation.setPosition(manifestation.x(), manifestation.y() - 0.2, manifestation.z());
		manifestation.setWalkAnimationSpeed(0.0F);
		relaxMicroLook(manifestation);
		//Face down
		Vec3 look = eyePosition(manifestation).add(0.0, -4.0, 0.0);
		steer(manifestation, manifestation.yaw(), look, 34.0F, 75.0F);
	}

	public static void tickFlyAwayPose(final HerobrineManifestation manifestation, final double speed) {
		manifestation.setFlyTicks(manifestation.flyTicks() + 1);
		manifestation.setWalkAnimationSpeed(0.0F);

		double nx = manifestation.x() + manifestation.flyDirX() * speed;
		// Rises 0.28 of the speed per tick, e.g. 0.322 blocks at speed 1.15, while moving along
		// the fly direction.
		double ny = manifestation.y() + speed * 0.28;
		double nz = manifestation.z() + manifestation.flyDirZ() * speed;

		manifestation.setPosition(nx, ny, nz);

		// Face along the flight path, looking slightly upward.
		relaxMicroLook(manifestation);
		// Same yaw convention as yawTowards, so the body faces along the fly direction.
		float bodyYaw = (float) (Mth.atan2(-manifestation.flyDirX(), manifestation.flyDirZ())
				* Mth.RAD_TO_DEG);
		Vec3 look = eyePosition(manifestation).add(manifestation.flyDirX() * 8.0,
				2.0, manifestation.flyDirZ() * 8.0);
		// Slow turn rates make the turn toward the flight path gradual.
		steer(manifestation, bodyYaw, look, 3.5F, 5.0F);
	}

	@Deprecated
	public static void tickFlyAwayPose(final HerobrineManifestation manifestation) {
		// Defaults to a speed of 1.15 blocks per tick.
		tickFlyAwayPose(manifestation, 1.15);
	}

	/** Sidestep tick: face the path, looking back at the player while a glance-back is active. */
	public static void tickSidestepPose(final HerobrineManifestation manifestation, final LocalPlayer player) {
		Vec3 look;
		if (manifestation.glanceBackTicks() > 0) {
			look = player.getEyePosition();
		} else {
			look = eyePosition(manifestation).add(manifestation.flyDirX() * 6.0,
					0.0, manifestation.flyDirZ() * 6.0);
		}
		relaxMicroLook(manifestation);
		// The sidestep path reuses the fly direction for its heading.
		float bodyYaw = (float) (Mth.atan2(-manifestation.flyDirX(), manifestation.flyDirZ())
				* Mth.RAD_TO_DEG);
		steer(manifestation, bodyYaw, look, 34.0F, 75.0F);
	}

	// =====================================================================
	//  Walk cycle
	// =====================================================================

	/**
	 * Advances the walk cycle from actual horizontal motion, easing the animation to a stop
	 * when the movement falls below the minimum delta.
	 */
	public static void updateWalkAnimationFromDelta(final HerobrineManifestation manifestation,
			final double horizontal) {
		// E.g. a movement of 0.03 is below 0.05, so the speed falls by 0.2 per tick, and any value
		// under 0.01 snaps to zero so the speed settles at exactly zero.
		if (horizontal < WALK_ANIMATION_MIN_DELTA) {
			float speed = Mth.approach(manifestation.walkAnimationSpeed(), 0.0F, WALK_ANIMATION_STOP_RAMP);
			manifestation.setWalkAnimationSpeed(speed < 0.01F ? 0.0F : speed);
			return;
		}
		// E.g. a movement of 0.1 gives a target of 0.4; 0.2 would give 0.8, which is capped at
		// 0.7; the speed then moves toward the target by 0.08 per tick.
		float target = (float) Math.min(horizontal * 4.0, WALK_ANIMATION_TARGET);
		manifestation.setWalkAnimationSpeed(Mth.approach(manifestation.walkAnimationSpeed(),
				target, WALK_ANIMATION_RAMP));
		// The cycle advances by the uncapped movement times 4, so faster motion still swings the
		// limbs faster even when the speed is capped.
		manifestation.advanceWalkAnimation((float) (horizontal * 4.0));
	}

	// =====================================================================
	//  Withdrawal decisions
	// =====================================================================

	/**
	 * Whether he should withdraw now: always within 3.5 blocks, never beyond 40, otherwise once
	 * the player has been closing in for enough tracked ticks.
	 */
	public static boolean shouldWithdraw(final HerobrineManifestation manifestation,
			final LocalPlayer player) {
		// Measured between feet positions.
		double distance = player.position().distanceTo(manifestation.position());
		if (distance <= 3.5) {
			return true;
		}
		if (distance > 40.0) {
			return false;
		}
		// Between 3.5 and 40 blocks, the decision rests on the count built by trackApproach, e.g.
		// 8 ticks of closing with no backing off.
		return manifestation.approachTicks() >= 8;
	}

	/** Leaky-bucket approach sensor: closing in adds to the count, backing off drains it. */
	private static void trackApproach(final HerobrineManifestation manifestation,
			final LocalPlayer player) {
		double distance = player.position().distanceTo(manifestation.position());
		double previous = manifestation.lastPlayerDistance();
		manifestation.setLastPlayerDistance(distance);
		// The first sample only stores a distance, because a NaN previous distance means there is
		// nothing to compare it with yet.
		if (Double.isNaN(previous)) {
			return;
		}

		// E.g. 10.00 to 9.95 is a closure of 0.05 and adds 1; 9.95 to 10.00 subtracts 2, floored
		// at 0; changes within 0.04 either way leave the count unchanged.
		double closure = previous - distance;
		if (closure >= 0.04) {
			// Closing at any meaningful rate adds up, however slowly the player moves.
			manifestation.setApproachTicks(manifestation.approachTicks() + 1);
		} else if (closure <= -0.04) {
			// Genuinely falling back bleeds the count off twice as fast as it built.
			manifestation.setApproachTicks(Math.max(0, manifestation.approachTicks() - 2));
		}
	}

	// =====================================================================
	//  Spawn framing
	// =====================================================================

	/**
	 * Half of the time tries to start him staring at a spot hidden from the player's view;
	 * otherwise, or when no such spot is found, he looks at the player.
	 */
	private static void chooseSpawnPose(final HerobrineManifestation manifestation,
			final Minecraft minecraft, final Level level, final LocalPlayer player) {
		// nextDouble returns values in [0, 1), so this branch runs half of the time.
		if (ThreadLocalRandom.current().nextDouble() >= 0.5) {
			Camera camera = minecraft.gameRenderer.mainCamera();
			Vec3 hidden = findHiddenFocus(manifestation, level, camera, player);
			if (hidden != null) {
				manifestation.setGazeMode(HerobrineManifestation.GazeMode.AT_HIDDEN_SPOT);
				manifestation.setGazeTarget(hidden);
				return;
			}
		}
		manifestation.setGazeMode(HerobrineManifestation.GazeMode.AT_PLAYER);
		manifestation.setGazeTarget(null);
	}

	private static @Nullable Vec3 findHiddenFocus(final HerobrineManifestation manifestation,
			final Level level, final Camera camera, final LocalPlayer player) {
		// An uninitialised camera can't be used for the line-of-sight and projection tests.
		if (!camera.isInitialized()) {
			return null;
		}
		Vec3 eye = eyePosition(manifestation);
		Vec3 cameraPos = camera.position();
		Vec3 toPlayer = player.getEyePosition().subtract(eye);
		double toPlayerHoriz = Math.hypot(toPlayer.x, toPlayer.z);
		// With the player straight above or below there is no horizontal direction to turn away
		// from.
		if (toPlayerHoriz < 0.0001) {
			return null;
		}
		// Unit horizontal vector pointing away from the player, used only for the score bonus.
		Vec3 awayFromPlayer = new Vec3(-toPlayer.x / toPlayerHoriz, 0.0,
				-toPlayer.z / toPlayerHoriz);

		Vec3 best = null;
		double bestScore = Double.NEGATIVE_INFINITY;
		// Twenty yaw samples 18 degrees apart, all shifted by a random offset below one step, so
		// separate spawns probe different directions.
		double step = Mth.TWO_PI / GAZE_YAW_SAMPLES;
		double jitter = ThreadLocalRandom.current().nextDouble(step);
		for (int i = 0; i < GAZE_YAW_SAMPLES; i++) {
			double angle = jitter + i * step;
			// Tilts in radians: slightly up, down, and more steeply down; scaling by cos(tilt)
			// keeps each direction at unit length.
			for (double tilt : new double[]{0.15, -0.2, -0.55}) {
				double horizontal = Math.cos(tilt);
				Vec3 direction = new Vec3(-Math.sin(angle) * horizontal, Math.sin(tilt),
						Math.cos(angle) * horizontal);
				Vec3 end = eye.add(direction.scale(GAZE_PROBE_DISTANCE));
				// Rays clip against visual block shapes and ignore fluids, so a water surface
				// never becomes a focus.
				HitResult hit = level.clip(new ClipContext(eye, end,
						ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, player));
				if (hit.getType() == HitResult.Type.MISS) {
					continue;
				}
				Vec3 focus = hit.getLocation();
				double reach = focus.distanceTo(eye);
				if (reach < GAZE_MIN_FOCUS_DISTANCE) {
					continue;
				}

				Vec3 toFocus = focus.subtract(eye);
				double focusLen = toFocus.length();
				if (focusLen < 0.0001) {
					continue;
				}
				Vec3 focusDir = toFocus.scale(1.0 / focusLen);
				Vec3 playerDir = toPlayer.normalize();
				// Rejects points that lie too close to the player direction.
				if (focusDir.dot(playerDir) > GAZE_MAX_PLAYER_DOT) {
					continue;
				}
				// Rejects points the player's camera can see.
				if (ObservationDetector.hasLineOfSight(level, cameraPos, focus, player)) {
					continue;
				}
				CameraFrustum.Projection projection = CameraFrustum.project(camera, focus);
				// Also rejects points that project onto the screen, so a chosen spot is both
				// blocked from sight and out of view.
				if (projection.insideNdc(0.0)) {
					continue;
				}

				// E.g. a downward hit at 2.6 blocks pointing straight away from the player scores
				// 2.0 + 0.55 + 0.25 = 2.8.
				double score = 1.0 / (0.5 + Math.abs(reach - GAZE_IDEAL_FOCUS_DISTANCE));
				score += 0.55 * Math.max(0.0, focusDir.dot(awayFromPlayer));
				if (tilt < 0.0) {
					score += 0.25; // downward rays score higher
				}
				if (score > bestScore) {
					bestScore = score;
					best = focus;
				}
			}
		}
		// Null when every ray was rejected; the caller then falls back to looking at the player.
		return best;
	}

	// =====================================================================
	//  Gaze selection (watching glances)
	// =====================================================================

	/** Glance-back scheduling for the hidden-spot gaze mode. */
	private static void tickBusyPoseGlances(final HerobrineManifestation manifestation) {
		// The delay does not count down while a glance-back is running.
		if (manifestation.glanceBackTicks() > 0) {
			return;
		}
		if (manifestation.glanceDelayTicks() > 0) {
			manifestation.setGlanceDelayTicks(manifestation.glanceDelayTicks() - 1);
			return;
		}
		// Once the delay reaches zero, a glance-back starts and a new delay of 160 to 399 ticks is
		// drawn.
		manifestation.setGlanceBackTicks(ThreadLocalRandom.current().nextInt(
				GLANCE_BACK_MIN_TICKS, GLANCE_BACK_MAX_TICKS));
		manifestation.setGlanceDelayTicks(randomGlanceGap());
	}

	// =====================================================================
	//  Micro-looks
	// =====================================================================

	/** Eases yaw/pitch toward the current micro-look target, re-rolling on schedule. */
	static void tickMicroLook(final HerobrineManifestation manifestation) {
		// When the hold runs out, a new target is rolled, which also resets the hold.
		if (manifestation.microHoldTicks() > 0) {
			manifestation.setMicroHoldTicks(manifestation.microHoldTicks() - 1);
		} else {
			rollMicroLookTarget(manifestation);
		}
		// Yaw eases at 0.9 degrees per tick and pitch at half that.
		manifestation.setMicroYaw(Mth.approach(manifestation.microYaw(), manifestation.microYawTarget(),
				MICRO_LOOK_RATE));
		manifestation.setMicroPitch(Mth.approach(manifestation.microPitch(), manifestation.microPitchTarget(),
				MICRO_LOOK_RATE * 0.5F));
	}

	/** Eases micro-look back to rest — used while withdrawing, sinking, flying or sidestepping. */
	static void relaxMicroLook(final HerobrineManifestation manifestation) {
		// Unlike tickMicroLook, both axes ease back at the full rate.
		manifestation.setMicroYaw(Mth.approach(manifestation.microYaw(), 0.0F, MICRO_LOOK_RATE));
		manifestation.setMicroPitch(Mth.approach(manifestation.microPitch(), 0.0F, MICRO_LOOK_RATE));
	}

	/** Draws the next idle micro-glance and how long to hold it. */
	static void rollMicroLookTarget(final HerobrineManifestation manifestation) {
		ThreadLocalRandom random = ThreadLocalRandom.current();
		// Targets are drawn within plus or minus 7 degrees of yaw and 3.5 of pitch.
		float yaw = 7.0F;
		float pitch = 3.5F;
		manifestation.setMicroTarget(
				(float) random.nextDouble(-yaw, yaw),
				(float) random.nextDouble(-pitch, pitch));
		manifestation.setMicroHoldTicks(random.nextInt(MICRO_LOOK_MIN_HOLD_TICKS, MICRO_LOOK_MAX_HOLD_TICKS));
	}

	// =====================================================================
	//  Target resolution
	// =====================================================================

	private static Vec3 resolveLookTarget(final HerobrineManifestation manifestation,
			final LocalPlayer player) {
		// The hidden spot or build target is used only while no glance-back is running; otherwise
		// the player's eyes.
		Vec3 gaze = manifestation.gazeTarget();
		if (manifestation.gazeMode() == HerobrineManifestation.GazeMode.AT_HIDDEN_SPOT
				&& gaze != null && manifestation.glanceBackTicks() <= 0) {
			return gaze;
		}
		if (manifestation.gazeMode() == HerobrineManifestation.GazeMode.AT_BUILD
				&& gaze != null && manifestation.glanceBackTicks() <= 0) {
			return gaze;
		}
		return player.getEyePosition();
	}

	/**
	 * The body stays on the gaze target even during a glance-back, so only the head turns to the
	 * player, within steer's 62-degree neck limit.
	 */
	private static Float watchingBodyYaw(final HerobrineManifestation manifestation, final Vec3 eye,
			final Vec3 lookTarget) {
		Vec3 gaze = manifestation.gazeTarget();
		if ((manifestation.gazeMode() == HerobrineManifestation.GazeMode.AT_HIDDEN_SPOT
				|| manifestation.gazeMode() == HerobrineManifestation.GazeMode.AT_BUILD)
				&& gaze != null) {
			return yawTowards(eye, gaze);
		}
		return yawTowards(eye, lookTarget);
	}


	/**
	 * Body and head each approach their goal at their own per-tick rate, then the head is clamped
	 * within 62 degrees of the body.
	 */
	public static void steer(final HerobrineManifestation manifestation, final @Nullable Float desiredBodyYaw,
			final Vec3 lookTarget, final float bodyTurnRate, final float headTurnRate) {
		final Vec3 eye = eyePosition(manifestation);
		float bodyYaw = manifestation.yaw();
		final float limit = 62.0F;

		if (desiredBodyYaw != null) {
			// Turn the body first, then the head only distributes the remaining error.
			bodyYaw = Mth.wrapDegrees(Mth.approachDegrees(bodyYaw, desiredBodyYaw, bodyTurnRate));
		}

		float aimedHeadYaw = Mth.wrapDegrees(
				Mth.approachDegrees(manifestation.headYaw(), yawTowards(eye, lookTarget), headTurnRate));
		// The micro pitch is subtracted before easing and added back at the end, so last tick's
		// micro offset does not build up in the base pitch.
		final float pitch = Mth.approach(manifestation.headPitch() - manifestation.microPitch(),
				clampedPitch(eye, lookTarget), HEAD_PITCH_RATE);

		// Only reached when a caller passes a null body yaw; the body then follows the head.
		if (desiredBodyYaw == null) {
			// Without a body target, drag the body along once the head passes the neck limit.
			float aimedOffset = Mth.wrapDegrees(aimedHeadYaw - bodyYaw);
			if (Math.abs(aimedOffset) > limit) {
				// E.g. body 0 and aimed head 80: the offset 80 exceeds 62, so the body turns
				// toward 18 at bodyTurnRate.
				float needed = Mth.wrapDegrees(bodyYaw + aimedOffset - Math.copySign(limit, aimedOffset));
				bodyYaw = Mth.wrapDegrees(Mth.approachDegrees(bodyYaw, needed, bodyTurnRate));
			}
		}

		// The micro yaw is added after aiming, so it shifts the final head yaw around the aimed
		// direction.
		float headYaw = Mth.wrapDegrees(aimedHeadYaw + manifestation.microYaw());
		// Clamp the FINAL head (aim + micro-look combined) against the new body.
		float offset = Mth.wrapDegrees(headYaw - bodyYaw);
		// E.g. body 10 and head 90: the offset 80 exceeds 62, so the head is set to 72.
		if (Math.abs(offset) > limit) {
			headYaw = Mth.wrapDegrees(bodyYaw + Math.copySign(limit, offset));
		}

		manifestation.setBodyYaw(bodyYaw);
		manifestation.setHeadYaw(headYaw);
		// The final pitch, micro offset included, stays within plus or minus 40 degrees.
		manifestation.setHeadPitch(Mth.clamp(pitch + manifestation.microPitch(), -40.0F, 40.0F));
	}

	/**
	 * Alternates a 40-tick shift with a random gap of 120 to 319 ticks; the delay only counts down
	 * while no shift is running.
	 */
	private static void tickIdleShift(final HerobrineManifestation manifestation) {
		if (manifestation.idleShiftTicks() > 0) {
			manifestation.setIdleShiftTicks(manifestation.idleShiftTicks() - 1);
		} else if (manifestation.idleShiftDelayTicks() > 0) {
			manifestation.setIdleShiftDelayTicks(manifestation.idleShiftDelayTicks() - 1);
		} else {
			manifestation.setIdleShiftTicks(40);
			manifestation.setIdleShiftDelayTicks(randomIdleGap());
		}
		manifestation.setWalkAnimationSpeed(0.0F);
	}

	/**
	 * Between 120 and 319 ticks inclusive.
	 */
	private static int randomIdleGap() {
		return ThreadLocalRandom.current().nextInt(120, 320);
	}

	/**
	 * Between 160 and 399 ticks inclusive.
	 */
	private static int randomGlanceGap() {
		return ThreadLocalRandom.current().nextInt(160, 400);
	}

	public static Vec3 eyePosition(final HerobrineManifestation manifestation) {
		// Eye sits EYE_HEIGHT above the feet; x and z are unchanged.
		return new Vec3(manifestation.x(), manifestation.y() + EYE_HEIGHT, manifestation.z());
	}

	public static float clampedPitch(final Vec3 from, final Vec3 to) {
		double horizontal = Math.hypot(to.x - from.x, to.z - from.z);
		// Negated so that positive pitch looks down, e.g. a target 1 up and 1 across gives -45,
		// which is clamped to -40.
		float pitch = (float) -(Mth.atan2(to.y - from.y, horizontal) * Mth.RAD_TO_DEG);
		return Mth.clamp(pitch, -40.0F, 40.0F);
	}

	public static float yawTowards(final Vec3 from, final Vec3 to) {
		// A target toward +z gives 0 degrees, toward +x gives -90, and toward -x gives 90.
		return (float) (Mth.atan2(-(to.x - from.x), to.z - from.z) * Mth.RAD_TO_DEG);
	}
}
