package com.quararen.removed.director;

/**
 * Numeric defaults for the director's tuning knobs, kept in one place so {@link TensionModel},
 * {@link EventSelector} and {@link HerobrineDirector} do not hardcode numbers inline. Constants
 * named {@code *_TICKS} are measured in game ticks.
 */
public final class DirectorDefaults {

    /**
     * Constants only; never instantiated.
     */
    private DirectorDefaults() {
    }

    // --- Evaluation cadence --------------------------------------------------------------

    /**
     * How often the director re-evaluates players, in server ticks. {@value} ticks is ~3 seconds
     * (20 ticks/sec).
     */
    public static final int EVALUATION_INTERVAL_TICKS = 60;

    // --- Tension model ---

    public static final double TENSION_MIN = 0.0;
    /**
     * The tension thresholds, gates, ceilings and bands below are on this 0..1 scale.
     */
    public static final double TENSION_MAX = 1.0;

    // --- Introduction phase ------------------------------------------

    /** Play time (ticks) at which the introduction phase begins. */
    public static final long INTRODUCTION_START_PLAY_TICKS = 144_000L;

    /** Play time (ticks) by which the introduction phase is expected to be complete. */
    public static final long INTRODUCTION_TARGET_PLAY_TICKS = 288_000L;

    /** Sighting eligibility used during the introduction phase. */
    public static final double INTRODUCTION_SIGHTING_ELIGIBILITY = 12.0;

    /** One-in-N odds of a deliberate watcher during the introduction phase. */
    public static final int DELIBERATE_WATCHER_ONE_IN = 8;

    /** Reference session length (ticks) used for pacing. */
    public static final long PACING_REFERENCE_SESSION_TICKS = 288_000L;

    /** Floor tension relaxes toward. */
    public static final double TENSION_TARGET_FLOOR = 0.06;

    /** Half-life of tension's relaxation, on the playtime clock. */
    public static final double TENSION_RELAX_HALF_LIFE_TICKS = 24000.0;

    /** Half-life of a tension spike's relaxation, on the playtime clock. */
    public static final double TENSION_SPIKE_RELAX_HALF_LIFE_TICKS = 3600.0;

    /** Longest single {@link TensionModel#tick} stride (ticks) — a long unload gap must not jump tension hours at once. */
    public static final long TENSION_MAX_PLAY_DELTA_TICKS = 200L;

    /** The shared tension cycle's period, in playtime ticks. */
    public static final long TENSION_CYCLE_PERIOD_TICKS = 6_480_000L;

    /**
     * At 20 ticks per second, the cycle period above (6,480,000 ticks) is 90 hours of play.
     */
    public static final double TENSION_CYCLE_AMPLITUDE = 0.62;

    public static final double TENSION_CYCLE_SHARPNESS = 2.2;

    // --- Slow oscillation layered onto the primary cycle (see TensionModel) ---

    public static final long TENSION_CYCLE_SUB_PERIOD_TICKS = 936_000L;

    public static final int TENSION_CYCLE_INITIAL_PHASE_SPREAD_DIVISOR = 6;

    /**
     * The sub-period above (936,000 ticks) is 13 hours of play.
     */
    public static final double TENSION_CYCLE_SUB_AMPLITUDE = 0.1;

    // --- Tension stimuli ---

    public static final double TENSION_STIMULUS_MAX = 0.18;

    public static final double TENSION_STIMULUS_HALF_CREDIT = 3.0;

    /**
     * 72,000 ticks is one hour of play.
     */
    public static final double TENSION_STIMULUS_HALF_LIFE_TICKS = 72000.0;

    public static final double TENSION_CREDIT_NEW_CHUNK = 0.05;

    public static final double TENSION_CREDIT_EXPLORING_PER_EVAL = 0.002;

    public static final double TENSION_CREDIT_ADVANCEMENT = 0.40;

    /** Poll the advancement-burst stat every ~1 minute of play. */
    public static final long TENSION_ADVANCEMENT_POLL_INTERVAL_TICKS = 1200L;

    /** Minimum advancements earned during one poll interval for it to count as a "burst". */
    public static final int TENSION_ADVANCEMENT_BURST_COUNT = 3;

    // --- Tension spikes ---

    public static final double TENSION_SPIKE_MAGNITUDE = 0.70;

    /**
     * 72,000 ticks is 1 hour. The refractory below (216,000 ticks) is 3 hours, and the minimum
     * spike interval (576,000 ticks) is 8 hours.
     */
    public static final long TENSION_SPIKE_DURATION_TICKS = 72000L;

    public static final long TENSION_SPIKE_REFRACTORY_TICKS = 216000L;

    public static final double TENSION_SPIKE_REFRACTORY_CEILING = 0.20;

    public static final long TENSION_SPIKE_MIN_INTERVAL_TICKS = 576000L;

    public static final int TENSION_SPIKE_DEEP_Y = -32;

    // --- Calm windows and event drops ---

    public static final double TENSION_CALM_CEILING = 0.18;

    /**
     * 120,000 ticks is 100 minutes. The evidence window below (24,000 ticks) is 20 minutes.
     */
    public static final long TENSION_CALM_AFTER_SIGHTING_TICKS = 120000L;

    public static final long TENSION_CALM_AFTER_EVIDENCE_TICKS = 24000L;

    public static final long TENSION_CALM_AFTER_AMBIENT_TICKS = 0L;

    public static final double TENSION_DROP_AFTER_EVENT = 0.1;

    public static final double TENSION_DROP_SCALE_SIGHTING = 3.5;

    public static final double TENSION_DROP_SCALE_EVIDENCE = 1.2;

    public static final double TENSION_DROP_SCALE_AMBIENT = 0.3;

    // --- Tension eligibility ---

    public static final double TENSION_ELIGIBILITY_MIN = 0.25;

    public static final double TENSION_ELIGIBILITY_MAX = 1.0;

    public static final double TENSION_SIGHTING_KNEE = 0.45;

    public static final double TENSION_SIGHTING_EXPONENT = 3.0;

    public static final double TENSION_SIGHTING_ELIGIBILITY_MAX = 1.0;

    public static final double TENSION_SIGHTING_ELIGIBILITY_FLOOR = 0.01;

    // --- Comfort band ---

    public static final double TENSION_PHENOMENON_GATE = 0.50;

    public static final double TENSION_PHENOMENON_ELIGIBILITY_FLOOR = 0.0;

    /**
     * Entry sits above TENSION_PANIC_EXIT (0.72 against 0.45). Keep that order, or entering and
     * leaving collapse onto one threshold.
     */
    public static final double TENSION_PANIC_ENTER = 0.72;

    public static final double TENSION_PANIC_EXIT = 0.45;

    public static final double TENSION_PANIC_SIGHTING_BONUS = 1.6;

    public static final double TENSION_PANIC_AMBIENT_BONUS = 1.25;

    public static final double TENSION_CALM_BAND_MAX = 0.35;

    public static final double TENSION_CALM_SIGHTING_DAMP = 0.50;

    // --- Cooldown (game-time ticks) ---

    public static final long COOLDOWN_ANY_EVENT_TICKS = 900L;

    /**
     * 36,000 ticks is 30 minutes. The any-event cooldown above (900 ticks) is 45 seconds.
     */
    public static final long COOLDOWN_SIGHTING_TICKS = 36000L;

    /** Minimum raw playtime ticks between sky-watcher manifestations for the same player. */
    public static final long SKY_WATCHER_MIN_INTERVAL_TICKS = 192_000L;

    /** Minimum raw playtime ticks between window-sighting manifestations for the same player. */
    public static final long WINDOW_SIGHTING_MIN_INTERVAL_TICKS = 288_000L;

    /** Minimum raw playtime ticks between stripped-tree manifestations for the same player. */
    public static final long STRIPPED_TREE_MIN_INTERVAL_TICKS = 72_000L;

    /**
     * Minimum raw playtime ticks between sealed-tunnel manifestations for the same player, matching
     * {@link #STRIPPED_TREE_MIN_INTERVAL_TICKS}.
     */
    public static final long SEALED_TUNNEL_MIN_INTERVAL_TICKS = 72_000L;

    /**
     * 1,800 ticks is 90 seconds. The evidence cooldown below (12,000 ticks) is 10 minutes.
     */
    public static final long COOLDOWN_AMBIENT_TICKS = 1800L;

    public static final long COOLDOWN_EVIDENCE_TICKS = 12000L;

    // --- Family weights ---

    public static final double FAMILY_WEIGHT_AMBIENT = 1.0;

    public static final double FAMILY_WEIGHT_SIGHTING = 1.0;

    public static final double FAMILY_WEIGHT_PHENOMENON = 1.0;

    public static final double FAMILY_WEIGHT_EVIDENCE = 1.0;

    /**
     * EventSelector multiplies NO_EVENT_BASE_WEIGHT by this while a calm window is open or a major
     * event was recent. 4,000 × 4 = 16,000, so candidates weighing 160 in total fire on about 1%
     * of rolls instead of about 3.8%.
     */
    public static final double CALM_NONE_WEIGHT_MULTIPLIER = 4.0;

    // --- Suppression ---

    public static final long SUPPRESSION_WINDOW_TICKS = 72000L;

    /**
     * A 12,000-tick half-life is 10 minutes of play.
     */
    public static final double SUPPRESSION_RECOVERY_HALF_LIFE_TICKS = 12000.0;

    public static final double SUPPRESSION_RECOVERY_TENSION_FACTOR = 0.35;

    public static final double SUPPRESSION_MIN_FACTOR = 0.02;

    public static final double SUPPRESS_ONSCREEN_ONSCREEN = 0.95;

    public static final double SUPPRESS_ONSCREEN_EVIDENCE = 0.50;

    public static final double SUPPRESS_ONSCREEN_AMBIENT = 0.30;

    public static final double SUPPRESS_EVIDENCE_EVIDENCE = 0.85;

    public static final double SUPPRESS_EVIDENCE_ONSCREEN = 0.40;

    public static final double SUPPRESS_EVIDENCE_AMBIENT = 0.20;

    public static final double SUPPRESS_AMBIENT_AMBIENT = 0.60;

    public static final double SUPPRESS_AMBIENT_OTHER = 0.10;

    // --- No-event option ---

    public static final double NO_EVENT_BASE_WEIGHT = 4000.0;

    // --- Context adjustments ---

    public static final double NEARBY_PLAYER_RANGE_BLOCKS = 48.0;

    /**
     * Eight chunks is 128 blocks at 16 blocks per chunk.
     */
    public static final int EXPLORING_HOME_MIN_CHUNK_DISTANCE = 8;

    public static final double CTX_ISOLATED_SIGHTING = 1.25;

    public static final double CTX_ISOLATED_AMBIENT = 1.10;

    public static final double CTX_EXPLORING_SIGHTING = 1.20;

    public static final double CTX_UNDERGROUND_AMBIENT = 1.10;

    public static final double CTX_RETURNING_HOME_EVIDENCE = 1.15;

    public static final double CTX_RETURNING_HOME_SIGHTING = 1.08;

    public static final double CTX_NIGHT_AMBIENT = 1.10;

    public static final double CTX_NIGHT_SIGHTING = 1.05;

    public static final double CTX_STORM = 1.08;

    /**
     * Below 1.0, so this lowers any weight it multiplies: 10 becomes 3.5.
     */
    public static final double CTX_MULTI_PLAYER_SIGHTING = 0.35;

    public static final double CTX_RECENT_MAJOR_EVENT = 0.15;

    // --- Repetition penalty ---

    public static final long REPETITION_WINDOW_TICKS = 18000L;

    /**
     * 18,000 ticks is 15 minutes.
     */
    public static final double REPETITION_SAME_EVENT_FACTOR = 0.30;

    public static final int REPETITION_LOCATION_BLOCK_RADIUS = 32;

    public static final double REPETITION_SAME_LOCATION_FACTOR = 0.50;

    /**
     * Window for the "same nearby player" repetition penalty: how recently a past event must have
     * happened near the SAME companion to dampen repeating that category against that player right
     * now. Shorter than the general repetition window.
     */
    public static final long REPETITION_PLAYER_WINDOW_TICKS = 6_000L;

    /**
     * The window above (6,000 ticks) is 5 minutes.
     */
    public static final double REPETITION_SAME_PLAYER_FACTOR = 0.70;

    /**
     * How recent a past SIGHTING must be to count as part of a short clustered run of sightings near
     * the same companion — {@link #REPETITION_SIGHTING_CLUSTER_THRESHOLD} or more recent sightings
     * inside this window apply the cluster penalty below.
     */
    public static final long SHORT_SIGHTING_CLUSTER_TICKS = 7_200L;

    /**
     * How many recent (within {@link #SHORT_SIGHTING_CLUSTER_TICKS}) sightings near the same
     * companion it takes to trigger {@link #REPETITION_SIGHTING_CLUSTER_FACTOR}.
     */
    public static final int REPETITION_SIGHTING_CLUSTER_THRESHOLD = 1;

    /** A cluster of recent sightings is a much stronger "don't do this again right now" signal than a single isolated one. */
    public static final double REPETITION_SIGHTING_CLUSTER_FACTOR = 0.20;

    public static final double REPETITION_MIN_FACTOR = 0.05;
}
