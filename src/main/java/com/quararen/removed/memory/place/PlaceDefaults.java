/*
 * Holds the tuning constants shared by the place-memory code: cell sizes, scan volume and rate,
 * query limits, relevance factors and trace timings, with spans of days written as multiples of
 * 24,000 ticks.
 */
package com.quararen.removed.memory.place;

public final class PlaceDefaults {
    /**
     * nearbyCells steps its probe grid by CELL_WIDTH on x and z and by CELL_HEIGHT on y.
     */
    public static final int CELL_WIDTH = 8;
    public static final int CELL_HEIGHT = 4;
    public static final int SAMPLE_INTERVAL = 100;
    public static final int PLAYERS_PER_TICK = 2;
    /**
     * With SCAN_VERTICAL this gives a scan cube of 17 x 13 x 17 = 3757 offsets, so at SCAN_BLOCKS
     * per sample a full sweep takes 20 samples, the last one partial.
     */
    public static final int SCAN_RADIUS = 8;
    public static final int SCAN_VERTICAL = 6;
    public static final int SCAN_BLOCKS = 192;
    public static final int REVALIDATE_COUNT = 16;

    public static final int CONTEXT_RADIUS = 12;
    public static final int DOOR_ROUTINE_USES = 3;
    public static final int BASEMENT_BURIED_SIDES = 2;
    public static final int BASEMENT_SURFACE_PROBES = 12;
    public static final int ROOM_REFERENCE_LIMIT = 8;

    public static final int MAX_TARGET_CANDIDATES = 24;
    /**
     * Caps how many stored entries one PlaceMap.visit call hands out, however large the radius.
     */
    public static final int QUERY_LANDMARK_BUDGET = 4096;
    public static final int TARGET_RADIUS = 64;

    public static final int MIN_FAMILIAR_SAMPLES = 12;
    /**
     * Fourteen days of 24,000 ticks, 336,000 ticks in all.
     */
    public static final long RECENT_HALF_LIFE = 24_000L * 14L;
    public static final double EXAMINE_CHANCE = 0.35;
    public static final int HOME_APPROACH_SAMPLES = 2;
    public static final int HOME_APPROACH_RADIUS = 48;
    public static final int HOME_ARRIVAL_TICKS = 600;
    public static final double HOME_APPROACH_PROGRESS = 2.0;
    public static final double PLACE_ROLE_BIAS = 1.25;
    public static final double PLACE_ARRIVAL_BIAS = 1.3;
    public static final int PLACE_REPEAT_RADIUS = 12;
    public static final long PLACE_REPEAT_RECOVERY = 24_000L * 2L;
    public static final double PLACE_REPEAT_FLOOR = 0.3;
    public static final double ANCHOR_RADIUS = 14.0;
    public static final int EXAMINE_ACKNOWLEDGE_TICKS = 24;
    public static final int EXAMINE_LEAVE_TICKS = 80;

    public static final int TRACE_STAGE_GAP = 2 * 24_000;
    public static final int TRACE_LIFETIME = 8 * 24_000;
    public static final int TRACE_STAGES = 3;
    public static final int TRACE_MAINTENANCE_BUDGET = 8;
    public static final long TRACE_SITE_COOLDOWN = 24L * 24_000;

    private PlaceDefaults() {
    }
}
