package com.quararen.removed.config;

/**
 * Reaction tuning defaults.
 */
public final class ReactionDefaults {
	private ReactionDefaults() {}

	/** Fluster response scheduling. */
	public static final long FLUSTER_COOLDOWN = 288_000L; // 12 in-game days
	/**
	 * 12,000 ticks is 10 minutes at 20 Hz, which is half of a 24,000-tick in-game day.
	 */
	public static final long FLUSTER_WINDOW = 12_000L;
	public static final double FLUSTER_WEIGHT = 500.0;

	/** Number of fluster appearances. */
	public static final int FLUSTER_APPEARANCES = 12;
	/** Range for the gap between fluster appearances. */
	public static final int FLUSTER_GAP_MIN = 7;
	/**
	 * With 12 appearances there are 11 gaps, so first to last spans 77 to 143.
	 */
	public static final int FLUSTER_GAP_MAX = 13;
	/** Distance band for fluster appearances. */
	public static final double FLUSTER_MIN_DISTANCE = 12.0;
	public static final double FLUSTER_MAX_DISTANCE = 24.0;

	/** Surge window in ticks. */
	public static final long SURGE_WINDOW = 1_200L; // 60 s

	/** The surge peak, kept below 1.0. */
	public static final double SURGE_PEAK = 0.995;

	/** Impulse added per provocation. */
	public static final double PROVOCATION_IMPULSE = 0.08;

	/** Impact thresholds per action kind. */
	public static final int TREES = 64;
	/**
	 * Landscaping needs four times the impact of tree cutting or a tall build.
	 */
	public static final int LANDSCAPING = 256;
	public static final int TALL_BUILD = 64;

	/** Build height counted as tall. */
	public static final int BUILD_HEIGHT = 24;

	/** Window in which a reaction belongs to an action. */
	public static final long ACTION_WINDOW = 12_000L; // 10 min

	/** Memory window. */
	public static final long MEMORY_WINDOW = 72_000L; // 1 hour

	/** Minimum ticks between two responses. */
	public static final long RESPONSE_COOLDOWN = 144_000L; // 6 in-game days

	/**
	 * Impact threshold for an action kind; unknown kinds return
	 * {@link Integer#MAX_VALUE}.
	 */
	public static int threshold(String kind) {
		// Kinds match exactly and case-sensitively, and a null kind throws. Returning MAX_VALUE
		// means an unknown kind is met only at that count.
		return switch (kind) {
			case "tree_cutting" -> TREES;
			case "landscaping" -> LANDSCAPING;
			case "tall_build" -> TALL_BUILD;
			default -> Integer.MAX_VALUE;
		};
	}
}
