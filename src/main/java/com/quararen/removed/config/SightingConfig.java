package com.quararen.removed.config;

/**
 * Tunable knobs for where and how the entity is allowed to exist relative to the player.
 *
 * <p>{@link #AUTO_DEPARTURE_MIN_TICKS}/{@link #AUTO_DEPARTURE_MAX_TICKS} bound how long a sighting
 * lingers before it leaves on its own.
 */
public final class SightingConfig {
    /** Nothing spawns/resumes inside a player's personal space. */
    public static final double MIN_DISTANCE = 20.0;
    /** Preferred upper bound of the engagement distance band. */
    public static final double PREFERRED_MAX_DISTANCE = 56.0;
    /** Hard upper bound for a sighting; larger search radii only drive scouting, not spawns. */
    public static final double MAX_DISTANCE = 288.0;

    /**
     * The number of bearings sampled per scan. Spread over a full circle, 16 bearings fall 22.5
     * degrees apart.
     */
    public static final int RADIAL_SAMPLES = 16;
    public static final int DISTANCE_SAMPLES = 7;
    /**
     * Extra spawn candidates sampled in the far band, used only for distant scout yields or when
     * the normal nearer-first sample set finds no viable fade-in.
     */
    public static final int FAR_DISTANCE_SAMPLES = 4;
    /**
     * Slant-span floor for a distant scout fade-in: the candidate's travel band must span at least
     * this over its companion bucket. The entity fades in somewhere along that band and walks toward
     * the player, so a short span is a short but real approach; anything closer merely overlaps the
     * normal scan.
     */
    public static final double FAR_SAMPLE_MIN_SPAN = 24.0;
    /** Candidate feet must be within this many blocks vertically of the player. */
    public static final double MAX_VERTICAL_DELTA = 16.0;
    /**
     * Candidate body volume must be clear for this many blocks of headroom. This rejects one-block
     * seams and dangling ledges.
     */
    public static final int BODY_CLEARANCE_BLOCKS = 2;
    /** Hard minimum for an arrival/path endpoint: the entity never settles inside player personal space. */
    public static final double MIN_APPROACH_DISTANCE = MIN_DISTANCE - 2.0;
    /**
     * Half-angle of the rear cone treated as fully behind the player. Spawn candidates inside this
     * cone are rejected — no view tilt reaches them, so a sighting there would be unplayable, not
     * mysterious.
     */
    public static final double BEHIND_REJECT_HALF_ANGLE_DEG = 50.0;
    /** Random offset applied to ground samples, in blocks. */
    public static final double GROUND_SAMPLE_JITTER = 0.35;

    /**
     * A holder of constants and static helpers only. It is never instantiated.
     */
    private SightingConfig() {}

    // ---------------------------------------------------------------------------------------
    // "Entity hides near you, leaves when you stop watching" pacing.
    //
    // The candidate score is a BELL CURVE around the ideal distance, so the entity sits close
    // enough to notice, far enough not to be a trespass jumpscare.
    // ---------------------------------------------------------------------------------------

    /** Distance profile for free sightings; see {@link #idealDistanceForTension}. */
    public static final DistanceProfile FREE_SIGHTING_DISTANCE = new DistanceProfile(100.0, 35.0, 35.0, 100.0, 0.18,
            34.0, 0.3);
    /** Distance profile and limits for deliberate watching. */
    public static final DistanceProfile DELIBERATE_WATCHING_DISTANCE = new DistanceProfile(34.0, 30.0, 24.0, 44.0, 0.12,
            18.0, 0.4);
    /**
     * This is a separate literal that equals PREFERRED_MAX_DISTANCE. Changing either one does not
     * move the other.
     */
    public static final double DELIBERATE_WATCHING_MAX_DISTANCE = 56.0;
    /**
     * Both deliberate-watching floors are 0.45. They are independent literals, not tied together.
     */
    public static final double DELIBERATE_WATCHING_MIN_NOTICEABILITY = 0.45;
    public static final double DELIBERATE_WATCHING_MIN_SILHOUETTE = 0.45;
    /** Distance profile for sightings on a water surface. */
    public static final DistanceProfile WATER_SURFACE_DISTANCE = new DistanceProfile(46.0, 28.0, 20.0, 56.0, 0.18, 22.0,
            0.6);
    /** Distance profile for sightings anchored to a build. */
    public static final DistanceProfile BUILD_ANCHORED_DISTANCE = new DistanceProfile(32.0, 22.0, 18.0, 40.0, 0.12,
            14.0, 0.45);

    /** Tree crossing: scoring scales, path limits, speeds and timeouts. */
    public static final double TREE_CROSSING_OCCLUSION_WEIGHT_SCALE = 1.55;
    public static final double TREE_CROSSING_COVER_WEIGHT_SCALE = 1.7;
    public static final double TREE_CROSSING_MIN_COVER = 0.12;
    /**
     * The path length band is 8..22 blocks. PATH_MIN must not exceed PATH_MAX.
     */
    public static final double TREE_CROSSING_PATH_MIN = 8.0;
    public static final double TREE_CROSSING_PATH_MAX = 22.0;
    /**
     * The hurry speed is a little under twice the walk speed (0.22 vs 0.12).
     */
    public static final double TREE_CROSSING_WALK_SPEED = 0.12;
    public static final double TREE_CROSSING_HURRY_SPEED = 0.22;
    /**
     * 160 ticks is 8 s at 20 ticks per second.
     */
    public static final int TREE_CROSSING_MAX_TICKS = 160;
    public static final double TREE_CROSSING_STEP_MAX_RISE = 1.05;
    public static final int TREE_CROSSING_STUCK_CONFIRM_TICKS = 10;
    public static final int TREE_CROSSING_OCCLUDED_CONFIRM_TICKS = 4;
    public static final double TREE_CROSSING_EXIT_SLIP_BLOCKS = 2.5;
    /**
     * 60 ticks is 3 s.
     */
    public static final int TREE_CROSSING_EXIT_MAX_TICKS = 60;
    public static final double TREE_CROSSING_PATH_MAX_COST = 56.0;
    public static final int TREE_CROSSING_PATH_MAX_EXPANSIONS = 900;
    public static final int TREE_CROSSING_PATH_ATTEMPTS = 18;
    public static final double TREE_CROSSING_CORRIDOR_SLACK = 8.0;
    public static final double TREE_CROSSING_MAX_ROUTE_RATIO = 1.65;
    public static final int TREE_CROSSING_SCAN_FEET_MAX = 240;
    public static final int TREE_CROSSING_PAIR_FEET_MAX = 96;
    public static final double TREE_CROSSING_MIN_PLAYER_DISTANCE = 10.0;
    public static final double TREE_CROSSING_WAYPOINT_CLEARANCE = 6.0;
    public static final double TREE_CROSSING_INTRUDE_DISTANCE = 14.0;
    public static final double TREE_CROSSING_TIMEOUT_SLACK = 1.5;
    /** Screen-space margin a spawn must keep outside the view to count as hidden. */
    public static final double SPAWN_HIDDEN_MARGIN_NDC = 0.1;
    public static final int SKY_SPAWN_BEARING_ATTEMPTS = 6;

    /** House examining: anchor search, focus and glance pacing. */
    public static final int HOUSE_EXAMINING_OUTER_PAD_CHUNKS = 4;
    public static final double HOUSE_EXAMINING_ANCHOR_SCORE_BONUS = 0.22;
    public static final double HOUSE_EXAMINING_ANCHOR_SOFT_RADIUS = 48.0;
    /**
     * Sample rings grow outward in 2-block steps, 5 through 11.
     */
    public static final int[] HOUSE_EXAMINING_ANCHOR_SAMPLE_RADII = {5, 7, 9, 11};
    public static final int HOUSE_EXAMINING_ANCHOR_SAMPLE_BEARINGS = 8;
    /**
     * The focus search is 10 blocks horizontally and 4 vertically.
     */
    public static final int HOUSE_EXAMINING_FOCUS_RADIUS = 10;
    public static final int HOUSE_EXAMINING_FOCUS_VERTICAL = 4;
    /**
     * Focus gaps run 60..160 ticks (3..8 s), and each focus holds for 40 ticks (2 s).
     */
    public static final int HOUSE_EXAMINING_FOCUS_MIN_GAP_TICKS = 60;
    public static final int HOUSE_EXAMINING_FOCUS_MAX_GAP_TICKS = 160;
    public static final int HOUSE_EXAMINING_FOCUS_HOLD_TICKS = 40;
    public static final int HOUSE_EXAMINING_GLANCE_BACK_TICKS = 12;
    /**
     * Glance gaps run 120..280 ticks (6..14 s). The maximum must stay at or above the minimum.
     */
    public static final int HOUSE_EXAMINING_GLANCE_MIN_GAP_TICKS = 120;
    public static final int HOUSE_EXAMINING_GLANCE_MAX_GAP_TICKS = 280;
    public static final double HOUSE_EXAMINING_APPROACH_ABORT_DISTANCE = 16.0;

    /** Candidates scoring below this are not used. */
    public static final double MIN_ACCEPTABLE_SCORE = 0.35;

    /** Ideal candidate distance at low tension, the base ideal distance, and the ideal at high tension. */
    public static final double IDEAL_DISTANCE_LOW_TENSION = 46.0;
    /**
     * Equal to IDEAL_DISTANCE_LOW_TENSION (46) but declared as its own literal, so the two can
     * drift apart.
     */
    public static final double IDEAL_DISTANCE = 46.0;
    /**
     * Rising tension pulls the ideal closer, from 46 to 28 blocks, an 18-block swing. This is
     * still 8 blocks beyond MIN_DISTANCE.
     */
    public static final double IDEAL_DISTANCE_HIGH_TENSION = 28.0;
    /**
     * Approach-horizon wobble amplitude: a slow drift of the target distance, in interpolation
     * units, so successive scans approach from varied viable horizons instead of converging on one
     * spot forever.
     */
    public static final double IDEAL_DISTANCE_NOISE = 0.18;
    /**
     * The width, in blocks, of the distance bell curve described in the section comment above.
     */
    public static final double DISTANCE_SCORE_WIDTH = 22.0;

    /** The entity avoids being well lit; this is a comfort target, not a hard reject. */
    public static final int PREFERRED_MAX_BLOCK_LIGHT = 7;
    /**
     * Minecraft light levels run 0..15, so this target allows sky light up to two-thirds of full.
     * OPEN_DAYLIGHT_SKY_LIGHT (13) sits above it.
     */
    public static final int PREFERRED_MAX_SKY_LIGHT = 10;

    /**
     * Near-window floor for automatic appearance. Events beyond this distance need an actual
     * noticeability signal; plain long-range visibility is intentionally not enough.
     */
    public static final double FAR_NOTICEABILITY_DISTANCE = 52.0;
    /**
     * These two bars apply only past FAR_NOTICEABILITY_DISTANCE (52 blocks).
     */
    public static final double MIN_FAR_NOTICEABILITY = 0.62;
    public static final double FAR_MIN_PROMINENCE = 0.4;

    /** Candidate-cell noticeability samples around feet, eyes, and mid-body. */
    public static final int NOTICEABILITY_SAMPLE_RADIUS = 4;

    /** A candidate should enter from the periphery, not start at screen center. */
    public static final double PREFERRED_EDGE_NDC = 0.72;
    /** Candidate feet near screen center are reserved for an obvious non-glance load. */
    public static final double CROSSHAIR_DEADZONE_NDC = 0.18;
    /** Apex beyond an edge must be this close to a corner to read as a glance from shallow angle. */
    public static final double SPAWN_POP_REJECT_CENTER_NDC = 0.30;
    /** Shallow off-frame apex under this much coverage is a far sliver of the mesh, not a glance. */
    public static final double SPAWN_POP_MIN_COVER = 0.35;

    /** Relative weights combined into a candidate score; higher wins. */
    public static final double WEIGHT_EDGE = 1.15;
    public static final double WEIGHT_DISTANCE = 0.85;
    /**
     * Weighted toward low exposed screen area: a partial silhouette with a little cover is a
     * sighting, a sliver behind heavy cover still never surfaces.
     */
    public static final double WEIGHT_PARTIAL_OCCLUSION = 1.35;
    public static final double WEIGHT_COVER = 0.9;
    public static final double WEIGHT_DARKNESS = 0.7;
    public static final double WEIGHT_LOS = 0.8;
    public static final double WEIGHT_TERRAIN = 0.6;
    /** Weight of how obvious a candidate is on screen. */
    public static final double WEIGHT_OBVIOUSNESS = 1.25;
    /** Near-window checks favor ordinary low-prominence beats. */
    public static final double WEIGHT_NOTICEABILITY_NEAR = 0.35;
    /** Far candidates need noticeability to clear the much stiffer far bar. */
    public static final double WEIGHT_NOTICEABILITY_FAR = 1.55;

    /** Number of top-scoring candidates kept for the weighted pick. */
    public static final int TOP_N_CANDIDATES = 5;
    /** Temperature of the weighted pick among the top candidates. */
    public static final double WEIGHTED_PICK_TEMPERATURE = 0.35;

    /** A sighting never lasts forever: it clears itself after at most this many ticks. */
    public static final int MAX_LIFETIME_TICKS = 120 * 20;
    /** Random automatic departure window. */
    public static final int AUTO_DEPARTURE_MIN_TICKS = 30 * 20;
    /**
     * At 20 ticks per second the window is 600..1200 ticks, or 30..60 s. It sits well inside
     * MAX_LIFETIME_TICKS (2400 ticks, 120 s), and the maximum must stay at or above the minimum.
     */
    public static final int AUTO_DEPARTURE_MAX_TICKS = 60 * 20;
    /** Observation confirmation window, in consecutive ticks; never a single-frame reveal. */
    public static final int OBSERVATION_CONFIRM_TICKS = 4;
    /**
     * The live candidate disappears after this many consecutive ticks where it is not actually seen
     * in a visible frame.
     */
    public static final int LOOK_AWAY_REMOVE_TICKS = 4;
    /** Compatibility name for {@link #LOOK_AWAY_REMOVE_TICKS}; the removal window is one number. */
    public static final int LOS_LOST_REMOVE_TICKS = LOOK_AWAY_REMOVE_TICKS;
    /**
     * A WITHDRAW-state sighting despawns once it is unseen for at least this many consecutive ticks,
     * or when line-of-sight is blocked for {@link #WITHDRAW_OCCLUDED_CONFIRM_TICKS}. The grace exists
     * so a flick of the camera doesn't snap it away the instant it starts leaving.
     */
    public static final int WITHDRAW_UNSEEN_CONFIRM_TICKS = 8;
    /** Consecutive blocked-line-of-sight ticks that remove a withdrawer. */
    public static final int WITHDRAW_OCCLUDED_CONFIRM_TICKS = 4;
    public static final double APPROACH_REMOVE_DISTANCE = 10.0;
    /**
     * A sighting survives a few ticks of being unseen (so the player can glance away again without
     * it snapping off), but for at most this many consecutive ticks.
     */
    public static final int UNSEEN_ABORT_TICKS = 25 * 20;
    /** Open-light precondition: a sighting must stand in sky light of at least this level. */
    public static final int OPEN_DAYLIGHT_SKY_LIGHT = 13;
    /**
     * Clear-ground precondition radius: every column in a horizontal square of this radius around a
     * sighting foot must be walkable and free of a ceiling within {@link #OPEN_GROUND_CEILING_PROBE}.
     */
    public static final int OPEN_GROUND_CLEAR_RADIUS = 3;
    /**
     * The number of blocks above each foot column checked for a ceiling in the clear-ground
     * square. OPEN_GROUND_CLEAR_RADIUS 3 makes that square 7 x 7 columns.
     */
    public static final int OPEN_GROUND_CEILING_PROBE = 8;
    /** Screen-edge hysteresis: a small visibility band against threshold flicker. */
    public static final double OFFSCREEN_HYSTERESIS_NDC = 0.012;
    /** Distance within which an approaching player counts toward withdrawal. */
    public static final double WITHDRAW_APPROACH_DISTANCE = 40.0;
    /** Compatibility name for {@link #WITHDRAW_UNSEEN_CONFIRM_TICKS}. */
    public static final int WITHDRAW_APPROACH_CONFIRM_TICKS = WITHDRAW_UNSEEN_CONFIRM_TICKS;
    /** Minimum closure rate for a direct approach to count. */
    public static final double WITHDRAW_APPROACH_MIN_CLOSURE = 0.04;

    /** Hard floor below which the entity removes itself the instant the camera obstructs it. */
    public static final double HARD_REMOVE_DISTANCE = 3.5;
    /**
     * Minimum withdrawing lifetime before {@link #HARD_REMOVE_DISTANCE} may delete a live body.
     */
    public static final int HARD_REMOVE_WITHDRAW_GRACE_TICKS = 40;
    /** Ground withdrawal fallback speed, m/tick. */
    public static final double WITHDRAW_NAV_SPEED = 1.16;
    /** Ground withdrawal speed close to the player. */
    public static final double WITHDRAW_NAV_SPEED_NEAR = 1.36;
    /** Maximum smoothed ground speed. */
    public static final double WITHDRAW_PURSUIT_MAX_SPEED = 2.35;
    /** Ticks from walking start to maximum withdrawal speed. */
    public static final int WITHDRAW_PURSUIT_RAMP_TICKS = 400;
    /** Distance where player/entity velocity differences become closure pressure. */
    public static final double WITHDRAW_PURSUIT_RANGE = 48.0;
    public static final double WITHDRAW_PURSUIT_MIN_STEP = 0.16;
    public static final double WITHDRAW_RUN_DISTANCE = 20.0;

    /** Pillar, dig and wall withdrawals: speeds, sizes and pacing. */
    public static final double WITHDRAW_PILLAR_WALK_SPEED = 1.45;
    public static final int WITHDRAW_PILLAR_PLACE_GAP_TICKS = 4;
    /**
     * The dig depth is 3..4 blocks. Keep the minimum at or below the maximum.
     */
    public static final int WITHDRAW_DIG_MIN_DEPTH = 3;
    public static final int WITHDRAW_DIG_MAX_DEPTH = 4;
    public static final int WITHDRAW_DIG_BLOCK_GAP_TICKS = 3;
    public static final int WITHDRAW_DIG_SETTLE_TIMEOUT = 30;
    /**
     * The wall height is 3..4 blocks, and its width is capped at 3.
     */
    public static final int WITHDRAW_WALL_MIN_HEIGHT = 3;
    public static final int WITHDRAW_WALL_MAX_HEIGHT = 4;
    public static final int WITHDRAW_WALL_MAX_WIDTH = 3;
    public static final int WITHDRAW_STALL_TICKS = 30;
    public static final double WITHDRAW_PROGRESS_STEP = 0.08;
    public static final double WITHDRAW_ARRIVAL_DISTANCE = 0.35;
    public static final int WITHDRAW_FAILED_GOAL_TICKS = 100;
    public static final int WITHDRAW_DIG_LOOK_TICKS = 6;
    public static final float WITHDRAW_DIG_LOOK_PITCH = 65.0F;
    public static final float WITHDRAW_DIG_PITCH_RATE = 10.0F;
    public static final int PLACEMENT_ESCAPE_CHECKS = 12;
    public static final double PLACEMENT_ESCAPE_MAX_COST = 6.0;
    public static final int WITHDRAW_PILLAR_RUNOUT_BLOCKS = 3;
    public static final double WITHDRAW_PILLAR_ROUTE_COST = 14.0;
    public static final int WITHDRAW_PILLAR_ROUTE_EXPANSIONS = 240;
    public static final double EXIT_EMERGENCY_DISTANCE = 12.0;
    public static final int EXIT_EMERGENCY_CATCH_TICKS = 45;
    public static final int WITHDRAW_PILLAR_COMMIT_TICKS = 120;
    /** Cliff withdrawals: approach speed and jump arc. */
    public static final double WITHDRAW_CLIFF_APPROACH_SPEED = 1.08;
    public static final int WITHDRAW_CLIFF_ARC_TICKS = 48;
    public static final int WITHDRAW_CLIFF_HIDDEN_SAMPLES = 3;
    public static final int WITHDRAW_CLIFF_ARC_TESTS = 12;
    public static final double WITHDRAW_CLIFF_MIN_SPEED = 0.1;
    public static final double WITHDRAW_CLIFF_MAX_SPEED = 0.32;

    /** Airborne withdrawal acceleration toward a route point, m/tick. */
    public static final double WITHDRAW_AIR_ACCELERATION = 0.02;
    /** Airborne horizontal drag per movement tick. */
    public static final double WITHDRAW_AIR_DRAG = 0.91;
    /** Gravity applied per airborne tick. */
    public static final double WITHDRAW_GRAVITY = 0.08;
    /** Vertical drag per airborne tick. */
    public static final double WITHDRAW_VERTICAL_DRAG = 0.98;

    /** While airborne, the body turn follows measured lateral motion at this limited rate. */
    public static final float WITHDRAW_MOVE_TURN_RATE = 24.0F;
    /** Landing-arrival body turn rate. */
    public static final float LAND_WITHDRAW_BODY_TURN_RATE = 18.0F;
    /** Landing-arrival head turn toward the player. */
    public static final float LAND_WITHDRAW_HEAD_TURN_RATE = 38.0F;

    /** Per-tick acceleration/deceleration caps. */
    public static final float WITHDRAW_ACCELERATION = 0.07F;
    /**
     * Braking is slightly stronger than acceleration (0.08 vs 0.07), so the body stops a little
     * faster than it starts.
     */
    public static final float WITHDRAW_BRAKING = 0.08F;

    public static final float WITHDRAW_CORNER_MIN_SPEED = 0.65F;
    /** Ticks to settle after landing before moving. */
    public static final int WITHDRAW_LANDING_SETTLE_TICKS = 1;
    /** Consecutive blocked ground movement ticks before tunnelling through. */
    public static final int WITHDRAW_TUNNEL_BREAK_TICKS = 2;
    /** Ticks granted to clear the route after a blocked movement reset. */
    public static final int WITHDRAW_TUNNEL_MOVE_TIMEOUT = 30;
    public static final double WITHDRAW_CORNER_LOOKAHEAD = 0.65;
    public static final double WITHDRAW_LEDGE_LOOKAHEAD = 2.45;
    public static final double WITHDRAW_LEDGE_JUMP_MIN_DIST = 0.40;
    public static final int WITHDRAW_LEDGE_JUMP_COOLDOWN_TICKS = 6;
    public static final float WITHDRAW_JUMP_POWER = 0.42F;
    /** Ticks between withdrawal route replans. */
    public static final int WITHDRAW_REPLAN_TICKS = 20;
    public static final double WITHDRAW_WAYPOINT_REACH = 0.85;
    /** After a pursuer passes, turn back to watch for this long before moving along the planned path. */
    public static final int WITHDRAW_GLANCE_BACK_TICKS = 8;
    /** Body-yaw turn speed, deg/tick. Smooth, but brisk enough to track a player turning past the sightline. */
    public static final float WITHDRAW_BODY_TURN_DEG_PER_TICK = 34.0F;
    /**
     * The head turns more than twice as fast as the body (75 vs 34 deg/tick), so the head reaches
     * the player first.
     */
    public static final float WITHDRAW_HEAD_TURN_DEG_PER_TICK = 75.0F;
    /** Chance, per roll, that the entity turns to face the player. */
    public static final double FACE_PLAYER_CHANCE = 0.50;

    /** Head can turn up to this far off body.yaw toward the player (past it → body turns). Wide enough
     *  to glance at the player across a broad frontal arc without dragging the body. */
    public static final float MAX_HEAD_YAW_OFFSET_DEG = 62.0F;
    /** Cap on the head pitch. */
    public static final float MAX_HEAD_PITCH_DEG = 40.0F;
    /** Idle body and head turn speeds, deg/tick. */
    public static final float BODY_TURN_DEG_PER_TICK = 9.0F;
    /**
     * The idle head also turns faster than the idle body (14 vs 9 deg/tick).
     */
    public static final float HEAD_TURN_DEG_PER_TICK = 14.0F;
    /** Small body/stance language: brief weight shifts, deliberate pauses, and sparse glances. */
    public static final int IDLE_SHIFT_MIN_GAP_TICKS = 120;
    /**
     * Gaps run 120..320 ticks (6..16 s), each followed by a 40-tick (2 s) shift. The maximum must
     * stay at or above the minimum.
     */
    public static final int IDLE_SHIFT_MAX_GAP_TICKS = 320;
    public static final int IDLE_SHIFT_DURATION_TICKS = 40;
    /** Glance pacing during hidden poses. */
    public static final int HIDDEN_POSE_GLANCE_MIN_GAP_TICKS = 160;
    /**
     * Glances during hidden poses are sparser than idle shifts: 160..400 ticks, or 8..20 s.
     */
    public static final int HIDDEN_POSE_GLANCE_MAX_GAP_TICKS = 400;
    public static final float MICRO_LOOK_YAW_DEG = 7.0F;
    public static final float MICRO_LOOK_PITCH_DEG = 3.5F;

    public static final int WATER_MIN_DEPTH = 3;

    /** Margin, in blocks, added to the player's render distance. */
    public static final double RENDER_DISTANCE_MARGIN_BLOCKS = 8.0;

    /** Live ESCAPE triggers when 3D distance to leader drops below this. */
    public static final double ESCAPE_TRIGGER_DISTANCE = 22.0;
    /** Distance used by the treeless/open-field escape fallback. */
    public static final double ESCAPE_OPEN_FIELD_DISTANCE = 56.0;
    /** Chance of a gold escape pillar. */
    public static final double ESCAPE_PILLAR_GOLD_CHANCE = 1.0E-5;
    /** Leader activity cap: above this heat level the leader counts as moving. */
    public static final double ESCAPE_ACTIVITY_HEAT_THRESHOLD = 0.25;

    /** Minimum cliff drop considered for visible descent. */
    public static final int EXIT_CLIFF_MIN_DROP = 4;
    /** Maximum cliff drop that counts toward the score. */
    public static final int EXIT_CLIFF_MAX_SCORED_DROP = 40;
    /** How deep below the edge a cliff is probed. */
    public static final int EXIT_CLIFF_PROBE_DEPTH = 48;

    /** Hides within this walking cost are acceptable before a cliff/offscreen exit is favored. */
    public static final double EXIT_SHORT_HIDE_COST = 5.0;
    /** The cost where roofed/covered hides stop taking precedence over a valid drop option. */
    public static final double EXIT_COVER_ACCEPT_COST = 14.0;
    /** Regular hide routes search only this far before fallbacks take precedence. */
    public static final double WITHDRAW_PATH_MAX_COST = 20.0;
    /** Regular hide-route expansion budget. */
    public static final int WITHDRAW_PATH_MAX_EXPANSIONS = 700;
    /** Walking cost for near-field hide cover. */
    public static final double EXIT_NEAR_COVER_COST = 3.5;
    /** Target and maximum walking cost for an opening. */
    public static final double EXIT_OPENING_TARGET_COST = 8.0;
    /**
     * The maximum cost must stay at or above the target cost (12 vs 8).
     */
    public static final double EXIT_OPENING_MAX_COST = 12.0;
    /** Persistent closure this high reopens the full pathfinder search. */
    public static final double EXIT_URGENT_CLOSING_RATE = 0.12;
    public static final int EXIT_URGENT_REPLAN_TICKS = 8;
    /** Catch-safety teleport window, in ticks. */
    public static final int EXIT_CATCH_TELEPORT_TICKS = 8;
    /**
     * Catch confirmation: the watching check may arm the catch only after this many
     * CONSECUTIVE ticks, so a single surprise read must not end the run.
     */
    public static final int EXIT_CATCH_CONFIRM_TICKS = 2;
    /** Post-snap grace: a catch arms only on ticks aged at least this past the burst's snap. */
    public static final int EXIT_CATCH_GRACE_TICKS = 6;
    /** Particle count of the exit portal effect. */
    public static final int EXIT_PORTAL_PARTICLE_COUNT = 64;
    /** Drop, in blocks, after which a withdrawing body going over a cliff is removed. */
    public static final double WITHDRAW_CLIFF_VANISH_DROP = 3.0;
    /**
     * A single tick past the vanish drop is enough to confirm removal.
     */
    public static final int WITHDRAW_CLIFF_VANISH_CONFIRM_TICKS = 1;

    /** Sky perch: high enough and far enough to be unreachable yet readable. */
    public static final double SKY_ALTITUDE_MIN = 28.0;
    public static final double SKY_ALTITUDE_MAX = 52.0;
    /**
     * The horizontal offset band is 10..26 blocks. The altitude band above it is 28..52. Each
     * minimum must stay at or below its maximum.
     */
    public static final double SKY_HORIZONTAL_OFFSET_MIN = 10.0;
    public static final double SKY_HORIZONTAL_OFFSET_MAX = 26.0;
    /** Ticks the sky presence hovers. */
    public static final int SKY_HOVER_TICKS = 400;
    /** Sky presence speeds, m/tick: start, cruise, and the faster pursuit while chasing. */
    public static final double SKY_FLY_SPEED_START = 0.12;
    /**
     * If speed ramps at the SKY_FLY_ACCEL cap, going from the start speed to cruise takes about
     * (1.15 - 0.12) / 0.035 ≈ 29 ticks, and going on to chase speed takes about another (1.75 -
     * 1.15) / 0.035 ≈ 17 ticks.
     */
    public static final double SKY_FLY_SPEED = 1.15;
    /**
     * Kept above cruise speed, so switching to chasing is a speed-up.
     */
    public static final double SKY_FLY_SPEED_CHASE = 1.75;
    /** Acceleration cap (m/tick per tick). */
    public static final double SKY_FLY_ACCEL = 0.035;
    /** Fraction of the balloon's total upward travel that is the ascent; the rest is the descent. */
    public static final double SKY_FLY_RISE_FRACTION = 0.28;
    /** Deliberate airborne turn rate — slower than a sprint pivot, like a body navigating the air. */
    public static final float SKY_FLY_BODY_TURN_DEG_PER_TICK = 3.5F;
    /**
     * The head turns faster than the body (5 vs 3.5 deg/tick), so the head leads the turn.
     */
    public static final float SKY_FLY_HEAD_TURN_DEG_PER_TICK = 5.0F;
    /** Flight-time safety cap for the balloon departure (ticks). */
    public static final int SKY_FLY_MAX_TICKS = 900;
    /** The balloon vanishes once it is this far from the player. */
    public static final double SKY_FLY_DESPAWN_DISTANCE = 180.0;
    /** Horizontal margin for considering a returning balloon safely beyond the render distance. */
    public static final double SKY_FLY_RENDER_MARGIN_BLOCKS = 12.0;
    /** Consecutive unseen ticks before an observed balloon counts as lost. */
    public static final int SKY_FLY_UNSEEN_CONFIRM_TICKS = 10;
    /** Closure rate above which the balloon switches to chasing. */
    public static final double SKY_FLY_CHASE_CLOSING_RATE = 0.08;
    /** Minimum clearance for an aerial route. */
    public static final double SKY_AERIAL_MIN_CLEARANCE = 18.0;
    public static final double SKY_APPROACH_ABORT_HORIZONTAL = 8.0;
    public static final double SKY_APPROACH_ABORT_DISTANCE = 26.0;

    /** Sink speed, m/tick. */
    public static final double WATER_SINK_SPEED = 0.2;
    /** The sinking body despawns once it is this deep below the surface. */
    public static final double WATER_SINK_DESPAWN_DEPTH = 8.0;
    /** Depth at which the sinking body may phase through the seabed. */
    public static final double WATER_SINK_SEABED_PHASE_DEPTH = 4.0;
    /** Safety cap on the sink, in ticks. */
    public static final int WATER_SINK_MAX_TICKS = 120;
    /** Player distance at which an approach toward a water sighting is aborted. */
    public static final double WATER_APPROACH_ABORT_DISTANCE = 22.0;
    /** Path malus applied to water cells. */
    public static final float WATER_PATH_MALUS = -1.0F;
    /** Radius, in blocks, around the player searched for windows. */
    public static final int WINDOW_SEARCH_RADIUS = 16;
    /** Flood-fill cap; an interior bigger than this is open air. */
    public static final int WINDOW_FLOOD_MAX_BLOCKS = 384;
    /** Roof-clearance ceiling for window candidates. */
    public static final int WINDOW_ROOF_MAX = 6;
    /** Window climb tolerance, blocks either way of the foot level. */
    public static final int WINDOW_VERTICAL_RANGE = 4;
    /** Maximum width of a window opening. */
    public static final int WINDOW_MAX_WIDTH = 3;
    /** A room this small is the player's own corner, not somewhere big to hide. */
    public static final int WINDOW_MIN_INTERIOR = 8;
    /** Standoff past the window's outside face: about half the body's width plus margin to settle. */
    public static final double WINDOW_STAND_OUTSET = 0.82;
    /** Maximum upward snap, in blocks, of the stand position onto the ground. */
    public static final double WINDOW_STAND_SNAP_UP = 2.0;
    /** Maximum downward snap, in blocks, of the stand position onto the ground. */
    public static final double WINDOW_STAND_SNAP_DOWN = 3.0;
    /** Distance within which a sidestep waypoint counts as reached. */
    public static final double WINDOW_SIDESTEP_WAYPOINT_REACH = 0.35;
    /** Sidestep walk speed: reads as a slide along the wall. */
    public static final double WINDOW_SIDESTEP_SPEED = 0.12;
    /** Safety cap on the hidden slide (ticks). */
    public static final int WINDOW_SIDESTEP_MAX_TICKS = 160;
    /** Walk-out budget from the sidestep destination. */
    public static final double WINDOW_HIDE_MAX_COST = 14.0;
    public static final double WINDOW_SIDESTEP_TIMEOUT_SLACK = 1.5;

    /**
     * The only mutable member here. It is volatile so that a toggle written on one thread is seen
     * by readers on other threads without locking.
     */
    public static volatile boolean debugLoggingEnabled = false;

    /**
     * Reads only the free-sighting profile. The deliberate-watching, water and build profiles are
     * never consulted through this method.
     */
    public static double idealDistanceForTension(double tension, double noiseUnit) {
        return FREE_SIGHTING_DISTANCE.idealForTension(tension, noiseUnit);
    }

    /** Maps a distance to 0..1 between the near floor and the far noticeability distance. */
    public static double farnessFactor(double distance, double maxSampleDistance) {
        // The floor of the result is the personal-space distance, so any distance at or below 20
        // blocks maps to 0.
        double near = MIN_DISTANCE;
        // Keeps the far end at least one block past the floor. With the values here it stays 52,
        // since FAR_NOTICEABILITY_DISTANCE is already well above MIN_DISTANCE + 1.
        double far = Math.max(FAR_NOTICEABILITY_DISTANCE, near + 1.0);
        // The sample reach is capped at MAX_DISTANCE and then measured from the floor, with a
        // floor of 1 block. For example, maxSampleDistance 56 gives a span of 36, 300 gives 268,
        // and 20 or less gives 1.
        double span = Math.max(1.0, Math.min(maxSampleDistance, MAX_DISTANCE) - near);
        // A short sample reach pulls the far end in, so a scan that never samples past 30 blocks
        // still spans the full 0..1 range. For example, maxSampleDistance 30 gives blendedFar =
        // min(52, 20 + 10) = 30.
        double blendedFar = Math.min(far, near + span);
        // The result is a linear ramp clamped to 0..1, and the divisor is never below 1. With
        // maxSampleDistance 56, distance 36 gives (36 - 20) / 32 = 0.5, and 60 clamps to 1. With
        // maxSampleDistance 30, distance 25 gives 5 / 10 = 0.5.
        return Math.max(0.0, Math.min(1.0, (distance - near) / Math.max(1.0, blendedFar - near)));
    }
}
