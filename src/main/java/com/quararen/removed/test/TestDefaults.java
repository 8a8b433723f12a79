package com.quararen.removed.test;

/**
 * Every tunable number used while a scenario runs, in one place. Two kinds
 * live here side by side: <strong>poll ceilings</strong> (upper bounds on how
 * long a step may wait) and <strong>physical judgements</strong> (tolerances
 * the assertions check against real motion).
 */
public final class TestDefaults {
    /**
     * Holds constants only, so it is never instantiated. Ticks assume the server's usual 20 per
     * second, so DEFAULT_TIMEOUT_TICKS (800) is 40 seconds and LONG_TIMEOUT_TICKS (1,300) is 65
     * seconds. Stage n sits at X = ORIGIN_BASE + n × ORIGIN_SPACING with Z = ORIGIN_BASE and Y =
     * SKY_Y. For example, index 2 is at X 2560, Y 220, Z 2048. A radius of 6 chunks spans 13
     * chunks, or 208 blocks. Against a spacing of 256 blocks, that leaves three unforced chunks
     * between neighbouring stages. Shrinking the spacing, or growing the radius past 7, makes
     * adjacent stages share force-loaded chunks.
     */
    private TestDefaults() {}

    // --------------------------------------------------------------------------
    // Stage and camera geometry.

    /** Open-sky Y for the test stage. */
    public static final int SKY_Y = 220;

    /** X and Z of the first stage; later stages step along X by {@link #ORIGIN_SPACING}. */
    public static final int ORIGIN_BASE = 2048;

    /** Distance between consecutive scenario stages along X. */
    public static final int ORIGIN_SPACING = 256;

    /** Chunk radius force-loaded around each stage. */
    public static final int FORCE_CHUNK_RADIUS = 6;

    // --------------------------------------------------------------------------
    // Poll ceilings (ticks).

    /** Default scenario timeout; batteries that wait a lot in one test set their own. */
    public static final int DEFAULT_TIMEOUT_TICKS = 800;

    /** Timeout for batteries whose individual steps take long. */
    public static final int LONG_TIMEOUT_TICKS = 1_300;

    /** Wait for a freshly teleported stage's chunks, entities and colliders to exist. */
    public static final int CHUNK_LOAD_WAIT_TICKS = 40;

    /** One server-client round-trip. */
    public static final int CLIENT_ROUNDTRIP_TICKS = 20;

    /** Budget for placing a tree-crossing scenario. */
    public static final int TREE_CROSSING_PLACE_TICKS = 200;

    /** The brain must look away within this many ticks of its sighting. */
    public static final int LOOK_AWAY_BUDGET_TICKS = 24;

    /** Budget for a line-of-sight vanish. */
    public static final int LOS_VANISH_BUDGET_TICKS = 24;

    /** The resting feet must leave the ground within this many ticks for a jump. */
    public static final int JUMP_BUDGET_TICKS = 80;

    /** Upper bound on a walked route across a stage. */
    public static final int PATH_BUDGET_TICKS = 160;

    /** Ticks allowed for landing on the stair stage. */
    public static final int STAIR_LAND_TICKS = 30;

    /** Budget for the cliff stage. */
    public static final int CLIFF_BUDGET_TICKS = 60;

    /** A brain whose feet stop changing in the air past this fails the no-freeze check. */
    public static final int AIR_FREEZE_FAIL_TICKS = 12;

    /** Wait before an observation is checked. */
    public static final int OBSERVE_WAIT_TICKS = 16;

    /** Poll ceiling for an observation. */
    public static final int OBSERVE_POLL_TIMEOUT_TICKS = 84;

    /** Poll ceiling for a removal. */
    public static final int REMOVE_POLL_TIMEOUT_TICKS = Math.max(4, 4) + 120;

    /** Short delay before an automatic departure. */
    public static final int SHORT_AUTO_DEPARTURE_TICKS = 40;

    /** Poll ceiling for a departure. */
    public static final int DEPART_POLL_TIMEOUT_TICKS = 160;

    /** Settle time for a watch before its checks run. */
    public static final int WATCH_SETTLE_TICKS = 20;

    /** Sampling window for a watcher's bounce. */
    public static final int WATCH_BOUNCE_SAMPLE_TICKS = 40;

    public static final int FRAME_BODY_TICKS = 12;

    /** Settle time before a tree crossing starts. */
    public static final int TREE_CROSSING_SETTLE_TICKS = 40;

    /** How long a look-away is held during a tree crossing. */
    public static final int TREE_CROSSING_LOOK_AWAY_HOLD_TICKS = 16;

    /** Settle time for a house pose. */
    public static final int HOUSE_POSE_SETTLE_TICKS = 40;

    /** Wait per bundle step. */
    public static final int BUNDLE_STEP_WAIT_TICKS = 180;

    /** Settle time after a light change. */
    public static final int LIGHT_SETTLE_TICKS = 10;

    public static final int PATHING_FLOOR = 16;

    public static final int PLACEMENT_FLOOR = 72;

    /** Poll ceiling for unseen checks. */
    public static final int UNSEEN_POLL_TIMEOUT_TICKS = 620;

    // --------------------------------------------------------------------------
    // Stage-relative distances (blocks).

    /** Minimum camera pull-back for overview shots. */
    public static final double WATCH_MIN_PULLBACK = 12.0D;

    /** Fraction of the measured marker span added to the pull-back. */
    public static final double WATCH_PULLBACK_SPAN_FACTOR = 0.75D;

    /** Eye lift above the measured body centre for overview shots. */
    public static final double WATCH_EYE_LIFT = 2.5D;

    /** Distance at which a watcher counts as left before the player arrives. */
    public static final double WATCH_LEFT_BEFORE_ARRIVAL = 10.0D;

    /** Allowed span of a watcher's bounce. */
    public static final double WATCH_BOUNCE_SPAN = 0.35D;

    /** Distance at which cover counts as near a watcher. */
    public static final double WATCH_COVER_NEAR = 6.0D;

    /** Additional distance for a crossing shot beyond its subject. */
    public static final double CROSSING_SHOT_PULLBACK = 14.0D;

    /** Minimum platform Z offset for a crossing shot. */
    public static final int CROSSING_SHOT_MIN_PLATFORM_Z = 3;

    /** Camera distance for first-person crossing shots. */
    public static final double CROSSING_FIRST_PERSON_DISTANCE = 20.0D;

    /** Fraction of the crossing at which first-person shots start. */
    public static final double CROSSING_FIRST_PERSON_START_WEIGHT = 0.22D;

    /** Distance to the bole at which a tree crossing counts as started. */
    public static final double TREE_CROSSING_START_BOLE_NEAR = 4.0D;

    /** Alignment tolerance for the walk of a tree crossing. */
    public static final double TREE_CROSSING_WALK_ALIGN = 0.45D;

    /** Radius of a tree-crossing bole. */
    public static final double TREE_CROSSING_BOLE_RADIUS = 2.2D;

    // --------------------------------------------------------------------------
    // Physical judgements (blocks / degrees).

    /** Slack for "the feet are resting on the floor". */
    public static final double GROUNDED_SLACK = 0.2D;

    /** A jump only counts if the brain rose at least this far off its resting level. */
    public static final double JUMP_LAND_MIN_RISE = 0.85D;

    /** Risers in the stair stage. */
    public static final int STAIR_STEPS = 4;

    /** Height of the cliff stage's drop. */
    public static final int CLIFF_DROP = 4;

    /** Slack when checking a watcher's alignment. */
    public static final float WATCH_ALIGN_SLACK_DEG = 2.0F;

    /** Angle within which a watcher counts as facing the player. */
    public static final float WATCH_FACE_PLAYER_DEG = 40.0F;

}
