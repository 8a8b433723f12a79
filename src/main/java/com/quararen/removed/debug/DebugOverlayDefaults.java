package com.quararen.removed.debug;

/** Tuning for gamemaster debug overlays (heatmap, candidates, beacons). */
public final class DebugOverlayDefaults {
    private DebugOverlayDefaults() {
    }

    /**
     * 40 ticks is 2 seconds at 20 ticks per second.
     */
    public static final int HEATMAP_SYNC_INTERVAL_TICKS = 40;
    /**
     * This is a chessboard radius: 24 chunks means a 49x49 square of 2,401 chunks, or 384 blocks
     * each way.
     */
    public static final int HEATMAP_SYNC_CHUNK_RADIUS = 24;
    /**
     * 192 is the most cells sent per sync, however many chunks fall inside the radius.
     */
    public static final int HEATMAP_SYNC_MAX_CELLS = 192;
    /**
     * 15 seconds covers about seven missed 40-tick syncs.
     */
    public static final long HEATMAP_CLIENT_STALE_MILLIS = 15_000L;

    /** Maximum heatmap cells to render as vertical beacon columns. */
    public static final int HEATMAP_RISER_CELLS = 24;

    /** Maximum heatmap labels in essential mode. */
    public static final int HEATMAP_LABEL_CELLS = 8;

    /** Maximum heatmap labels in verbose mode. */
    public static final int HEATMAP_LABEL_CELLS_VERBOSE = 32;

    /** Client-side cap on heat floor quads. */
    public static final int HEATMAP_MAX_FLOOR_QUADS = 6_000;

    public static final int CANDIDATE_AUTO_REFRESH_TICKS = 40;

    /** Max candidate spots that get 3-D recipe labels. */
    public static final int CANDIDATE_LABEL_MARKERS = 6;
}
