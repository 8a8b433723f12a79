package com.quararen.removed.config;

/**
 * Defaults for the busy sighting system.
 *
 * Distances in blocks; durations in ticks (20 Hz).
 */
public final class BusySightingDefaults {
  /**
   * The policy compares strictly, so exactly 18 blocks is not close and exactly 150 is still in
   * the scene.
   */
  private BusySightingDefaults() {}

  /** Chance of a busy sighting. */
  public static final double CHANCE = 0.50d;

  /** Below this distance the sighting counts as close. */
  public static final double CLOSE_DISTANCE = 18.0d;

  /** Beyond this distance the sighting is no longer part of the scene. */
  public static final double SCENE_DISTANCE = 150.0d;

  /** Ticks an unobserved sighting may last. */
  public static final int UNSEEN_TIMEOUT_TICKS = 3600;   // 3 minutes

  /** Range for how long an observed sighting is held before withdrawing. */
  public static final int OBSERVED_HOLD_MIN = 240;   // 12 s
  /**
   * At 20 Hz the hold is 12 to 24 seconds. MIN is below MAX.
   */
  public static final int OBSERVED_HOLD_MAX = 480;   // 24 s

  /** Heartbeat interval in ticks. */
  public static final int HEARTBEAT_TICKS = 100;     //  5 s

  /** Number of view directions examined. */
  public static final int VIEW_DIRECTIONS = 8;

  /** Number of vista candidates. */
  public static final int VISTA_CANDIDATES = 8;

  /** Nearest vista candidate distance. */
  public static final int VISTA_NEAR = 16;
  /** Farthest vista candidate distance. */
  public static final int VISTA_FAR = 48;
  /** Step between vista candidate distances. */
  public static final int VISTA_STEP = 16;
  /** Vertical drop allowed for a vista. */
  public static final int VISTA_DROP = 8;

  /** Sample counts used when checking a vista for water and trees. */
  public static final int VISTA_WATER_SAMPLES = 4;
  public static final int VISTA_TREE_SAMPLES = 3;

  /** Weight of the vista score. */
  public static final double VISTA_SCORE_WEIGHT = 0.35d;

  /** Range for the delay between paces. */
  public static final int PACE_DELAY_MIN = 240;
  /**
   * 240 to 600 ticks is 12 to 30 seconds between paces.
   */
  public static final int PACE_DELAY_MAX = 600;
  /** Distance covered by one pace. */
  public static final double PACE_DISTANCE = 1.2d;
  /** Pace speed. */
  public static final double PACE_SPEED = 0.035d;
  /** Head sweep amplitude. */
  public static final float HEAD_SWEEP = 9.0f;
  /** Period of the head sweep in ticks. */
  public static final float HEAD_SWEEP_TICKS = 100.0f;
}
