/*
 * Tuning constants for room mapping, site evidence and zone detection, shared as static values by
 * the room classes.
 */
package com.quararen.removed.memory.place;

/**
 * Limits and evidence thresholds for room mapping.
 */
public final class RoomDefaults {
	public static final int MAX_FLOOR = 1024;
	public static final int MAX_RADIUS = 32;
	public static final int NODES_PER_SAMPLE = 128;
	public static final int ROOF_HEIGHT = 12;
	/**
	 * Caps the re-survey seeds that RoomAtlas.accept returns, so islands left over beyond this
	 * count get no seed.
	 */
	public static final int MAX_PENDING_SEEDS = 64;
	public static final int REFRESH_INTERVAL = 600;
	public static final int QUERY_RADIUS = 64;
	public static final double MAX_SITE_SUPPORT = 48.0D;
	public static final double CONTRADICTING_ACTION_FACTOR = 0.9D;
	public static final double SWITCH_RATIO = 1.25D;
	public static final double SWITCH_MARGIN = 4.0D;

	public static final int MAX_MENU_SLOTS = 256;
	public static final int MAX_ZONE_CANDIDATES = 24;
	public static final int MAX_ZONES = 4;
	public static final int MIN_ZONE_FLOOR = 9;
	public static final int DIVIDER_RUN = 2;

	public static final double MIXED_USE_CONFIDENCE = 0.85D;
	public static final double ARCHITECTURE_CONFIDENCE = 0.85D;
	public static final double ZONE_CONFIDENCE = 0.8D;

	private RoomDefaults() {}
}
