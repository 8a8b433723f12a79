package com.quararen.removed.event;

import com.quararen.removed.QuaraRenRemoved;
import com.quararen.removed.memory.place.MineJourney;
import com.quararen.removed.memory.place.MineLearning;
import com.quararen.removed.memory.place.PlaceSoundAnchor;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Ambient unease cues: a short sound (trailing footsteps, a distant cave tone
 * or a settling block) placed behind the target player, or at a learned place
 * anchor when one is available.
 */
public final class AmbientUneaseEvent implements HerobrineEvent {

	public static final String ID = "ambient_unease";

	/**
	 * Constant, whatever the context.
	 */
	private static final double BASE_WEIGHT = 3.0;
	/**
	 * Above ground, the weights 5, 3 and 2 out of 10 give 50%, 30% and 20%.
	 */
	private static final int WEIGHT_FOOTSTEPS = 5;
	private static final int WEIGHT_CAVE_TONE = 3;
	private static final int WEIGHT_SETTLING = 2;

	private enum Cue {
		FOOTSTEPS,
		CAVE_TONE,
		SETTLING
	}

	@Override
	public String id() {
		return ID;
	}

	@Override
	public BeatFamily family() {
		return BeatFamily.AMBIENT;
	}

	@Override
	public boolean canRun(final EventContext context) {
		final ServerPlayer player = context.target();
		if (player.isSpectator()) {
			context.diagnostics().add("target is spectating");
			return false;
		}
		if (player.isSleeping()) {
			context.diagnostics().add("target is asleep");
			return false;
		}
		return true;
	}

	@Override
	public double weight(final EventContext context) {
		return BASE_WEIGHT;
	}

	@Override
	public boolean execute(final EventContext context) {
		final ServerPlayer player = context.target();
		final ServerLevel level = player.level();
		final RandomSource random = context.random();
		// The cue is fixed before the origin is chosen, so the fallback retries the same cue.
		final Cue cue = chooseCue(context, random);

		// Cues prefer a learned place anchor as their origin when one is available.
		final Vec3 learned = PlaceSoundAnchor.select(context);

		boolean played = switch (cue) {
			case FOOTSTEPS -> playFootsteps(player, level, random, learned);
			case CAVE_TONE -> playCaveTone(player, level, random, learned);
			case SETTLING -> playSettling(player, level, random, learned);
		};
		// With no learned anchor, the default placement was already tried, so nothing is retried.
		if (learned != null && !played) {
			// Learned origin unusable: fall back to the default rear placement.
			played = switch (cue) {
				case FOOTSTEPS -> playFootsteps(player, level, random, null);
				case CAVE_TONE -> playCaveTone(player, level, random, null);
				case SETTLING -> playSettling(player, level, random, null);
			};
		}
		if (!played) {
			context.diagnostics().add("no usable cue origin near the target for cue %s", cue);
			QuaraRenRemoved.LOGGER.debug("AmbientUneaseEvent: no usable origin for {} near {}", cue, player.getScoreboardName());
			return false;
		}
		QuaraRenRemoved.LOGGER.debug("AmbientUneaseEvent: played {} cue for {}", cue, player.getScoreboardName());
		return true;
	}

	/**
	 * Weighted cue pick: footsteps dominate above ground, the cave tone is
	 * favored underground.
	 */
	private Cue chooseCue(final EventContext context, final RandomSource random) {
		// A target counts as underground when the director says so, or in the IN_MINE phase with
		// no sky above its head.
		final boolean underground = context.director().underground()
			|| (MineLearning.phase(context.target()) == MineJourney.Phase.IN_MINE
				&& !context.target().level().canSeeSky(context.target().blockPosition().above()));
		// Underground, the weights 3, 6 and 3 out of 12 give 25%, 50% and 25%.
		final int footsteps = underground ? 3 : WEIGHT_FOOTSTEPS;
		final int caveTone = underground ? 6 : WEIGHT_CAVE_TONE;
		final int settling = underground ? 3 : WEIGHT_SETTLING;
		final int total = footsteps + caveTone + settling;
		final int pick = random.nextInt(total);
		if (pick < footsteps) {
			return Cue.FOOTSTEPS;
		}
		if (pick < footsteps + caveTone) {
			return Cue.CAVE_TONE;
		}
		return Cue.SETTLING;
	}

	private static boolean playFootsteps(
		final ServerPlayer player, final ServerLevel level, final RandomSource random, final Vec3 learned
	) {
		// From an anchor only the bearing and horizontal distance are used. Height still comes
		// from the ground search around the player's feet.
		final float bearing = learned != null ? bearingTo(player, learned) : rearBearing(player, random);
		final double distance = learned != null
			? Math.hypot(learned.x - player.getX(), learned.z - player.getZ())
			: randomDistance(random);
		final Vec3 origin = groundedOrigin(player, level, bearing, distance);
		if (origin == null) {
			return false;
		}
		final int count = AmbientCueDefaults.FOOTSTEP_COUNT_MIN
			+ random.nextInt(AmbientCueDefaults.FOOTSTEP_COUNT_MAX - AmbientCueDefaults.FOOTSTEP_COUNT_MIN + 1);
		int delay = 0;
		for (int step = 0; step < count; step++) {
			// Continue roughly along the same bearing, moving farther from the player.
			final double stepDistance = AmbientCueDefaults.FOOTSTEP_STRIDE_BLOCKS * step;
			// Heading jitter is ±6 degrees.
			final float heading = bearing + (random.nextFloat() - 0.5F) * 12.0F;
			final Vec3 at = offsetHorizontally(origin, heading, stepDistance);
			// Stop at the first footstep without standable ground.
			final Holder<SoundEvent> stepSound = stepSoundAt(level, at);
			// Steps already scheduled still play.
			if (stepSound == null) {
				break;
			}
			final float pitch = Mth.lerp(random.nextFloat(), AmbientCueDefaults.FOOTSTEP_PITCH_MIN, AmbientCueDefaults.FOOTSTEP_PITCH_MAX);
			AmbientCueDispatcher.schedule(
				player,
				stepSound,
				SoundSource.BLOCKS,
				at,
				AmbientCueDefaults.FOOTSTEP_VOLUME,
				pitch,
				delay
			);
			delay += AmbientCueDefaults.FOOTSTEP_INTERVAL_TICKS_MIN
				+ random.nextInt(AmbientCueDefaults.FOOTSTEP_INTERVAL_TICKS_MAX - AmbientCueDefaults.FOOTSTEP_INTERVAL_TICKS_MIN + 1);
		}
		// The first step has delay 0 and every interval is at least 9, so delay > 0 exactly when
		// at least one step was sent.
		return delay > 0;
	}

	private static boolean playCaveTone(
		final ServerPlayer player, final ServerLevel level, final RandomSource random, final Vec3 learned
	) {
		final float bearing = rearBearing(player, random);
		final Vec3 base = offsetHorizontally(player.position(), bearing, randomDistance(random));
		// nextInt(6) puts the tone 0 to 5 blocks below the player's height.
		Vec3 at = base.subtract(0.0, random.nextInt(AmbientCueDefaults.CAVE_TONE_EXTRA_DEPTH), 0.0);
		// An anchor replaces the rear point entirely, height included.
		if (learned != null) {
			at = learned;
		}
		// The cave tone only needs a loaded position, not ground.
		if (!level.isLoaded(BlockPos.containing(at))) {
			return false;
		}
		final float pitch = Mth.lerp(random.nextFloat(), AmbientCueDefaults.CAVE_TONE_PITCH_MIN, AmbientCueDefaults.CAVE_TONE_PITCH_MAX);
		AmbientCueDispatcher.play(player, SoundEvents.AMBIENT_CAVE, SoundSource.AMBIENT, at, AmbientCueDefaults.CAVE_TONE_VOLUME, pitch);
		return true;
	}

	private static boolean playSettling(
		final ServerPlayer player, final ServerLevel level, final RandomSource random, final Vec3 learned
	) {
		final float bearing = learned != null ? bearingTo(player, learned) : rearBearing(player, random);
		final double distance = learned != null
			? Math.hypot(learned.x - player.getX(), learned.z - player.getZ())
			: randomDistance(random);
		final Vec3 at = groundedOrigin(player, level, bearing, distance);
		if (at == null) {
			return false;
		}
		final BlockPos below = BlockPos.containing(at).below();
		final BlockState landed = level.getBlockState(below);
		if (landed.isAir()) {
			return false;
		}
		final float pitch = Mth.lerp(random.nextFloat(), AmbientCueDefaults.SETTLING_PITCH_MIN, AmbientCueDefaults.SETTLING_PITCH_MAX);
		// Uses the fall sound of the block the origin stands on.
		AmbientCueDispatcher.play(player, wrap(landed.getSoundType().getFallSound()), SoundSource.BLOCKS, at, AmbientCueDefaults.SETTLING_VOLUME, pitch);
		return true;
	}

	/**
	 * A random bearing within the rear arc on either side of straight behind the
	 * player, never directly behind (see {@link AmbientCueDefaults#REAR_ARC_MIN_DEGREES}).
	 */
	private static float rearBearing(final ServerPlayer player, final RandomSource random) {
		return shoulderBearing(player.getYRot(), random.nextBoolean(), random.nextFloat());
	}

	/**
	 * The rear shoulder a cue takes: an angle in [{@code REAR_ARC_MIN_DEGREES},
	 * {@code REAR_ARC_DEGREES}] from straight behind, chosen by {@code roll}, on
	 * the side given by {@code side}, returned as a world bearing.
	 */
	static float shoulderBearing(final float playerYaw, final boolean side, final float roll) {
		// A roll of 0 gives 25° and a roll of 1 gives 55°. For yaw 0, side true and roll 0.5, the
		// result is 0 + 180 + 40 = 220. The result is not normalised; offsetHorizontally only
		// takes sin and cos of it.
		final float off = Mth.lerp(roll, AmbientCueDefaults.REAR_ARC_MIN_DEGREES, AmbientCueDefaults.REAR_ARC_DEGREES);
		return playerYaw + 180.0F + (side ? off : -off);
	}

	private static double randomDistance(final RandomSource random) {
		// A span of 7 gives distances from 6 up to, but not including, 13.
		final double span = AmbientCueDefaults.CUE_MAX_DISTANCE_BLOCKS - AmbientCueDefaults.CUE_MIN_DISTANCE_BLOCKS;
		return AmbientCueDefaults.CUE_MIN_DISTANCE_BLOCKS + random.nextDouble() * span;
	}

	/**
	 * Pure-horizontal offset on Minecraft's yaw-degrees convention: yaw 0 faces
	 * +Z (south), increasing yaw rotates toward -X (west), so a point {@code distance}
	 * out at {@code yaw} degrees lands at {@code from + (-sin(yaw)*distance, 0, cos(yaw)*distance)}.
	 */
	private static Vec3 offsetHorizontally(final Vec3 from, final float yawDegrees, final double distance) {
		final float yawRadians = yawDegrees * (float) (Math.PI / 180.0);
		return from.add(
			-Mth.sin(yawRadians) * distance,
			0.0,
			Mth.cos(yawRadians) * distance
		);
	}

	/**
	 * The bearing from the player to {@code point} — inverse of
	 * {@link #offsetHorizontally}'s convention.
	 */
	private static float bearingTo(final ServerPlayer player, final Vec3 point) {
		// A point straight at +Z gives atan2(0, +) = 0°, and a point at -X gives 90°, matching
		// offsetHorizontally.
		return (float) Math.toDegrees(Math.atan2(player.getX() - point.x, point.z - player.getZ()));
	}

	/**
	 * Projects {@code distance} blocks out along {@code bearing} and searches
	 * downward from two blocks above {@code player}'s feet, at most
	 * {@link AmbientCueDefaults#GROUND_PROBE_DEPTH} blocks, for the first spot a
	 * footstep could stand on. Returns {@code null} if none is found.
	 */
	private static Vec3 groundedOrigin(
		final ServerPlayer player,
		final ServerLevel level,
		final float bearing,
		final double distance
	) {
		final Vec3 horizontal = offsetHorizontally(player.position(), bearing, distance);
		final int blockX = Mth.floor(horizontal.x);
		final int blockZ = Mth.floor(horizontal.z);
		final int playerFeetY = Mth.floor(player.getY());
		final BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();

		// Start a couple of blocks above the player's own feet level in case the
		// ground rises, then search downward for the first usable floor.
		final int searchTop = playerFeetY + 2;
		for (int depth = 0; depth <= AmbientCueDefaults.GROUND_PROBE_DEPTH; depth++) {
			final int candidateFeetY = searchTop - depth;
			// Stops at the world's bottom, so the floor below a candidate never lies under minimum
			// height.
			if (candidateFeetY <= level.getMinY()) {
				return null;
			}
			cursor.set(blockX, candidateFeetY, blockZ);
			// An unloaded column ends the search instead of skipping ahead.
			if (!level.isLoaded(cursor)) {
				return null;
			}
			final BlockState below = level.getBlockState(cursor.below());
			// Air or liquid cannot be stood on, so the search continues one block lower.
			if (below.isAir() || below.liquid()) {
				continue;
			}
			final Vec3 candidate = new Vec3(blockX + 0.5, candidateFeetY, blockZ + 0.5);
			// Only a spot with free space at feet and head above the floor counts.
			if (stepSoundAt(level, candidate) != null) {
				return candidate;
			}
		}
		return null;
	}

	/**
	 * The step sound for standing at {@code feet} if that position is standable —
	 * non-air ground below, no fluid or collision at feet and head — or {@code null}
	 * otherwise or when any of those blocks is not loaded.
	 */
	private static Holder<SoundEvent> stepSoundAt(final ServerLevel level, final Vec3 feet) {
		final BlockPos floor = BlockPos.containing(feet).below();
		if (!level.isLoaded(floor) || !level.isLoaded(floor.above()) || !level.isLoaded(floor.above(2))) {
			return null;
		}
		for (int dy = 1; dy <= 2; dy++) {
			final BlockPos space = floor.above(dy);
			final BlockState state = level.getBlockState(space);
			// Both the feet and head blocks must hold no fluid and have an empty collision shape.
			if (!state.getFluidState().isEmpty() || !state.getCollisionShape(level, space).isEmpty()) {
				return null;
			}
		}
		final BlockState ground = level.getBlockState(floor);
		return ground.isAir() ? null : wrap(ground.getSoundType().getStepSound());
	}

	private static Holder<SoundEvent> wrap(final SoundEvent sound) {
		return BuiltInRegistries.SOUND_EVENT.wrapAsHolder(sound);
	}
}
