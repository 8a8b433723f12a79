package com.quararen.removed.event;

/**
 * Tuning for {@link AmbientUneaseEvent}: distances, counts, timing and
 * loudness of its cues, kept in one place.
 */
public final class AmbientCueDefaults {

	private AmbientCueDefaults() {
	}

	/** Nearest a cue may be placed from the player, in horizontal blocks. */
	public static final double CUE_MIN_DISTANCE_BLOCKS = 6.0;

	/** Farthest a cue may be placed from the player, in horizontal blocks. */
	public static final double CUE_MAX_DISTANCE_BLOCKS = 13.0;

	/**
	 * Outer edge of the rear arc: a cue lands at most this many degrees to
	 * either side of straight behind the player.
	 */
	public static final float REAR_ARC_DEGREES = 55.0F;

	/**
	 * Inner edge of the rear arc, measured from straight behind, so a cue never
	 * lands directly behind the player.
	 */
	public static final float REAR_ARC_MIN_DEGREES = 25.0F;

	/** Vertical spread allowance for cue placement, in blocks. */
	public static final int CUE_VERTICAL_JITTER = 2;

	/**
	 * Max blocks searched downward when landing a cue on a real, walkable
	 * surface; if none is found, the cue is skipped.
	 */
	public static final int GROUND_PROBE_DEPTH = 5;

	/** Inclusive range of footstep sounds in one trailing-footsteps cue. */
	public static final int FOOTSTEP_COUNT_MIN = 2;
	/**
	 * Must not be below FOOTSTEP_COUNT_MIN. The count is MIN + nextInt(MAX - MIN + 1), so 2 and 4
	 * give 2, 3 or 4 steps.
	 */
	public static final int FOOTSTEP_COUNT_MAX = 4;

	/** Ticks (20/sec) between successive footsteps in a trailing cue, inclusive range. */
	public static final int FOOTSTEP_INTERVAL_TICKS_MIN = 9; // 0.45s
	/**
	 * Must not be below the minimum. With 9 and 14, the last of four steps lands 27 to 42 ticks
	 * after the first.
	 */
	public static final int FOOTSTEP_INTERVAL_TICKS_MAX = 14; // 0.70s

	/** Horizontal step between footsteps in a trailing cue, in blocks. */
	public static final double FOOTSTEP_STRIDE_BLOCKS = 0.9;

	/** Loudness and pitch range of the trailing-footsteps cue. */
	public static final float FOOTSTEP_VOLUME = 0.55F;
	/**
	 * Pitch is chosen by lerp with a uniform roll between MIN and MAX.
	 */
	public static final float FOOTSTEP_PITCH_MIN = 0.82F;
	public static final float FOOTSTEP_PITCH_MAX = 0.96F;

	/** Loudness and pitch range of the distant cave-tone cue. */
	public static final float CAVE_TONE_VOLUME = 0.7F;
	/**
	 * Same lerp as the footstep pitch.
	 */
	public static final float CAVE_TONE_PITCH_MIN = 0.78F;
	public static final float CAVE_TONE_PITCH_MAX = 0.94F;

	/**
	 * Bound on how far below the player's feet the cave tone sits, in blocks
	 * (exclusive), so it sounds like it comes from somewhere underground.
	 */
	public static final int CAVE_TONE_EXTRA_DEPTH = 6;

	/** Loudness and pitch range of the settling-block cue. */
	public static final float SETTLING_VOLUME = 0.5F;
	/**
	 * Same lerp as the footstep pitch.
	 */
	public static final float SETTLING_PITCH_MIN = 0.72F;
	public static final float SETTLING_PITCH_MAX = 0.9F;

	/** Hard cap on queued, not-yet-played cue sounds across all players. */
	public static final int MAX_QUEUED_CUES = 64;
}
