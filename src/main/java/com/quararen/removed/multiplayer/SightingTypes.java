/*
 * Keeps a fixed set of sighting types in a table keyed by id, each pairing a placement mode with a
 * viewer policy and boolean flags. Each constant is added through register while the class
 * initializes. That lets byId turn an id string back into the same instance, and lets forMode pick
 * the default type for a placement mode. An unknown id never yields null; it falls back to the
 * distant-watching type.
 */
package com.quararen.removed.multiplayer;

import java.util.LinkedHashMap;
import java.util.Map;

/** Table-driven defaults for sighting behaviors, looked up by id. */
public final class SightingTypes {
    /**
     * Must stay declared above the constants, because static fields initialize top to bottom. If
     * it were declared below them, it would still be null when register first runs and class
     * loading would fail. Entries keep their declaration order.
     */
    private static final Map<String, SightingType> BY_ID = new LinkedHashMap<>();

    public static final SightingType TELEPORT_FLUSTER = register(new SightingType(
            "teleport_fluster", SightingPlacementMode.LAND, SightingType.ViewerPolicy.SOLO,
            false, false, false, false));
    public static final SightingType PLACE_EXAMINING = register(new SightingType(
            "place_examining", SightingPlacementMode.LAND, SightingType.ViewerPolicy.SOLO,
            false, false, false));
    public static final SightingType DISTANT_WATCHING = register(new SightingType(
            "distant_watching", SightingPlacementMode.LAND, SightingType.ViewerPolicy.SHARED,
            false, false, false));
    public static final SightingType DELIBERATE_WATCHING = register(new SightingType(
            "deliberate_watching", SightingPlacementMode.LAND, SightingType.ViewerPolicy.SOLO,
            false, false, false));
    public static final SightingType DISTANT_BUSY = register(new SightingType(
            "distant_busy", SightingPlacementMode.LAND, SightingType.ViewerPolicy.SOLO,
            false, false, false));
    public static final SightingType TREE_CROSSING = register(new SightingType(
            "tree_crossing", SightingPlacementMode.LAND, SightingType.ViewerPolicy.SOLO,
            false, false, false));
    public static final SightingType WATER_SIGHTING = register(new SightingType(
            "water_sighting", SightingPlacementMode.WATER, SightingType.ViewerPolicy.SHARED,
            true, false, false));
    public static final SightingType NIGHT_SKY_WATCHER = register(new SightingType(
            "night_sky_watcher", SightingPlacementMode.SKY, SightingType.ViewerPolicy.SHARED,
            false, true, false));
    public static final SightingType WINDOW_SIGHTING = register(new SightingType(
            "window_sighting", SightingPlacementMode.WINDOW, SightingType.ViewerPolicy.SOLO,
            false, false, true));
    public static final SightingType HOUSE_EXAMINING = register(new SightingType(
            "house_examining", SightingPlacementMode.LAND, SightingType.ViewerPolicy.SHARED,
            false, false, false));

    private SightingTypes() {}

    /**
     * Stores the type under its id and returns the same instance, so a constructor call can be
     * wrapped in a field initializer. A type whose id is already present replaces the earlier
     * entry.
     */
    public static SightingType register(SightingType type) {
        BY_ID.put(type.id(), type);
        return type;
    }

    public static SightingType byId(String id) {
        SightingType type = BY_ID.get(id);
        // A null or unregistered id returns DISTANT_WATCHING instead of null.
        return type != null ? type : DISTANT_WATCHING;
    }

    public static SightingType forMode(SightingPlacementMode mode) {
        // The switch expression has no default, so a new placement mode constant will not compile
        // until it gets a case here; a null mode throws NullPointerException.
        return switch (mode) {
            case WATER -> WATER_SIGHTING;
            case SKY -> NIGHT_SKY_WATCHER;
            case WINDOW -> WINDOW_SIGHTING;
            case LAND -> DISTANT_WATCHING;
        };
    }
}
