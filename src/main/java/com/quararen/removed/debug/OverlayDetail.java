package com.quararen.removed.debug;

/**
 * How much a debug overlay shows. Sent as an ordinal in
 * {@link com.quararen.removed.network.payload.DebugOverlayTogglePayload}, so the order of the
 * constants is part of the wire format.
 */
public enum OverlayDetail {
    /** The default: viable candidate spots only, and labels on the hottest heatmap cells. */
    ESSENTIAL,
    /** Also the rejected candidate samples, and labels on every heatmap cell in budget. */
    VERBOSE;

    private static final OverlayDetail[] VALUES = values();

    public boolean isVerbose() {
        return this == VERBOSE;
    }

    /**
     * An ordinal outside the range decodes as ESSENTIAL, the default detail.
     */
    public static OverlayDetail byOrdinal(int ordinal) {
        return ordinal >= 0 && ordinal < VALUES.length ? VALUES[ordinal] : ESSENTIAL;
    }
}
