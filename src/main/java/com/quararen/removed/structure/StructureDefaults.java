package com.quararen.removed.structure;

/**
 * Shipped defaults for structure planning and placement.
 */
public final class StructureDefaults {

    /**
     * Constants only; the private constructor keeps the class from being instantiated.
     */
    private StructureDefaults() {}

    // === Persistence / limits ===
    public static final int PENDING_PLACEMENT_MAX = 1024;
    /**
     * Against PENDING_PLACEMENT_MAX of 1024, 128 per tick empties a full pending queue in 8 ticks.
     */
    public static final int PLACEMENTS_PER_TICK = 128;
    public static final int PROTECTED_POS_MAX = 4096;

    // === Density gate ===
    public static final int DENSE_BUILD_RADIUS = 4;
    public static final int DENSE_BUILD_THRESHOLD = 10;
    public static final int MIN_PLAYER_DISTANCE_BLOCKS = 48;

    // === Rig shape ===
    public static final int TUNNEL_LENGTH_MIN = 9;
    /**
     * Tunnel lengths run from 9 to 18; keep the minimum at or below the maximum.
     */
    public static final int TUNNEL_LENGTH_MAX = 18;
    public static final float BRANCH_CHANCE = 0.4f;
    public static final int BRANCH_LENGTH_MIN = 3;
    public static final int BRANCH_LENGTH_MAX = 5;

    // === Wear ===
    public static final int MAX_UNCARVED_ORE_CELLS = 8;
    public static final int MAX_FLOOR_FILL = 10;

    // === Site search budget (bounds how much the planner is willing to probe). ===
    public static final int MAX_CANDIDATE_SAMPLES = 128;
    public static final int Y_LEVELS_PER_SITE = 3;
    /**
     * Each site can be tried at 3 Y levels times 2 facings, so up to 6 combinations per site.
     */
    public static final int FACINGS_PER_SITE = 2;
    public static final double GOOD_ENOUGH_SCORE = 12.0;
    /**
     * At 16 blocks per chunk, a pad of 1 to 8 chunks spans 16 to 128 blocks.
     */
    public static final int ADJACENCY_PAD_CHUNKS_MIN = 1;
    public static final int ADJACENCY_PAD_CHUNKS_MAX = 8;
    public static final int MAX_REGIONS_TO_CONSIDER = 4;
    // Evenly spaced bearings sampled around the placement ring.
    public static final int SAMPLES_PER_ADJACENCY_RING = 4;
    // Whether exploration ground is an allowed adjacent zone.
    public static final boolean ALLOW_EXPLORATION_AREA_SITES = true;

    // === Y placement ===
    // Minimum depth below the surface/first-solid terrain for underground builds.
    public static final int UNDERGROUND_MIN_DEPTH_BELOW_SURFACE = 8;
    // Whether to keep surface-fallback tunnels at all.
    public static final boolean ALLOW_SURFACE_FALLBACK = true;
    // Per-site chance to steer to surface ground instead.
    public static final float SURFACE_PROBE_CHANCE = 0.20f;
    // How far below sea level to anchor a mine tunnel.
    public static final int MINE_ANCHOR_BELOW_SEA_LEVEL = 20;
    // How far below the first surface/solid heightmap block to anchor a tunnel by default.
    public static final int DEFAULT_ANCHOR_BELOW_SURFACE = 18;
    // Probe depth offsets, nearest first, alternating down and up.
    public static final int[] DEPTH_PROBE_OFFSETS = {0, -6, 7, -14, 13, -24};
    // Score bonus for an underground site.
    public static final double UNDERGROUND_SCORE_BONUS = 3.0;

    // === View cone ===
    public static final double VIEW_CONE_DOT_MIN = 0.57;
    /**
     * As a cosine, 0.57 is about 55 degrees off the look direction, a cone roughly 110 degrees
     * across. Its reach of 96 is twice MIN_PLAYER_DISTANCE_BLOCKS.
     */
    public static final double VIEW_CONE_MAX_DISTANCE_BLOCKS = 96.0;

    // Fraction of probed column cells that must be carvable. Underground sites are held to a higher bar.
    public static final double MIN_SOLID_CARVABLE_FRACTION = 0.35;
    /**
     * Keep this at or above MIN_SOLID_CARVABLE_FRACTION, or underground sites would face the lower
     * bar.
     */
    public static final double MIN_SOLID_CARVABLE_FRACTION_UNDERGROUND = 0.55;
    // Ground samples taken across the rig body to check that a site is not surrounded by heavy player construction.
    public static final int DENSE_BUILD_SAMPLE_POINTS = 5;

    // === Artifacts ===
    // Chance of loose dust near a rig.
    public static final double ARTIFACT_DUST_CHANCE = 0.45;
    // Dust count range.
    public static final int ARTIFACT_DUST_MIN = 1;
    public static final int ARTIFACT_DUST_MAX = 3;
    // Torch chances; the second torch is sparser.
    public static final double ARTIFACT_TORCH_CHANCE = 0.15;
    public static final double ARTIFACT_SECOND_TORCH_CHANCE = 0.30;
    // Keep artifacts from stacking in the same pocket.
    public static final int ARTIFACT_MIN_SPACING_BLOCKS = 3;
    public static final int ARTIFACT_MIN_ELIGIBLE_CELLS = 6;
    public static final int ALTAR_SPAN = 3;
    /**
     * At 16 blocks per chunk, 2000 blocks is 125 chunks.
     */
    public static final int ALTAR_MIN_SPACING_BLOCKS = 2000;
    /**
     * At 16 blocks per chunk, a pad of 2 to 6 chunks spans 32 to 96 blocks.
     */
    public static final int ALTAR_ADJACENCY_PAD_CHUNKS_MIN = 2;
    public static final int ALTAR_ADJACENCY_PAD_CHUNKS_MAX = 6;
    public static final int ALTAR_FIRE_CLEARANCE_BLOCKS = 2;

    // === Evidence sites ===
    public static final int EVIDENCE_SITES_MAX = 32;

    // Stripped trees: probes around a region, sampled across the rear arc.
    public static final int STRIPPED_TREE_MIN_DISTANCE_BLOCKS = 14;
    /**
     * Trees are looked for between 14 and 40 blocks out; keep the minimum below the maximum.
     */
    public static final int STRIPPED_TREE_MAX_DISTANCE_BLOCKS = 40;
    public static final int STRIPPED_TREE_MIN_PLAYER_CLEARANCE_BLOCKS = 10;
    public static final int STRIPPED_TREE_MAX_PROBES = 20;
    public static final int STRIPPED_TREE_COLUMN_SEARCH_DEPTH = 16;
    public static final float STRIPPED_TREE_REAR_ARC_DEGREES = 110f;
    // Log and leaf count bounds for an acceptable tree.
    public static final int STRIPPED_TREE_MIN_LOGS = 3;
    public static final int STRIPPED_TREE_MAX_LOGS = 48;
    public static final int STRIPPED_TREE_MIN_LEAVES = 10;
    public static final int STRIPPED_TREE_MAX_LEAVES = 160;
    public static final int STRIPPED_TREE_LEAF_DECAY_DISTANCE = 7;
    // Another dense canopy inside this radius means the probe is inside a forest.
    public static final int STRIPPED_TREE_NEIGHBOR_CANOPY_RADIUS = 12;
    public static final int STRIPPED_TREE_NEIGHBOR_Y_SLACK = 16;
    public static final int STRIPPED_TREE_MIN_SPACING_BLOCKS = 96;

    // Sealed tunnels.
    public static final int SEALED_TUNNEL_MIN_DISTANCE_BLOCKS = 10;
    public static final int SEALED_TUNNEL_MAX_DISTANCE_BLOCKS = 28;
    public static final int SEALED_TUNNEL_MIN_PLAYER_CLEARANCE_BLOCKS = 8;
    public static final int SEALED_TUNNEL_MAX_CROSS_SECTION = 5;
    // Minimum open cells around the sealed slice.
    public static final int SEALED_TUNNEL_MIN_OPEN_CELLS = 2;
    public static final int SEALED_TUNNEL_SLICE_SEARCH = 2;
    /**
     * The base thickness runs from 2 to 4. EXTRA_THICKNESS_MAX below is a separate bound of 3.
     */
    public static final int SEALED_TUNNEL_THICKNESS_MIN = 2;
    public static final int SEALED_TUNNEL_THICKNESS_MAX = 4;
    public static final int SEALED_TUNNEL_EXTRA_THICKNESS_MAX = 3;
    // Material mix of the seal.
    public static final float SEALED_TUNNEL_COBBLE_FRACTION = 0.32f;
    public static final float SEALED_TUNNEL_NETHERRACK_FRACTION = 0.05f;
    /**
     * A 0.05 share comes to 2 blocks at 40 cells, so past that size this cap of 2 is what limits
     * netherrack.
     */
    public static final int SEALED_TUNNEL_MAX_NETHERRACK = 2;
    public static final int SEALED_TUNNEL_MIN_SPACING_BLOCKS = 64;
}
