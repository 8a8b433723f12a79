package com.quararen.removed.multiplayer;

/**
 * Placement model used by distant sightings, identified on the wire by {@link #id()}.
 */
public enum SightingPlacementMode {
    /**
     * These ids are the wire values; renumbering breaks existing peers.
     */
    LAND(0),
    WATER(1),
    SKY(2),
    WINDOW(3);

    private final int id;

    SightingPlacementMode(int id) {
        this.id = id;
    }

    public int id() {
        return id;
    }

    /** Unknown ids fall back to {@link #LAND}. */
    public static SightingPlacementMode fromId(int id) {
        // Any unrecognised id, negative included, decodes as LAND.
        return switch (id) {
            case 1 -> WATER;
            case 2 -> SKY;
            case 3 -> WINDOW;
            default -> LAND;
        };
    }
}
