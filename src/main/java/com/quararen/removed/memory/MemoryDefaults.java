package com.quararen.removed.memory;

/**
 * Central tuning — bump {@link #SCHEMA_VERSION} when persisted CODEC shape or defaults change.
 */
public final class MemoryDefaults {
    /**
     * Holds constants only. Tick values assume 20 ticks per second: 100 ticks is 5 s, 1200 is 1
     * min, and 6000 is 5 min. The 24,000-tick half-life is 20 min, after which a score of 8.0 has
     * decayed to 4.0.
     */
    private MemoryDefaults() {
    }

    /** Schema version for {@link HerobrineWorldState} Codec. */
    public static final int SCHEMA_VERSION = 10;

    /**
     * Player archive is <em>never</em> deleted for offline or inactivity (Herobrine must remember everyone).
     * Periodic merges/prunes only affect heatmap internals — never the player map.
     */
    public static final boolean PRESERVE_PLAYER_ARCHIVE = true;

    /**
     * Cap on distinct players kept in one world file; not an expected player count.
     */
    public static final int PLAYERS_MAX = 64;

    // ------------------------------------------------------------------ heatmap

    /** Ticks between chunk sample attempts per player (~5 s). */
    public static final int HEATMAP_SAMPLE_INTERVAL_TICKS = 100;

    /** Soft cap on tracked chunks per dimension; coldest entries evicted when exceeded. */
    public static final int HEATMAP_MAX_CHUNKS_PER_DIMENSION = 128;

    /** Drop entries whose decayed score falls below this. */
    public static final double HEATMAP_MIN_SCORE = 0.25;

    /** Linear score increment per successful sample. */
    public static final double HEATMAP_SAMPLE_INCREMENT = 1.0;

    /** Exponential half-life in ticks (~20 min playtime). */
    public static final long HEATMAP_DECAY_HALF_LIFE_TICKS = 24_000L;

    /** How often {@link HeatmapDecay} may prune the online players' heatmaps (ticks). */
    public static final long HEATMAP_BULK_PRUNE_INTERVAL_TICKS = 6_000L;

    // ------------------------------------------------------------------ events

    /** Ring buffer cap for {@link EventHistory}. */
    public static final int EVENT_HISTORY_MAX = 64;

    // ------------------------------------------------------------------ regions

    public static final int REGIONS_MAX_PER_PLAYER = 12;

    /** Recompute derived regions roughly this often (ticks). */
    public static final int REGION_RECOMPUTE_INTERVAL_TICKS = 1200;

    /** Max blocks inspected inside a tiny neighborhood for classification. */
    public static final int REGION_CLASSIFY_BLOCK_BUDGET = 48;

    /** Minimum heat for a component to exist. */
    public static final double REGION_SEED_MIN_SCORE = 8.0;

    public static final int REGION_CLUSTER_RADIUS = 2;

    /** Default radius for operator-seeded regions (chunks). */
    public static final int OPERATOR_REGION_RADIUS_CHUNKS = 0;

    /** Score given to operator-seeded regions. */
    public static final double OPERATOR_REGION_SCORE = 32.0;
}
