package com.quararen.removed.multiplayer;

/**
 * Tunable constants for the multiplayer systems, kept in one place.
 */
public final class MultiplayerDefaults {
    private MultiplayerDefaults() {
    }

    // -- isolation ---------------------------------------------------------

    /**
     * A player is "isolated" while no other player is within this many blocks
     * (3 chunks).
     */
    public static final double ISOLATION_RANGE_BLOCKS = 48.0D;

    /** Radius within which a player counts as a potential observer. */
    public static final double POTENTIAL_OBSERVER_RANGE_BLOCKS = 64.0D;

    /**
     * More potential observers than this makes a sighting ambiguous: it is
     * not attributed to any one player.
     */
    public static final int MAX_OBSERVERS_FOR_AMBIGUOUS_SIGHTING = 1;

    // -- global activity regions -------------------------------------------

    /** Cap on the global group-region list. */
    public static final int GLOBAL_REGIONS_MAX = 24;

    /**
     * Two per-player regions of the same {@link com.quararen.removed.memory.ActivityRegion.RegionKind}
     * in the same dimension fold into one {@link com.quararen.removed.memory.GroupActivityRegion}
     * when their centres are within
     * {@code radius_chunks_a + radius_chunks_b + MERGE_DISTANCE_CHUNKS} chessboard chunks.
     */
    public static final int GLOBAL_REGION_MERGE_DISTANCE_CHUNKS = 2;

    /** "Near" padding in chunks for group-region membership tests. */
    public static final int GLOBAL_REGION_NEAR_PAD_CHUNKS = 1;

    /** Interval in ticks between global region recomputations. */
    public static final int GLOBAL_REGION_RECOMPUTE_INTERVAL_TICKS = 1200;

    /**
     * A group region must carry at least this many contributing players to
     * count as a group congregation.
     */
    public static final int GROUP_CONGREGATION_MIN_PLAYERS = 2;

    /** The {@code group_congregation} context value. */
    public static final double CTX_GROUP_CONGREGATION_SIGHTING = 0.45D;

    // -- manifestations ----------------------------------------------------

    /**
     * Maximum simultaneously-active manifestation slots, world-wide — one
     * Herobrine at a time.
     */
    public static final int MAX_CONCURRENT_MANIFESTATIONS = 1;

    /**
     * When {@code true}, up to
     * {@link #MAX_CONCURRENT_MANIFESTATIONS_FAR_APART} manifestations may run
     * at once provided their anchors are at least
     * {@link #FAR_APART_MIN_SEPARATION_BLOCKS} apart.
     *
     * <p>Not {@code final}, so javac cannot fold call sites to a compile-time
     * constant and the setting can change at runtime.</p>
     */
    public static volatile boolean allowFarApartConcurrent = false;

    /**
     * Used only while allowFarApartConcurrent is true.
     */
    public static final int MAX_CONCURRENT_MANIFESTATIONS_FAR_APART = 2;
    /**
     * Same dimension only, compared as a strict squared distance.
     */
    public static final double FAR_APART_MIN_SEPARATION_BLOCKS = 512.0D;

    /** Whether sightings may be shared between several viewers. */
    public static volatile boolean sharedSightingsEnabled = true;

    // -- viewers -----------------------------------------------------------

    /** Range within which other players may be picked as shared viewers. */
    public static final double SHARED_VIEWER_RANGE_BLOCKS = 48.0D;

    /** Hard maximum distance for a shared viewer. */
    public static final double SHARED_VIEWER_MAX_DISTANCE_BLOCKS = 72.0D;

    /** Cap on how many viewers a single manifestation may have. */
    public static final int MAX_VIEWERS_PER_MANIFESTATION = 4;

    /**
     * Shared sightings are not used when more than this many players could
     * observe the manifestation point.
     */
    public static final int MAX_OBSERVERS_FOR_SHARED_SIGHTING = 6;

    /** Viewer-scope weights: solo, subset and all-nearby. */
    public static final double VIEWER_SCOPE_SOLO_WEIGHT = 0.7D;
    /**
     * The three scope weights add up to 1.0.
     */
    public static final double VIEWER_SCOPE_SUBSET_WEIGHT = 0.2D;
    public static final double VIEWER_SCOPE_ALL_NEARBY_WEIGHT = 0.1D;

    // -- manifestation slot lifecycle --------------------------------------

    /**
     * Ticks a slot awaiting placement is kept with no report before it times
     * out.
     */
    public static final int PLACEMENT_REPORT_TIMEOUT_TICKS = 200;

    /**
     * Ticks a placed ({@code ACTIVE}) slot is kept with no new reports from
     * any of its viewers before it times out.
     */
    public static final int ACTIVE_SLOT_TIMEOUT_TICKS = 3000;

    /**
     * Timeout for slots started by the manifest command — shorter than
     * {@link #ACTIVE_SLOT_TIMEOUT_TICKS}.
     */
    public static final int DEV_SLOT_TIMEOUT_TICKS = 2400;
}
