/*
 * Chooses where a client-side sighting manifestation appears around the local player and passes
 * the spot to ClientManifestationManager.createSighting. Land and water placement sample points on
 * rings of bearings around the player, plus anchor-centred rings for the house_examining and
 * place_examining recipes. Each point runs through reject gates and scorers, and the survivors are
 * picked either deterministically or by a softmax roll. Sky and window placement skip the scan and
 * take the first bearing, or the nearest window opening, whose body is off screen. runScan and
 * evaluateProbe reset the distance profile, the ideal and maximum distances and the hillside exit
 * cache before sampling, and the scoring helpers read those fields, so the helpers only work
 * inside a scan. The recipe context set by prepareRecipe stays in force until tryPlaceSighting
 * clears it after its scan.
 */
package com.quararen.removed.client.placement;

import com.quararen.removed.QuaraRenRemoved;
import com.quararen.removed.client.manifestation.CameraFrustum;
import com.quararen.removed.client.manifestation.ClientManifestationManager;
import com.quararen.removed.client.manifestation.behaviour.BuildFocusFinder;
import com.quararen.removed.client.manifestation.behaviour.PoseSupport;
import com.quararen.removed.client.manifestation.behaviour.VistaFinder;
import com.quararen.removed.config.DistanceProfile;
import com.quararen.removed.config.SightingConfig;
import com.quararen.removed.multiplayer.SightingTypes;
import com.quararen.removed.world.GroundSnap;
import com.quararen.removed.world.HillsidePlacementSafety;
import com.quararen.removed.world.WaterSurface;
import com.quararen.removed.world.WindowFloatExit;
import com.quararen.removed.world.WindowSightings;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Client-side safe placement pipeline ({@code SightingPlacementEngine}).
 * <p>Samples ring positions around the player, evaluates candidates through multiple
 * scorers, rejects invalid placements, and selects the best candidate. Never places
 * closer than the minimum standoff distance.
 */
public final class SightingPlacementEngine {
	/**
	 * Single shared instance: the scan fields below belong to the engine, so every caller reaches
	 * the same profile, anchor and debug snapshot through get().
	 */
	private static final SightingPlacementEngine INSTANCE = new SightingPlacementEngine();

	/**
	 * The four scorers are created once and reused for every sample of every scan; evaluateSample
	 * and evaluateWaterSample call them in a fixed order after the cheap block checks.
	 */
	private final VisibilityTester visibilityTester = new VisibilityTester();
	private final OcclusionScorer occlusionScorer = new OcclusionScorer();
	private final ScreenEdgeScorer screenEdgeScorer = new ScreenEdgeScorer();
	private final NoticeabilityScorer noticeabilityScorer = new NoticeabilityScorer();

	/**
	 * Kept in 0..1 by setPlacementTension and passed to the active DistanceProfile's
	 * idealForTension to pick this scan's ideal standoff distance.
	 */
	private double placementTension = 0.45;
	/**
	 * Overwritten at the start of every scan or probe and read only by scoreDistance, so its
	 * initial value matters only before the first scan.
	 */
	private double scanIdealDistance = SightingConfig.IDEAL_DISTANCE;
	/**
	 * Chosen per scan by resolveDistanceProfile, while evaluateProbe always forces the
	 * free-sighting profile; sampleDistances and scoreDistance both read it.
	 */
	private DistanceProfile activeDistanceProfile = SightingConfig.FREE_SIGHTING_DISTANCE;
	/**
	 * Render-limited maximum set by clampMaxDistance at scan start; it feeds every farness factor,
	 * so near/far score blending follows the player's render distance.
	 */
	private double scanMaxDistance = SightingConfig.MAX_DISTANCE;
	/**
	 * Set by prepareRecipe and compared as plain strings by the recipe helpers; null means no
	 * recipe-specific gate, profile or bonus applies.
	 */
	private @Nullable String activeRecipeId;
	/**
	 * Only consulted for house_examining and place_examining, where it moves the ground search
	 * height, adds anchor-centred samples and drives the anchor bonus.
	 */
	private @Nullable Vec3 placementAnchor;
	/**
	 * Replaced by every runScan, including dry runs and live scans that place nothing;
	 * evaluateProbe leaves it untouched.
	 */
	private @Nullable PlacementDebugSnapshot lastDebug;
	/** Columns already tested for a land route out, so overlapping scan rings never re-walk one. */
	private final java.util.Map<BlockPos, Boolean> hillsideExitCache = new java.util.HashMap<>();
	/**
	 * Counts hasNaturalExit calls in the current scan; rejectsTrappedHillside refuses further
	 * cliff-backed spots once it reaches PLACEMENT_ESCAPE_CHECKS. Reset together with the cache.
	 */
	private int hillsideExitChecks;

	private SightingPlacementEngine() {
	}

	public static SightingPlacementEngine get() {
		return INSTANCE;
	}

	public void setPlacementTension(double tension) {
		// Out-of-range input is clamped rather than refused: 1.3 becomes 1.0 and -0.2 becomes 0.0.
		this.placementTension = Mth.clamp(tension, 0.0, 1.0);
	}

	public double placementTension() {
		return placementTension;
	}

	/**
	 * Declares which recipe kind and (optionally) real-world anchor are in effect ahead of
	 * the next {@link #tryPlaceSighting()} scan.
	 */
	public void prepareRecipe(@Nullable String recipeId, @Nullable Vec3 anchor) {
		// Either value may be null. The context stays set until tryPlaceSighting clears it, so
		// other scans run in between also see it.
		this.activeRecipeId = recipeId;
		this.placementAnchor = anchor;
	}

	private void clearRecipeContext() {
		this.activeRecipeId = null;
		this.placementAnchor = null;
	}

	/** Runs a full scan and places the best candidate, if any. */
	public boolean tryPlaceSighting() {
		// The finally block clears the recipe id and anchor even when the scan throws, so a later
		// scan never inherits a stale anchor.
		try {
			return placeFromScan(runScan(PlacementMode.LAND, true));
		} finally {
			clearRecipeContext();
		}
	}

	public boolean tryPlaceWaterSighting() {
		// Same pipeline in water mode: only water-surface candidates are produced, far rings are
		// not sampled, and the recipe context is left in place.
		return placeFromScan(runScan(PlacementMode.WATER, true));
	}

	/**
	 * Places a sky-watcher: a manifestation in open air 28-52 blocks above the player,
	 * on a bearing where his body is not on screen.
	 */
	public boolean tryPlaceSkySighting() {
		var minecraft = net.minecraft.client.Minecraft.getInstance();
		var player = minecraft.player;
		var level = minecraft.level;
		if (player == null || level == null) {
			return false;
		}
		// Random height and horizontal offset.
		double height = Mth.lerp(java.util.concurrent.ThreadLocalRandom.current().nextDouble(), SightingConfig.SKY_ALTITUDE_MIN, SightingConfig.SKY_ALTITUDE_MAX);
		// Each lerp draws an independent uniform value between its configured bounds.
		double horizontal = Mth.lerp(java.util.concurrent.ThreadLocalRandom.current().nextDouble(), SightingConfig.SKY_HORIZONTAL_OFFSET_MIN, SightingConfig.SKY_HORIZONTAL_OFFSET_MAX);
		// Keep both offsets within the render distance.
		int chunks = minecraft.options.getEffectiveRenderDistance();
		// Far edge of rendered terrain minus half a chunk: at 12 chunks this is 184, capping the
		// horizontal offset at 82.8 and the height at 101.2. At one chunk it is 8, so the cap is
		// skipped and the configured ranges stand.
		double viewReach = chunks * 16.0 - 8.0;
		if (viewReach > 10.0) {
			horizontal = Math.min(horizontal, viewReach * 0.45);
			height = Math.min(height, viewReach * 0.55);
		}
		var camera = minecraft.gameRenderer.mainCamera();
		// Minecraft yaw in degrees turned into radians; with yaw 0 facing +Z, the direction vector
		// is (-sin, cos), which the x and z lines below use.
		double facing = player.getYRot() * Mth.DEG_TO_RAD;
		// Start around the look direction with a random spread, then swing to alternating sides.
		double baseYaw = facing + (java.util.concurrent.ThreadLocalRandom.current().nextDouble() - 0.5)
			* Math.PI * 0.7;
		for (int attempt = 0; attempt < SightingConfig.SKY_SPAWN_BEARING_ATTEMPTS; attempt++) {
			// Integer division pairs the attempts, so the offsets from baseYaw are 0, -45°, +45°,
			// -90°, +90° and so on, fanning out alternately to each side. baseYaw itself lies
			// within about ±63° of the facing.
			double yaw = baseYaw + (Math.PI / 4) * ((attempt + 1) / 2) * (attempt % 2 == 0 ? 1.0 : -1.0);
			double x = player.getX() - Math.sin(yaw) * horizontal;
			double z = player.getZ() + Math.cos(yaw) * horizontal;
			double y = player.getY() + height;
			// An uninitialised camera cannot be projected, so the first bearing is accepted
			// without a screen test.
			if (!camera.isInitialized() || !CameraFrustum.isBodyOnScreen(camera, x, y, z, SightingConfig.SPAWN_HIDDEN_MARGIN_NDC)) {
				// The body is turned to face the player from its place in the sky.
				float bodyYaw = PoseSupport.yawTowards(new Vec3(x, y, z), player.position());
				ClientManifestationManager.get().createSighting(x, y, z, bodyYaw, false, true);
				QuaraRenRemoved.LOGGER.debug("Sky watcher placed at {}, {}, {} (alt={})",
					x, y, z, height);
				return true;
			}
		}
		QuaraRenRemoved.LOGGER.debug("Sky watcher aborted: every bearing is on screen");
		// A failure after the player and level are known is reported as a missed placement; the
		// early null checks return without reporting.
		ClientManifestationManager.reportMissedPlacement();
		return false;
	}

	/**
	 * Places a sighting at a window opening near the player, or not at all.
	 */
	public boolean tryPlaceWindowSighting() {
		return tryPlaceWindowSighting(null);
	}

	/**
	 * @param preferredOrigin where window distances are measured from; the player's position
	 *        when {@code null}
	 */
	public boolean tryPlaceWindowSighting(@Nullable Vec3 preferredOrigin) {
		var minecraft = net.minecraft.client.Minecraft.getInstance();
		var player = minecraft.player;
		var level = minecraft.level;
		if (player == null || level == null) {
			return false;
		}
		// Openings are always gathered around the player; preferredOrigin only changes which
		// opening ranks nearest.
		var probe = WindowSightings.probe(level, player.position());
		if (!probe.ready()) {
			QuaraRenRemoved.LOGGER.debug("Window sighting aborted: {}", probe.detail());
			ClientManifestationManager.reportMissedPlacement();
			return false;
		}
		// Windows whose stand is on screen are skipped; the nearest remaining one wins.
		var camera = minecraft.gameRenderer.mainCamera();
		WindowSightings.Opening best = null;
		double bestDistance = Double.POSITIVE_INFINITY;
		for (var opening : probe.openings()) {
			Vec3 standPos = opening.stand();
			boolean floating = WindowFloatExit.floating(level, standPos);
			// A floating stand needs an exit route from the player's eye position.
			if (floating && WindowFloatExit.find(level, player.getEyePosition(), standPos) == null) {
				continue;
			}
			if (windowStandOnScreen(camera, player, standPos)) {
				continue;
			}
			// Straight-line distance from the chosen origin; a tie keeps the earlier opening
			// because only a strictly smaller distance replaces best.
			double distance = (preferredOrigin != null ? preferredOrigin : player.position()).distanceTo(standPos);
			if (distance < bestDistance) {
				bestDistance = distance;
				best = opening;
			}
		}
		if (best == null) {
			QuaraRenRemoved.LOGGER.debug("Window sighting aborted: every window is in view");
			ClientManifestationManager.reportMissedPlacement();
			return false;
		}
		Vec3 standPos = best.stand();
		var manifestation = ClientManifestationManager.get()
			.createSighting(standPos.x, standPos.y, standPos.z, best.inwardYaw(),
				false, false, true, -1);
		// Walk along the wall, clockwise from the outward face.
		var along = best.outward().getClockWise();
		// getClockWise rotates about the vertical axis, so an outward face of NORTH gives EAST and
		// a fly step of (1, 0); the step always runs along the wall.
		manifestation.setFlyDirection(along.getStepX(), along.getStepZ());
		QuaraRenRemoved.LOGGER.debug("Window sighting placed at {}, {}, {} (outward={}, width={})",
			standPos.x, standPos.y, standPos.z, best.outward(), best.width());
		return true;
	}

	/** Whether the window stand is on screen; counts as on screen while the camera is not ready. */
	private static boolean windowStandOnScreen(net.minecraft.client.Camera camera,
											   net.minecraft.client.player.LocalPlayer player,
											   Vec3 standPos) {
		// When the render camera lags the player's head, test against the player's own view instead.
		final double margin = SightingConfig.SPAWN_HIDDEN_MARGIN_NDC;
		// Three cases: a ready camera that keeps up with the head is projected directly, an
		// uninitialised camera counts as showing everything, and a lagging camera is replaced by a
		// frustum rebuilt from the player's eye, yaw and pitch with the camera's field of view.
		if (camera.isInitialized() && !CameraFrustum.viewLags(camera, player)) {
			return CameraFrustum.isBodyOnScreen(camera, standPos.x, standPos.y, standPos.z, margin);
		}
		if (!camera.isInitialized()) {
			return true;
		}
		return CameraFrustum.isBodyOnScreen(player.getEyePosition(), player.getYRot(), player.getXRot(),
			CameraFrustum.verticalFovDegrees(camera), CameraFrustum.aspectRatio(), standPos.x, standPos.y, standPos.z, margin);
	}

	/**
	 * Turns a scan snapshot into a manifestation. A null snapshot means the player, level or
	 * camera was missing and is not counted as a miss; an empty selection is counted.
	 */
	private boolean placeFromScan(@Nullable PlacementDebugSnapshot snapshot) {
		if (snapshot == null) return false;
		if (SightingConfig.debugLoggingEnabled) {
			SightingDebug.logSnapshot(snapshot);
		}
		SightingCandidate selected = snapshot.selected();
		if (selected == null) {
			QuaraRenRemoved.LOGGER.debug("Sighting aborted: no acceptable candidate (sampled={})", snapshot.sampledCount());
			ClientManifestationManager.reportMissedPlacement();
			return false;
		}
		var minecraft = net.minecraft.client.Minecraft.getInstance();
		var player = minecraft.player;
		if (player == null) return false;
		Vec3 pos = selected.position();
		// Yaw points from the chosen spot toward the player's current position, so the sighting
		// faces him.
		float yaw = PoseSupport.yawTowards(pos, player.position());
		ClientManifestationManager.get().createSighting(pos.x, pos.y, pos.z, yaw, selected.waterSurface());
		QuaraRenRemoved.LOGGER.debug("Sighting candidate selected at {}, score={}, water={}",
			pos, String.format("%.3f", selected.compositeScore()), selected.waterSurface());
		return true;
	}

	public @Nullable PlacementDebugSnapshot lastDebug() {
		return lastDebug;
	}

	/**
	 * Deterministic scan with no ideal-distance noise, no bearing jitter and selectBest instead of
	 * a weighted roll, so repeated calls on an unchanged world give the same selection. It still
	 * replaces lastDebug and uses whatever recipe context is set, without clearing it.
	 */
	public @Nullable PlacementDebugSnapshot dryRun() {
		return runScan(PlacementMode.LAND, false);
	}

	/** Runs a live scan without placing anything. */
	public @Nullable PlacementDebugSnapshot scanLiveWithoutPlacing() {
		// Keeps the random noise, jitter and weighted pick of a real placement, but creates
		// nothing and leaves the recipe context set.
		return runScan(PlacementMode.LAND, true);
	}

	/** Evaluates one hypothetical sighting position in the current client world and camera pose. */
	public @Nullable SightingCandidate evaluateProbe(double x, double z) {
		// Resets the hillside cache and budget like a scan and sets the maximum distance, profile
		// and ideal distance itself, fixing the free-sighting profile with zero noise; the recipe
		// id still steers evaluateSample's recipe checks.
		hillsideExitCache.clear();
		hillsideExitChecks = 0;
		var minecraft = net.minecraft.client.Minecraft.getInstance();
		var player = minecraft.player;
		var level = minecraft.level;
		if (player == null || level == null) return null;
		var camera = minecraft.gameRenderer.mainCamera();
		if (!camera.isInitialized()) return null;
		scanMaxDistance = clampMaxDistance(minecraft);
		activeDistanceProfile = SightingConfig.FREE_SIGHTING_DISTANCE;
		scanIdealDistance = activeDistanceProfile.idealForTension(placementTension, 0.0);
		// Horizontal distance from the player, the same measure a ring radius gives in a scan.
		double distance = Math.hypot(x - player.getX(), z - player.getZ());
		return evaluateSample(player, level, camera, x, z, distance);
	}

	/**
	 * Runs evaluation and stores the snapshot as {@link #lastDebug()}. Live scans add random
	 * jitter and pick a weighted candidate; otherwise the best candidate is chosen.
	 */
	private @Nullable PlacementDebugSnapshot runScan(PlacementMode mode, boolean retainResult) {
		// The cache and budget must be reset before any sample, because evaluateSample consults
		// them through rejectsTrappedHillside.
		hillsideExitCache.clear();
		hillsideExitChecks = 0;
		var minecraft = net.minecraft.client.Minecraft.getInstance();
		var player = minecraft.player;
		var level = minecraft.level;
		if (player == null || level == null) return null;
		var camera = minecraft.gameRenderer.mainCamera();
		if (!camera.isInitialized()) return null;

		List<SightingCandidate> accepted = new java.util.ArrayList<>();
		List<SightingCandidate> evaluated = new java.util.ArrayList<>();
		Map<RejectionReason, Integer> rejections = new EnumMap<>(RejectionReason.class);
		int sampled = 0;
		scanMaxDistance = clampMaxDistance(minecraft);
		activeDistanceProfile = resolveDistanceProfile(mode);
		// Only live scans randomise: idealNoise in [-1, 1) shifts the ideal distance, and
		// bearingJitter below rotates the whole ring.
		double idealNoise = retainResult
				? java.util.concurrent.ThreadLocalRandom.current().nextDouble(-1.0, 1.0)
				: 0.0;
		scanIdealDistance = activeDistanceProfile.idealForTension(placementTension, idealNoise);
		// Far rings are requested only on land; water scans stay within the near band.
		double[] ringDistances = sampleDistances(minecraft, mode == PlacementMode.LAND);
		int bearingCount = SightingConfig.RADIAL_SAMPLES;
		// With 16 bearings, for instance, the step is π/8 (22.5°), and the jitter lies in [0,
		// 22.5°), so the spacing stays even while repeated scans probe different directions.
		double bearingStep = (Mth.PI * 2F) / bearingCount;
		double bearingJitter = retainResult
				? java.util.concurrent.ThreadLocalRandom.current().nextDouble(bearingStep)
				: 0.0;

		for (int b = 0; b < bearingCount; b++) {
			double bearing = bearingJitter + b * bearingStep;
			// Bearing 0 points along +Z and turns the same way as Minecraft yaw, matching the
			// (-sin, cos) convention of the sky placement.
			double dx = -Math.sin(bearing);
			double dz = Math.cos(bearing);
			for (double radius : ringDistances) {
				double x = player.getX() + dx * radius;
				double z = player.getZ() + dz * radius;
				// Land samples always produce a candidate and are always counted; a water sample
				// that returns null, from an unloaded column or no water surface, is neither
				// counted nor recorded.
				if (mode == PlacementMode.LAND) {
					sampled++;
					SightingCandidate candidate = evaluateSample(player, level, camera, x, z, radius);
					evaluated.add(candidate);
					if (candidate.rejectionReason() != null) {
						rejections.merge(candidate.rejectionReason(), 1, Integer::sum);
					} else {
						accepted.add(candidate);
					}
				} else {
					SightingCandidate candidate = evaluateWaterSample(player, level, camera, x, z, radius);
					if (candidate != null) {
						sampled++;
						evaluated.add(candidate);
						if (candidate.rejectionReason() != null) {
							rejections.merge(candidate.rejectionReason(), 1, Integer::sum);
						} else {
							accepted.add(candidate);
						}
					}
				}
			}
		}

		// Anchored recipes also sample spots around the anchor itself. These never bypass
		// any visibility/safety gate; they only widen the pool of positions examined.
		if (mode == PlacementMode.LAND && (isHouseExaminingRecipe() || isPlaceExaminingRecipe()) && placementAnchor != null) {
			// Anchor samples join the same accepted, evaluated and rejection collections, so
			// selection treats them like ring samples.
			sampled += sampleHouseAnchor(player, level, camera, accepted, evaluated, rejections);
		}

		// Distant-busy sightings need a vista: only the eight best candidates are checked,
		// the rest and those without a view are rejected, and a view raises the score.
		if (SightingTypes.DISTANT_BUSY.id().equals(activeRecipeId)) {
			// Only the eight highest-scoring accepted candidates go to VistaFinder, which bounds
			// its cost, and every other accepted candidate is rejected with NO_VISTA. A found view
			// adds 0.35 times its score, so a view score of 0.5 adds 0.175.
			var shortlist = accepted.stream()
				.sorted(java.util.Comparator.comparingDouble(SightingCandidate::compositeScore).reversed())
				.limit(8)
				.toList();
			// Iterating a copy lets the loop remove and re-add entries in accepted and evaluated;
			// rescored candidates are appended at the end of both lists.
			for (SightingCandidate candidate : java.util.List.copyOf(accepted)) {
				VistaFinder.View view = shortlist.contains(candidate)
					? VistaFinder.find(level, candidate.position(), player.getEyePosition())
					: null;
				accepted.remove(candidate);
				evaluated.remove(candidate);
				if (view == null) {
					evaluated.add(candidate.withScore(candidate.compositeScore(), RejectionReason.NO_VISTA));
					rejections.merge(RejectionReason.NO_VISTA, 1, Integer::sum);
					continue;
				}
				SightingCandidate scored = candidate.withScore(candidate.compositeScore() + 0.35 * view.score(), null);
				accepted.add(scored);
				evaluated.add(scored);
			}
		}

		// Selection sees only accepted candidates; evaluated also keeps the rejected ones for the
		// snapshot.
		SightingCandidate selected = selectCandidate(accepted, mode, retainResult);
		// The snapshot holds the scan's own lists and rejection map rather than copies.
		PlacementDebugSnapshot snapshot = new PlacementDebugSnapshot(
			sampled,
			accepted.size(),
			rejections,
			accepted,
			selected,
			evaluated
		);
		this.lastDebug = snapshot;
		return snapshot;
	}

	/**
	 * Runs one land sample through a fixed sequence of gates, cheap block lookups first and the
	 * costly hillside exit search last, returning a rejected candidate at the first gate that
	 * fails or a scored one otherwise. Rejected results carry the horizontal distance passed in,
	 * while scored results carry the 3D distance from the player.
	 */
	private SightingCandidate evaluateSample(
		net.minecraft.client.player.LocalPlayer player,
		Level level,
		net.minecraft.client.Camera camera,
		double x,
		double z,
		double horizontalDistance
	) {
		int bx = Mth.floor(x);
		int bz = Mth.floor(z);
		BlockPos probe = new BlockPos(bx, Mth.floor(player.getY()), bz);
		// The column must be loaded at the player's height and four blocks above before any block
		// is read.
		if (!level.isLoaded(probe) || !level.isLoaded(probe.above(4))) {
			return rejected(new Vec3(x, player.getY(), z), horizontalDistance, RejectionReason.UNLOADED);
		}

		// Anchored recipes look for ground near the anchor's height rather than the player's;
		// if none is found, the heightmap is tried instead.
		double scanY = !isPlaceExaminingRecipe() && !isHouseExaminingRecipe() || placementAnchor == null
			? player.getY()
			: placementAnchor.y;
		// The condition above parses as ((not place and not house) or no anchor), so only an
		// anchored examining recipe searches near the anchor's height. The heightmap fallback
		// below uses MOTION_BLOCKING_NO_LEAVES, so it starts at the top of motion-blocking blocks,
		// ignoring leaves.
		double groundY = GroundSnap.snapNearest(level, x, scanY, z, 16.0, 16.0);
		if (!GroundSnap.found(groundY)) {
			int heightmapY = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, bx, bz);
			groundY = GroundSnap.snap(level, x, heightmapY, z, 1.0, 8.0);
			if (!GroundSnap.found(groundY)) {
				return rejected(new Vec3(x, heightmapY, z), horizontalDistance, RejectionReason.NO_SOLID_SURFACE);
			}
		}
		Vec3 position = new Vec3(x, groundY, z);
		// place_examining keeps only spots within 14 blocks (3D) of its anchor and, with no
		// anchor, rejects every sample; the reason recorded is SCORE_TOO_LOW.
		if (isPlaceExaminingRecipe() && (placementAnchor == null || position.distanceTo(placementAnchor) > 14.0)) {
			return rejected(position, horizontalDistance, RejectionReason.SCORE_TOO_LOW);
		}
		// Measured against the player's feet, not the anchor, so an anchor far above or below the
		// player can still yield ABSURD_VERTICAL.
		double dy = Math.abs(groundY - player.getY());
		if (dy > SightingConfig.MAX_VERTICAL_DELTA) {
			return rejected(position, horizontalDistance, RejectionReason.ABSURD_VERTICAL);
		}

		BlockPos feetPos = GroundSnap.feetPos(x, groundY, z);
		BlockPos supportPos = GroundSnap.supportPos(x, groundY, z);
		// The support block and both body cells above the feet must be loaded before their states
		// are read.
		if (!level.isLoaded(supportPos) || !level.isLoaded(feetPos.above(2))) {
			return rejected(position, horizontalDistance, RejectionReason.UNLOADED);
		}

		BlockState support = level.getBlockState(supportPos);
		// Support must block motion and must not be a liquid, so the body never stands on fluid or
		// on passable blocks.
		if (!support.blocksMotion() || support.liquid()) {
			return rejected(position, horizontalDistance, RejectionReason.NO_SOLID_SURFACE);
		}
		if (!GroundSnap.hasStandingRoom(level, x, groundY, z)) {
			return rejected(position, horizontalDistance, RejectionReason.NO_CLEARANCE);
		}
		// Both the feet cell and the head cell are checked, so water at head height alone still
		// rejects the spot as UNDERWATER.
		for (int dyFeet = 0; dyFeet < 2; dyFeet++) {
			FluidState fluid = level.getFluidState(feetPos.above(dyFeet));
			if (fluid.is(FluidTags.WATER)) {
				return rejected(position, horizontalDistance, RejectionReason.UNDERWATER);
			}
			if (fluid.is(FluidTags.LAVA)) {
				return rejected(position, horizontalDistance, RejectionReason.IN_LAVA);
			}
		}

		// A 0.6 by 1.8 box, the player's standing size, centred on the spot; any living entity
		// other than the player inside it rejects the spot.
		AABB bodyBox = new AABB(
			position.x - 0.3,
			position.y,
			position.z - 0.3,
			position.x + 0.3,
			position.y + 1.8,
			position.z + 0.3
		);
		List<net.minecraft.world.entity.Entity> collidingEntities =
			level.getEntities(player, bodyBox, Entity::isAlive);
		if (!collidingEntities.isEmpty()) {
			return rejected(position, horizontalDistance, RejectionReason.INSIDE_ENTITY);
		}

		// Never closer than the minimum standoff distance.
		final double minDistance = SightingConfig.MIN_APPROACH_DISTANCE;
		// Full 3D distance, so a spot 20 blocks away horizontally and 10 below lies about 22.4
		// away; this value, not the ring radius, drives the standoff check and every distance
		// score.
		double distance = player.position().distanceTo(position);
		if (distance < minDistance) {
			return rejected(position, horizontalDistance, RejectionReason.TOO_CLOSE);
		}

		// Spots far behind the player's view are not sightings.
		if (isBehindWithNoDiscovery(player, position)) {
			return rejected(position, horizontalDistance, RejectionReason.BEHIND_NO_DISCOVERY);
		}

		// Visibility is tested from the render camera's position, which in third person differs
		// from the player's eyes.
		VisibilityTester.Result visibility = visibilityTester.test(level, camera.position(), position, player);
		if (visibility.classification() == VisibilityClass.OCCLUDED) {
			return rejected(position, horizontalDistance, RejectionReason.FULLY_OCCLUDED);
		}

		// The screen test uses a point one block above the feet, so a body whose feet are just off
		// screen can still count as in frustum.
		ScreenEdgeScorer.Result screenScore = screenEdgeScorer.score(camera, position.add(0, 1, 0));
		if (!screenScore.inFrustum()) {
			return rejected(position, horizontalDistance, RejectionReason.OUTSIDE_FRUSTUM);
		}

		OcclusionScorer.Result occlusion = occlusionScorer.score(level, position, visibility);
		// Pop-in risk: a fully visible spot near the horizontal screen centre with little cover is
		// refused. Partial visibility, an off-centre position or enough cover each lets the spot
		// pass.
		if (visibility.classification() == VisibilityClass.VISIBLE
			&& Math.abs(screenScore.ndcX()) < SightingConfig.SPAWN_POP_REJECT_CENTER_NDC
			&& occlusion.coverScore() < SightingConfig.SPAWN_POP_MIN_COVER) {
			return rejected(position, horizontalDistance, RejectionReason.POP_IN_RISK);
		}

		// Only spots that passed every earlier gate reach the anti-comedy query.
		if (shouldRejectComedy(level, position)) {
			return rejected(position, horizontalDistance, RejectionReason.WOULD_CANCEL);
		}

		NoticeabilityScorer.Result notice = noticeabilityScorer.score(level, position, visibility);
		if (rejectsFarNoticeability(distance, notice)) {
			return rejected(position, horizontalDistance, RejectionReason.LOW_NOTICEABILITY);
		}
		// tree_crossing demands a minimum cover score on top of the reweighted cover term it gets
		// in composeScore.
		if (isTreeCrossingRecipe() && occlusion.coverScore() < SightingConfig.TREE_CROSSING_MIN_COVER) {
			return rejected(position, horizontalDistance, RejectionReason.SCORE_TOO_LOW);
		}

		// Component scores feed composeScore, normalizeScore maps the sum onto 0..1, and the
		// anchor bonus is added last, so the threshold below compares the boosted value.
		double distanceScore = scoreDistance(distance);
		double darknessScore = scoreDarkness(level, feetPos);
		double terrainScore = scoreTerrain(level, feetPos);
		double losScore = scoreLos(visibility, distance);
		double farness = SightingConfig.farnessFactor(distance, scanMaxDistance);
		double raw = composeScore(screenScore.edgeScore(), distanceScore, occlusion, darknessScore,
			terrainScore, losScore, notice.score(), farness);
		double composite = normalizeScore(raw, farness);
		composite = applyAnchorBonus(composite, position);

		// A low score still returns every component so debug views can show why; only the reason
		// marks it rejected. These candidates never reach the hillside check.
		if (composite < SightingConfig.MIN_ACCEPTABLE_SCORE) {
			return new SightingCandidate(
				position,
				distance,
				screenScore.ndcX(),
				visibility.classification(),
				occlusion.occlusionScore(),
				occlusion.coverScore(),
				darknessScore,
				terrainScore,
				losScore,
				screenScore.edgeScore(),
				distanceScore,
				occlusion.obviousnessPenalty(),
				notice.score(),
				composite,
				false,
				RejectionReason.SCORE_TOO_LOW
			);
		}

		// A spot backed against a cliff needs a natural way out; checked last because it is costly.
		if (rejectsTrappedHillside(level, player, position)) {
			// Reached only by candidates already above the score threshold, which keeps the
			// budgeted exit searches for spots that could win.
			return rejected(position, horizontalDistance, RejectionReason.NO_WITHDRAWAL_EXIT);
		}

		return new SightingCandidate(
			position,
			distance,
			screenScore.ndcX(),
			visibility.classification(),
			occlusion.occlusionScore(),
			occlusion.coverScore(),
			darknessScore,
			terrainScore,
			losScore,
			screenScore.edgeScore(),
			distanceScore,
			occlusion.obviousnessPenalty(),
			notice.score(),
			composite,
			false,
			null
		);
	}

	/**
	 * Water counterpart of evaluateSample: it returns null when the column is unloaded or no water
	 * surface is found from the player's height, so such samples vanish from the snapshot. It has
	 * no anti-comedy, tree-crossing, anchor-bonus or hillside step, and every candidate it builds
	 * is flagged as a water surface.
	 */
	private @Nullable SightingCandidate evaluateWaterSample(
		net.minecraft.client.player.LocalPlayer player,
		Level level,
		net.minecraft.client.Camera camera,
		double x,
		double z,
		double horizontalDistance
	) {
		int bx = Mth.floor(x);
		int bz = Mth.floor(z);
		BlockPos probe = new BlockPos(bx, Mth.floor(player.getY()), bz);
		if (!level.isLoaded(probe) || !level.isLoaded(probe.above(4))) {
			return null;
		}

		double surfaceY = WaterSurface.findSurfaceY(level, x, player.getY(), z);
		if (Double.isNaN(surfaceY)) {
			return null;
		}
		Vec3 position = new Vec3(x, surfaceY, z);
		double dy = Math.abs(surfaceY - player.getY());
		if (dy > SightingConfig.MAX_VERTICAL_DELTA) {
			return rejected(position, horizontalDistance, RejectionReason.ABSURD_VERTICAL, true);
		}
		// At least three blocks of water below the surface.
		int waterDepth = WaterSurface.waterDepthBelow(level, x, surfaceY, z);
		// WATER_MIN_DEPTH is compared with the count of water blocks WaterSurface finds below the
		// surface.
		if (waterDepth < SightingConfig.WATER_MIN_DEPTH) {
			return rejected(position, horizontalDistance, RejectionReason.TOO_SHALLOW, true);
		}

		// The two blocks above the surface must be free of fluid.
		int surfaceCell = Mth.ceil(surfaceY - 1.0e-4);
		// The small epsilon keeps a surface a hair above a whole number in that cell: 63.00005
		// gives ceil(62.99995) = 63 rather than 64, and 62.89 also gives 63.
		BlockPos surface = new BlockPos(bx, surfaceCell, bz);
		if (!level.isLoaded(surface.above(1))) {
			return rejected(position, horizontalDistance, RejectionReason.UNLOADED, true);
		}
		for (int dyFeet = 0; dyFeet < 2; dyFeet++) {
			BlockPos feetCell = surface.above(dyFeet);
			FluidState fluid = level.getFluidState(feetCell);
			if (fluid.is(FluidTags.WATER) && !fluid.isEmpty()) {
				return rejected(position, horizontalDistance, RejectionReason.UNDERWATER, true);
			}
			if (fluid.is(FluidTags.LAVA) && !fluid.isEmpty()) {
				return rejected(position, horizontalDistance, RejectionReason.IN_LAVA, true);
			}
		}
		if (!GroundSnap.hasStandingRoom(level, x, surfaceY, z)) {
			return rejected(position, horizontalDistance, RejectionReason.NO_CLEARANCE, true);
		}

		AABB bodyBox = new AABB(
			position.x - 0.3,
			position.y,
			position.z - 0.3,
			position.x + 0.3,
			position.y + 1.8,
			position.z + 0.3
		);
		List<net.minecraft.world.entity.Entity> collidingEntities =
			level.getEntities(player, bodyBox, Entity::isAlive);
		if (!collidingEntities.isEmpty()) {
			return rejected(position, horizontalDistance, RejectionReason.INSIDE_ENTITY, true);
		}

		final double minDistance = SightingConfig.MIN_APPROACH_DISTANCE;
		double distance = player.position().distanceTo(position);
		if (distance < minDistance) {
			return rejected(position, horizontalDistance, RejectionReason.TOO_CLOSE, true);
		}

		// Spots far behind the player's view are not sightings.
		if (isBehindWithNoDiscovery(player, position)) {
			return rejected(position, horizontalDistance, RejectionReason.BEHIND_NO_DISCOVERY, true);
		}

		VisibilityTester.Result visibility = visibilityTester.test(level, camera.position(), position, player);
		if (visibility.classification() == VisibilityClass.OCCLUDED) {
			return rejected(position, horizontalDistance, RejectionReason.FULLY_OCCLUDED, true);
		}

		ScreenEdgeScorer.Result screenScore = screenEdgeScorer.score(camera, position.add(0, 1, 0));
		if (!screenScore.inFrustum()) {
			return rejected(position, horizontalDistance, RejectionReason.OUTSIDE_FRUSTUM, true);
		}
		// Stricter than on land: any fully visible spot near the screen centre is refused with no
		// cover allowance, and occlusion is only scored afterwards.
		if (visibility.classification() == VisibilityClass.VISIBLE && Math.abs(screenScore.ndcX()) < SightingConfig.SPAWN_POP_REJECT_CENTER_NDC) {
			return rejected(position, horizontalDistance, RejectionReason.POP_IN_RISK, true);
		}

		OcclusionScorer.Result occlusion = occlusionScorer.score(level, position, visibility);
		NoticeabilityScorer.Result notice = noticeabilityScorer.score(level, position, visibility);
		if (rejectsFarNoticeability(distance, notice)) {
			return rejected(position, horizontalDistance, RejectionReason.LOW_NOTICEABILITY, true);
		}

		double distanceScore = scoreDistance(distance);
		BlockPos terrainAnchor = new BlockPos(bx, surfaceCell, bz);
		double darknessScore = scoreDarkness(level, terrainAnchor);
		// Open water has no neighbouring walls to count, so a fixed terrain score of 0.45 is used.
		double terrainScore = 0.45;
		double losScore = scoreLos(visibility, distance);
		double farness = SightingConfig.farnessFactor(distance, scanMaxDistance);
		double raw = composeScore(screenScore.edgeScore(), distanceScore, occlusion, darknessScore,
			terrainScore, losScore, notice.score(), farness);
		double composite = normalizeScore(raw, farness);

		if (composite < SightingConfig.MIN_ACCEPTABLE_SCORE) {
			return new SightingCandidate(
				position,
				distance,
				screenScore.ndcX(),
				visibility.classification(),
				occlusion.occlusionScore(),
				occlusion.coverScore(),
				darknessScore,
				terrainScore,
				losScore,
				screenScore.edgeScore(),
				distanceScore,
				occlusion.obviousnessPenalty(),
				notice.score(),
				composite,
				true,
				RejectionReason.SCORE_TOO_LOW
			);
		}

		return new SightingCandidate(
			position,
			distance,
			screenScore.ndcX(),
			visibility.classification(),
			occlusion.occlusionScore(),
			occlusion.coverScore(),
			darknessScore,
			terrainScore,
			losScore,
			screenScore.edgeScore(),
			distanceScore,
			occlusion.obviousnessPenalty(),
			notice.score(),
			composite,
			true,
			null
		);
	}

	/** Whether the cliff at this column traps him: tested once per column, budgeted per scan. */
	private boolean rejectsTrappedHillside(Level level, net.minecraft.client.player.LocalPlayer player, Vec3 position) {
		// Only spots that HillsidePlacementSafety judges backed against a cliff pay for the exit
		// search; all others pass at once.
		if (!HillsidePlacementSafety.backedAgainstCliff(level, player.position(), position)) {
			return false;
		}
		// Keyed by block, so samples from overlapping rings that land in one block share a result;
		// the cache stores hasExit, hence the negation.
		BlockPos key = BlockPos.containing(position);
		Boolean cached = hillsideExitCache.get(key);
		if (cached != null) {
			return !cached;
		}
		// Once the budget is spent, uncached cliff spots are refused without a search and nothing
		// is cached, so the limit bounds the cost of one scan.
		if (hillsideExitChecks >= SightingConfig.PLACEMENT_ESCAPE_CHECKS) {
			// Out of check budget for this scan: refuse.
			return true;
		}
		hillsideExitChecks++;
		boolean hasExit = HillsidePlacementSafety.hasNaturalExit(level, player, position);
		hillsideExitCache.put(key, hasExit);
		return !hasExit;
	}

	private static boolean isBehindWithNoDiscovery(net.minecraft.client.player.LocalPlayer player, Vec3 position) {
		Vec3 look = player.getLookAngle();
		Vec3 toCandidate = position.subtract(player.getEyePosition()).normalize();
		double dot = look.dot(toCandidate);
		// more than about 130 degrees away from the view direction
		final double behindThreshold = -Math.cos(0.8726646192371845);
		// The threshold is -cos(50°) ≈ -0.643, so a dot product below it means the look vector and
		// the direction from the eyes are more than about 130° apart. A spot at 90° to the side
		// (dot 0) passes; one straight behind (dot -1) is refused.
		return dot < behindThreshold;
	}

	/**
	 * Three refusals: deliberate_watching has its own distance cap and minimum score and
	 * silhouette; any recipe at or past FAR_NOTICEABILITY_DISTANCE needs MIN_FAR_NOTICEABILITY;
	 * and from 56 blocks out the prominence must reach FAR_MIN_PROMINENCE.
	 */
	private boolean rejectsFarNoticeability(double distance, NoticeabilityScorer.Result notice) {
		if ("deliberate_watching".equals(activeRecipeId) && (distance > SightingConfig.DELIBERATE_WATCHING_MAX_DISTANCE || notice.score() < SightingConfig.DELIBERATE_WATCHING_MIN_NOTICEABILITY || notice.silhouette() < SightingConfig.DELIBERATE_WATCHING_MIN_SILHOUETTE)) {
			return true;
		}
		if (distance >= SightingConfig.FAR_NOTICEABILITY_DISTANCE && notice.score() < SightingConfig.MIN_FAR_NOTICEABILITY) return true;
		return distance >= 56.0 && notice.prominence() < SightingConfig.FAR_MIN_PROMINENCE;
	}

	/**
	 * Delegates to the scan's profile with the ideal distance fixed at scan start, so every sample
	 * in one scan is judged against the same ideal.
	 */
	private double scoreDistance(double distance) {
		return activeDistanceProfile.scoreDistance(distance, scanIdealDistance);
	}

	/**
	 * Light is read in the cell above the feet. Block light fades its part from 1 at level 0 to 0
	 * at level 7 and above; sky light fades its part to 0 at PREFERRED_MAX_SKY_LIGHT, and max(1,
	 * …) keeps a zero setting from dividing by zero. Total darkness scores 1.0, while block light
	 * 3 with sky light at the cap scores 0.55 × 4/7 ≈ 0.31.
	 */
	private static double scoreDarkness(Level level, BlockPos feetPos) {
		BlockPos eye = feetPos.above();
		int blockLight = level.getBrightness(LightLayer.BLOCK, eye);
		int skyLight = level.getBrightness(LightLayer.SKY, eye);
		double blockScore = 1.0 - Mth.clamp(blockLight / 7.0, 0, 1);
		double skyScore = 1.0 - Mth.clamp((double) skyLight / Math.max(1, SightingConfig.PREFERRED_MAX_SKY_LIGHT), 0, 1);
		return 0.55 * blockScore + 0.45 * skyScore;
	}

	/**
	 * Counts motion-blocking blocks in the 24 columns around the feet, at feet and head height, 48
	 * cells in all; unloaded cells count as open. Under 5% solid (two cells or fewer) scores 0.15
	 * and over 85% (41 or more) scores 0.35; otherwise the score is 0.4 + ratio, so 12 solid cells
	 * give 0.65 and 29 or more saturate at 1.0.
	 */
	private static double scoreTerrain(Level level, BlockPos feetPos) {
		int solidNeighbors = 0;
		int total = 0;
		for (int dx = -2; dx <= 2; dx++) {
			for (int dz = -2; dz <= 2; dz++) {
				if (dx == 0 && dz == 0) continue;
				total++;
				BlockPos p = feetPos.offset(dx, 0, dz);
				if (level.isLoaded(p) && level.getBlockState(p).blocksMotion()) solidNeighbors++;
				BlockPos above = feetPos.offset(dx, 1, dz);
				if (level.isLoaded(above) && level.getBlockState(above).blocksMotion()) solidNeighbors++;
			}
		}
		double ratio = (double) solidNeighbors / Math.max(1, total * 2);
		if (ratio < 0.05) return 0.15;
		if (ratio > 0.85) return 0.35;
		return Mth.clamp(0.4 + ratio, 0, 1);
	}

	/**
	 * Near the player a partial view scores best and a full view 0.55; far away a full view scores
	 * best, and a partial one gets 0.55 only with the head or upper torso showing, else 0.12.
	 * farness blends the two, so a full view at farness 0.5 scores 0.775.
	 */
	private double scoreLos(VisibilityTester.Result visibility, double distance) {
		double farness = SightingConfig.farnessFactor(distance, scanMaxDistance);
		double nearScore = switch (visibility.classification()) {
			case PARTIALLY_VISIBLE -> 1.0;
			case VISIBLE -> 0.55;
			case OCCLUDED -> 0.0;
		};
		double farScore = switch (visibility.classification()) {
			case VISIBLE -> 1.0;
			case PARTIALLY_VISIBLE -> visibility.headVisible() || visibility.upperTorsoVisible() ? 0.55 : 0.12;
			case OCCLUDED -> 0.0;
		};
		return Mth.lerp(farness, nearScore, farScore);
	}

	private double composeScore(
		double edgeScore,
		double distanceScore,
		OcclusionScorer.Result occlusion,
		double darknessScore,
		double terrainScore,
		double losScore,
		double noticeabilityScore,
		double farness
	) {
		// The hiding terms fade with distance: at farness 1 the occlusion weight keeps 15%, cover
		// keeps 30% and the obviousness penalty vanishes, while the noticeability weight moves
		// from its near value to its far value. normalizeScore recomputes these same weights, so a
		// change here must be made there too.
		double occlusionBonus = SightingConfig.WEIGHT_PARTIAL_OCCLUSION * (1.0 - 0.85 * farness);
		double coverBonus = SightingConfig.WEIGHT_COVER * (1.0 - 0.7 * farness);
		if (isTreeCrossingRecipe()) {
			occlusionBonus *= SightingConfig.TREE_CROSSING_OCCLUSION_WEIGHT_SCALE;
			coverBonus *= SightingConfig.TREE_CROSSING_COVER_WEIGHT_SCALE;
		}
		double noticeBonus = Mth.lerp(farness, SightingConfig.WEIGHT_NOTICEABILITY_NEAR, SightingConfig.WEIGHT_NOTICEABILITY_FAR);
		double obviousPenalty = SightingConfig.WEIGHT_OBVIOUSNESS * (1.0 - farness);
		return SightingConfig.WEIGHT_EDGE * edgeScore
			+ SightingConfig.WEIGHT_DISTANCE * distanceScore
			+ occlusionBonus * occlusion.occlusionScore()
			+ coverBonus * occlusion.coverScore()
			+ SightingConfig.WEIGHT_DARKNESS * darknessScore
			+ SightingConfig.WEIGHT_LOS * losScore
			+ SightingConfig.WEIGHT_TERRAIN * terrainScore
			+ noticeBonus * noticeabilityScore
			- obviousPenalty * occlusion.obviousnessPenalty();
	}

	/** Maps composite score into a stable 0-1 band for readiness thresholds and tuning. */
	private double normalizeScore(double raw, double farness) {
		// Divides by the sum of the positive weights at this farness, so a sample scoring 1 in
		// every term with no obviousness penalty maps to exactly 1.0. The penalty can push raw
		// below zero, which clamps to 0, and the 1e-6 floor covers a zero weight sum.
		double noticeBonus = Mth.lerp(farness, SightingConfig.WEIGHT_NOTICEABILITY_NEAR, SightingConfig.WEIGHT_NOTICEABILITY_FAR);
		double occlusionBonus = SightingConfig.WEIGHT_PARTIAL_OCCLUSION * (1.0 - 0.85 * farness);
		double coverBonus = SightingConfig.WEIGHT_COVER * (1.0 - 0.7 * farness);
		if (isTreeCrossingRecipe()) {
			occlusionBonus *= SightingConfig.TREE_CROSSING_OCCLUSION_WEIGHT_SCALE;
			coverBonus *= SightingConfig.TREE_CROSSING_COVER_WEIGHT_SCALE;
		}
		double maxPositive = SightingConfig.WEIGHT_EDGE + SightingConfig.WEIGHT_DISTANCE + occlusionBonus + coverBonus + SightingConfig.WEIGHT_DARKNESS + SightingConfig.WEIGHT_LOS + SightingConfig.WEIGHT_TERRAIN + noticeBonus;
		return Mth.clamp(raw / Math.max(1.0e-6, maxPositive), 0.0, 1.0);
	}

	/**
	 * Checks run in order, so place_examining takes the deliberate-watching profile even in water
	 * mode, and water mode outranks deliberate_watching and house_examining.
	 */
	private DistanceProfile resolveDistanceProfile(PlacementMode mode) {
		if (isPlaceExaminingRecipe()) {
			return SightingConfig.DELIBERATE_WATCHING_DISTANCE;
		}
		if (mode == PlacementMode.WATER) {
			return SightingConfig.WATER_SURFACE_DISTANCE;
		}
		if ("deliberate_watching".equals(activeRecipeId)) {
			return SightingConfig.DELIBERATE_WATCHING_DISTANCE;
		}
		if (isHouseExaminingRecipe()) {
			return SightingConfig.BUILD_ANCHORED_DISTANCE;
		}
		return SightingConfig.FREE_SIGHTING_DISTANCE;
	}

	private boolean isTreeCrossingRecipe() {
		return "tree_crossing".equals(activeRecipeId);
	}

	private boolean isHouseExaminingRecipe() {
		return "house_examining".equals(activeRecipeId);
	}

	private boolean isPlaceExaminingRecipe() {
		return "place_examining".equals(activeRecipeId);
	}

	/**
	 * A null reason from ClientManifestationManager means nothing objects to the spot. The only
	 * exception is house_examining in open daylight, which survives when BuildFocusFinder finds a
	 * focus from an eye point 1.62 above the feet, given the anchor.
	 */
	private boolean shouldRejectComedy(Level level, Vec3 position) {
		String reason = ClientManifestationManager.antiComedyReasonAt(level, position.x, position.y, position.z);
		if (reason == null) {
			return false;
		}
		if (isHouseExaminingRecipe() && "open_daylight".equals(reason)) {
			// In open daylight a house-examining sighting is still allowed if a build focus is in view.
			if (BuildFocusFinder.findFocus(level, position.add(0.0, 1.62, 0.0), placementAnchor) != null) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Samples candidate positions around {@link #placementAnchor} specifically, for the
	 * {@code house_examining} and {@code place_examining} recipes. Every candidate still
	 * goes through the same full {@link #evaluateSample} gauntlet as the player-centred
	 * ring; this only widens where samples come from, it never bypasses a safety check.
	 */
	private int sampleHouseAnchor(
		net.minecraft.client.player.LocalPlayer player,
		Level level,
		net.minecraft.client.Camera camera,
		List<SightingCandidate> accepted,
		List<SightingCandidate> evaluated,
		Map<RejectionReason, Integer> rejections
	) {
		// Copied to a local so the null check holds for the loops below.
		Vec3 anchor = placementAnchor;
		if (anchor == null) return 0;

		int sampled = 0;
		int bearings = SightingConfig.HOUSE_EXAMINING_ANCHOR_SAMPLE_BEARINGS;
		double step = (Mth.PI * 2F) / bearings;
		// Anchor rings use fixed, unjittered bearings; the candidate distance is the horizontal
		// distance from the player, not the radius around the anchor.
		for (int radius : SightingConfig.HOUSE_EXAMINING_ANCHOR_SAMPLE_RADII) {
			for (int i = 0; i < bearings; i++) {
				double bearing = i * step;
				double x = anchor.x - Math.sin(bearing) * radius;
				double z = anchor.z + Math.cos(bearing) * radius;
				double distance = Math.hypot(x - player.getX(), z - player.getZ());
				sampled++;
				SightingCandidate candidate = evaluateSample(player, level, camera, x, z, distance);
				evaluated.add(candidate);
				if (candidate.rejectionReason() != null) {
					rejections.merge(candidate.rejectionReason(), 1, Integer::sum);
				} else {
					accepted.add(candidate);
				}
			}
		}
		return sampled;
	}

	/**
	 * For {@code house_examining} and {@code place_examining}, gently favours a candidate
	 * closer to the anchor's horizontal position, fading out at 48 blocks.
	 */
	private double applyAnchorBonus(double score, Vec3 position) {
		// Proximity falls linearly from 1 at the anchor to 0 at the soft radius, so a spot three
		// quarters of the way out gets a quarter of the bonus, and the result is clamped to 1.
		// Water candidates never get this bonus.
		if ((!isHouseExaminingRecipe() && !isPlaceExaminingRecipe()) || placementAnchor == null) {
			return score;
		}
		double horizontal = Math.hypot(position.x - placementAnchor.x, position.z - placementAnchor.z);
		double range = SightingConfig.HOUSE_EXAMINING_ANCHOR_SOFT_RADIUS;
		double proximity = Mth.clamp(1.0 - (horizontal / range), 0.0, 1.0);
		return Mth.clamp(score + SightingConfig.HOUSE_EXAMINING_ANCHOR_SCORE_BONUS * proximity, 0.0, 1.0);
	}

	/**
	 * Samples ring distances: dense near the standoff band, then optional far probes out to
	 * the view cap when the horizon allows.
	 */
	private double[] sampleDistances(net.minecraft.client.Minecraft minecraft, boolean landScan) {
		// house_examining draws its near band from its own profile; other recipes use MIN_DISTANCE
		// up to PREFERRED_MAX_DISTANCE. Either band's top is capped by the render-limited maximum.
		double softMin = isHouseExaminingRecipe()
			? activeDistanceProfile.softMin()
			: SightingConfig.MIN_DISTANCE;
		double softMax = clampMaxDistance(minecraft);
		double baseMax = isHouseExaminingRecipe()
			? Math.min(activeDistanceProfile.softMax(), softMax)
			: Math.min(SightingConfig.PREFERRED_MAX_DISTANCE, softMax);
		// If the cap falls below the minimum, the band collapses and every near ring sits at
		// softMin.
		if (baseMax < softMin) baseMax = softMin;

		int nearSamples = SightingConfig.DISTANCE_SAMPLES;
		int farSamples = 0;
		// Far rings are added only on land, outside house_examining, and when the render-limited
		// reach exceeds the near band by at least FAR_SAMPLE_MIN_SPAN.
		if (landScan && !isHouseExaminingRecipe() && softMax >= baseMax + SightingConfig.FAR_SAMPLE_MIN_SPAN) {
			farSamples = SightingConfig.FAR_DISTANCE_SAMPLES;
		}

		double[] distances = new double[nearSamples + farSamples];
		for (int i = 0; i < nearSamples; i++) {
			// Evenly spaced and inclusive of both ends: five samples over 16..56 give 16, 26, 36,
			// 46 and 56. A single sample sits at the midpoint, which also avoids dividing by zero.
			double t = nearSamples == 1 ? 0.5 : (double) i / (nearSamples - 1);
			distances[i] = Mth.lerp(t, softMin, baseMax);
		}
		for (int i = 0; i < farSamples; i++) {
			// square ramp so far samples cluster toward the near end of the far band
			double t = (double) (i + 1) / farSamples;
			// With three far samples over 56..184, t is 1/3, 2/3 and 1, squared to 0.11, 0.44 and
			// 1, giving about 70.2, 112.9 and 184; the last always reaches the cap.
			distances[nearSamples + i] = Mth.lerp(t * t, baseMax, softMax);
		}
		return distances;
	}

	/**
	 * Rendered terrain ends half a chunk inside the render distance, so 12 chunks give 184. At one
	 * chunk the value is 8, which is 20 or less, so the configured MAX_DISTANCE is returned
	 * uncapped.
	 */
	private static double clampMaxDistance(net.minecraft.client.Minecraft minecraft) {
		double maxRange = SightingConfig.MAX_DISTANCE;
		int renderChunks = minecraft.options.getEffectiveRenderDistance();
		double fogEnd = renderChunks * 16.0 - 8.0;
		if (fogEnd <= 20.0) return maxRange;
		return Math.min(maxRange, fogEnd);
	}

	private static @Nullable SightingCandidate selectCandidate(
		List<SightingCandidate> accepted,
		PlacementMode mode,
		boolean weightedPick
	) {
		// Null when nothing passed. The mode filter drops candidates of the other kind, and the
		// readable band narrows the pool before the weighted or best pick.
		if (accepted.isEmpty()) return null;
		List<SightingCandidate> modeFiltered = new java.util.ArrayList<>();
		for (SightingCandidate candidate : accepted) {
			boolean water = candidate.waterSurface();
			if (mode == PlacementMode.WATER ? water : !water) {
				modeFiltered.add(candidate);
			}
		}
		if (modeFiltered.isEmpty()) return null;
		modeFiltered = preferReadableBand(modeFiltered);
		return weightedPick ? selectWeighted(modeFiltered) : selectBest(modeFiltered);
	}

	/**
	 * Prefers candidates within the readable 56 block band when any exist, so far horizon
	 * sightings are only chosen when nothing closer is available.
	 */
	private static List<SightingCandidate> preferReadableBand(List<SightingCandidate> candidates) {
		// With a cap of 56, candidates at 40 and 90 leave only the 40-block one; if every
		// candidate is beyond the cap, all are kept.
		double preferredMax = SightingConfig.PREFERRED_MAX_DISTANCE;
		boolean hasReadable = false;
		for (SightingCandidate candidate : candidates) {
			if (candidate.distance() <= preferredMax) {
				hasReadable = true;
				break;
			}
		}
		if (!hasReadable) return candidates;

		List<SightingCandidate> readable = new java.util.ArrayList<>();
		for (SightingCandidate candidate : candidates) {
			if (candidate.distance() <= preferredMax) {
				readable.add(candidate);
			}
		}
		return readable;
	}

	private enum PlacementMode {
		LAND,
		WATER
	}

	/** Deterministic pick of the best candidate, used by dry-run selection. */
	private static SightingCandidate selectBest(List<SightingCandidate> accepted) {
		// Linear scan under the comparePreferBetter order; the list must not be empty, since
		// getFirst throws on an empty list.
		SightingCandidate best = accepted.getFirst();
		for (int i = 1; i < accepted.size(); i++) {
			SightingCandidate candidate = accepted.get(i);
			if (comparePreferBetter(candidate, best) < 0) {
				best = candidate;
			}
		}
		return best;
	}

	/** Negative when {@code a} should rank above {@code b} (higher score wins). */
	private static int comparePreferBetter(SightingCandidate a, SightingCandidate b) {
		// Higher score first, then the nearer candidate, then the smaller packed block position,
		// so the result does not depend on list order unless two candidates match on all three.
		int byScore = Double.compare(b.compositeScore(), a.compositeScore());
		if (byScore != 0) return byScore;
		int byDistance = Double.compare(a.distance(), b.distance());
		if (byDistance != 0) return byDistance;
		BlockPos posA = BlockPos.containing(a.position());
		BlockPos posB = BlockPos.containing(b.position());
		return Long.compare(posA.asLong(), posB.asLong());
	}

	/** Softmax-style weighted pick among the top few scores for variety. */
	private static SightingCandidate selectWeighted(List<SightingCandidate> accepted) {
		// Sorts a copy, keeps the top TOP_N_CANDIDATES and rolls with weights exp(score /
		// temperature). At temperature 0.1, scores 0.8 and 0.6 weigh e^8 and e^6, so the better
		// one wins about 88% of the time; the 0.05 floor keeps the exponent bounded.
		List<SightingCandidate> pool = new java.util.ArrayList<>(accepted);
		pool.sort(BEST_FIRST);
		int take = Math.min(SightingConfig.TOP_N_CANDIDATES, pool.size());
		List<SightingCandidate> top = pool.subList(0, take);
		double temperature = Math.max(0.05, SightingConfig.WEIGHTED_PICK_TEMPERATURE);
		double sum = 0.0;
		double[] weights = new double[take];
		for (int i = 0; i < take; i++) {
			weights[i] = Math.exp(top.get(i).compositeScore() / temperature);
			sum += weights[i];
		}
		double roll = java.util.concurrent.ThreadLocalRandom.current().nextDouble(sum);
		double cumulative = 0.0;
		for (int i = 0; i < take; i++) {
			cumulative += weights[i];
			if (roll <= cumulative) {
				return top.get(i);
			}
		}
		// Fallback when no cumulative weight covered the roll.
		return top.get(take - 1);
	}

	/**
	 * Same ordering as selectBest, so the weighted pool is sorted best first.
	 */
	private static final java.util.Comparator<SightingCandidate> BEST_FIRST =
		(a, b) -> comparePreferBetter(a, b);

	private static SightingCandidate rejected(Vec3 position, double distance, RejectionReason reason) {
		return rejected(position, distance, reason, false);
	}

	/**
	 * Rejected candidates record only position, distance, water flag and reason; every score is
	 * 0.0 and visibility is OCCLUDED, so debug output should read the reason rather than these
	 * fields.
	 */
	private static SightingCandidate rejected(
		Vec3 position,
		double distance,
		RejectionReason reason,
		boolean waterSurface
	) {
		return new SightingCandidate(
			position,
			distance,
			0.0,
			VisibilityClass.OCCLUDED,
			0.0,
			0.0,
			0.0,
			0.0,
			0.0,
			0.0,
			0.0,
			0.0,
			0.0,
			0.0,
			waterSurface,
			reason
		);
	}

	/**
	 * sampledCount counts every land and anchor sample but only the water samples that returned a
	 * candidate; acceptedCount is fixed at creation, while the lists are the scan's own.
	 */
	public record PlacementDebugSnapshot(
		int sampledCount,
		int acceptedCount,
		Map<RejectionReason, Integer> rejectionCounts,
		List<SightingCandidate> accepted,
		@Nullable SightingCandidate selected,
		List<SightingCandidate> evaluated
	) {
	}
}
