package com.quararen.removed.debug;

/**
 * The gamemaster debug overlays a server can switch on for one player. Sent as an ordinal in
 * {@link com.quararen.removed.network.payload.DebugOverlayTogglePayload}, so the order of the
 * constants is part of the wire format.
 */
public enum DebugOverlayKind {
    /** Sighting candidate spots ({@code /herobrine candidates}). */
    SIGHTING_CANDIDATES,
    /** Activity heatmap floor cells and risers. */
    HEATMAP,
    /** Beacon columns over client-side manifestations. */
    MANIFESTATION_BEACON;

    private static final DebugOverlayKind[] VALUES = values();

    /**
     * An ordinal outside the range decodes as the first kind rather than failing the packet.
     */
    public static DebugOverlayKind byOrdinal(int ordinal) {
        return ordinal >= 0 && ordinal < VALUES.length ? VALUES[ordinal] : VALUES[0];
    }
}
