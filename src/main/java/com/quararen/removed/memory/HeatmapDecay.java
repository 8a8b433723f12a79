package com.quararen.removed.memory;

/**
 * Playtime-based decay hooks. Actual decay runs inside {@link ActivityHeatmap#applyLazyDecayAndPrune}.
 */
public final class HeatmapDecay {
    private HeatmapDecay() {
    }

    /**
     * Optional bulk pass — runs at most every {@link MemoryDefaults#HEATMAP_BULK_PRUNE_INTERVAL_TICKS}.
     */
    public static long maybePeriodicPrune(ActivityHeatmap heatmap, long gameTime, long lastPruneTick) {
        // With no heatmap, the timestamp is returned unchanged, so the caller sees that no prune
        // ran.
        if (heatmap == null) {
            return lastPruneTick;
        }
        // The interval is 6000 ticks. With lastPruneTick 0, gameTime 5999 skips and 6000 prunes.
        if (gameTime - lastPruneTick < MemoryDefaults.HEATMAP_BULK_PRUNE_INTERVAL_TICKS) {
            return lastPruneTick;
        }
        heatmap.applyLazyDecayAndPrune(gameTime);
        // Returning gameTime instead of lastPruneTick tells the caller that a prune happened.
        return gameTime;
    }
}
