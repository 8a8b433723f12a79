/*
 * Holds the immutable settings for one kind of sighting, which SightingOrchestrator reads when it
 * launches and places one. The id is stored on the slot and looked up again when the placement is
 * reported. soloOnly chooses between a solo viewer selection and a chosen group.
 * pathingBodyAtPlacement decides whether a body is spawned once placement is accepted.
 */
package com.quararen.removed.multiplayer;

import java.util.Objects;

/**
 * Recipe for one self-contained sighting: its id, placement mode, viewer
 * policy and placement flags.
 */
public final class SightingType {

    public enum ViewerPolicy {
        /** Only the primary viewer. */
        SOLO,
        /** The placement may fan out to further viewers. */
        SHARED
    }

    private final String id;
    private final SightingPlacementMode placementMode;
    private final ViewerPolicy viewerPolicy;
    /**
     * These three flags are stored exactly as passed. Nothing here checks them against
     * placementMode.
     */
    private final boolean waterSurface;
    private final boolean skyWatcher;
    private final boolean windowWatcher;
    private final boolean pathingBodyAtPlacement;

    public SightingType(String id,
                        SightingPlacementMode placementMode,
                        ViewerPolicy viewerPolicy,
                        boolean waterSurface,
                        boolean skyWatcher,
                        boolean windowWatcher) {
        // The six-argument form always asks for a pathing body at placement.
        this(id, placementMode, viewerPolicy, waterSurface, skyWatcher,
                windowWatcher, true);
    }

    public SightingType(String id,
                        SightingPlacementMode placementMode,
                        ViewerPolicy viewerPolicy,
                        boolean waterSurface,
                        boolean skyWatcher,
                        boolean windowWatcher,
                        boolean pathingBodyAtPlacement) {
        // The reference fields fail fast with a NullPointerException that names the missing
        // argument. The boolean flags need no such check.
        this.id = Objects.requireNonNull(id, "id");
        this.placementMode = Objects.requireNonNull(placementMode, "placementMode");
        this.viewerPolicy = Objects.requireNonNull(viewerPolicy, "viewerPolicy");
        this.waterSurface = waterSurface;
        this.skyWatcher = skyWatcher;
        this.windowWatcher = windowWatcher;
        // Whether the server spawns a pathing body when the placement is reported.
        this.pathingBodyAtPlacement = pathingBodyAtPlacement;
    }

    public String id() {
        return id;
    }

    public boolean pathingBodyAtPlacement() {
        return pathingBodyAtPlacement;
    }

    public SightingPlacementMode placementMode() {
        return placementMode;
    }

    public ViewerPolicy viewerPolicy() {
        return viewerPolicy;
    }

    /**
     * requestSighting uses this to choose ViewerSelection.solo instead of choose, so a SOLO type
     * never fans out to shared viewers.
     */
    public boolean soloOnly() {
        return viewerPolicy == ViewerPolicy.SOLO;
    }

    public boolean waterSurface() {
        return waterSurface;
    }

    public boolean skyWatcher() {
        return skyWatcher;
    }

    public boolean windowWatcher() {
        return windowWatcher;
    }
}
