package com.quararen.removed.multiplayer;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * One live manifestation: the unit the {@link ManifestationRegistry} reserves
 * and releases. Tracks the per-viewer lifecycle (who is expected to see it and
 * whose part of it has ended) on top of the entity handled by
 * {@link com.quararen.removed.entity.ManifestationEntityService}.
 */
public final class ManifestationSlot {
    /** Why a manifestation exists. */
    public enum Source {
        DIRECTOR,
        COMMAND_SIGHTING,
        COMMAND_MANIFEST
    }

    public enum Phase {
        /** Reserved; no placement recorded yet. */
        AWAITING_PLACEMENT,
        /** A placement has been recorded. */
        ACTIVE
    }

    private final int sightingId;
    private final UUID primaryViewer;
    private final ResourceKey<Level> dimension;
    private final Source source;
    private final ViewerSelection.Scope scope;
    /** Everyone expected to witness this manifestation ({@link #primaryViewer} included). */
    private final Set<UUID> viewers = new LinkedHashSet<>();
    /** Viewers whose part of the manifestation has ended. */
    private final Set<UUID> endedViewers = new HashSet<>();
    private final long startTick;

    private Phase phase = Phase.AWAITING_PLACEMENT;
    private Vec3 anchor;
    private float yaw;
    private long lastReportTick;
    /**
     * This type applies until setTypeId replaces it.
     */
    private String typeId = SightingTypes.DISTANT_WATCHING.id();

    ManifestationSlot(final int sightingId,
                      final UUID primaryViewer,
                      final ResourceKey<Level> dimension,
                      final Source source,
                      final ViewerSelection.Selection selection,
                      final Vec3 anchor,
                      final long startTick) {
        this.sightingId = sightingId;
        this.primaryViewer = Objects.requireNonNull(primaryViewer, "primaryViewer");
        this.dimension = Objects.requireNonNull(dimension, "dimension");
        this.source = Objects.requireNonNull(source, "source");
        this.scope = Objects.requireNonNull(selection, "selection").scope();
        // Added before the selection so the primary leads iteration even if the selection also
        // lists it.
        this.viewers.add(primaryViewer);
        this.viewers.addAll(selection.viewers());
        this.anchor = Objects.requireNonNull(anchor, "anchor");
        this.startTick = startTick;
        // The timeout clock starts at reservation, so an unplaced slot expires
        // PLACEMENT_REPORT_TIMEOUT_TICKS after it.
        this.lastReportTick = startTick;
    }

    public int sightingId() {
        return this.sightingId;
    }

    public UUID primaryViewer() {
        return this.primaryViewer;
    }

    public ResourceKey<Level> dimension() {
        return this.dimension;
    }

    public Source source() {
        return this.source;
    }

    public ViewerSelection.Scope scope() {
        return this.scope;
    }

    public Phase phase() {
        return this.phase;
    }

    public Vec3 anchor() {
        return this.anchor;
    }

    public float yaw() {
        return this.yaw;
    }

    public String typeId() {
        return this.typeId;
    }

    public void setTypeId(final String typeId) {
        this.typeId = Objects.requireNonNull(typeId, "typeId");
    }

    public long startTick() {
        return this.startTick;
    }

    public Set<UUID> viewers() {
        return Collections.unmodifiableSet(this.viewers);
    }

    public int viewerCount() {
        return this.viewers.size();
    }

    public boolean isViewer(final UUID player) {
        return this.viewers.contains(player);
    }

    /** True iff {@code player} is a viewer whose lifecycle has not yet ended. */
    public boolean isLiveViewer(final UUID player) {
        return this.viewers.contains(player) && !this.endedViewers.contains(player);
    }

    /** Records the placed position and moves the slot to {@link Phase#ACTIVE}. */
    void markPlaced(final Vec3 position, final float yaw, final long gameTime) {
        this.anchor = Objects.requireNonNull(position, "position");
        this.yaw = yaw;
        this.phase = Phase.ACTIVE;
        // Placing counts as a report and restarts the timeout clock under the longer ACTIVE
        // timeout.
        this.lastReportTick = gameTime;
    }

    /** Removes {@code viewer} from the slot entirely. */
    void dropViewer(final UUID viewer) {
        this.viewers.remove(viewer);
        // Dropping the last live viewer does not release the slot by itself; release happens
        // through the registry.
        this.endedViewers.remove(viewer);
    }

    /** Records that {@code viewer}'s lifecycle has ended; contributes to release readiness. */
    void markViewerEnded(final UUID viewer, final long gameTime) {
        // An unknown viewer is ignored and does not restart the timeout clock.
        if (this.viewers.contains(viewer)) {
            this.endedViewers.add(viewer);
            this.lastReportTick = gameTime;
        }
    }

    /** True once every known viewer has ended. */
    boolean allViewersEnded() {
        // True for an empty viewer set.
        return this.endedViewers.containsAll(this.viewers);
    }

    /** The tick of the most recent report, or the start tick if there was none. */
    long lastReportTick() {
        return this.lastReportTick;
    }

    /**
     * Keeps an active {@code DISTANT_BUSY} sighting from timing out while a
     * live viewer still reports it.
     */
    public void keepBusyAlive(final UUID viewer, final long now) {
        // Only placed DISTANT_BUSY sightings reported by a live viewer are kept alive. Other slots
        // restart the clock only on placement or when a viewer ends.
        if (this.phase == Phase.ACTIVE && this.typeId.equals(SightingTypes.DISTANT_BUSY.id()) && this.isLiveViewer(viewer)) {
            this.lastReportTick = now;
        }
    }

    /**
     * The maximum ticks an otherwise-silent slot is kept before it is presumed
     * abandoned. Depends on the source and the slot's phase, so a slot that
     * was placed but never closed cannot hold its lock forever.
     */
    public int timeoutTicks() {
        // Command-started manifestations use the dev timeout in both phases.
        if (this.source == Source.COMMAND_MANIFEST) {
            return MultiplayerDefaults.DEV_SLOT_TIMEOUT_TICKS;
        }
        return this.phase == Phase.AWAITING_PLACEMENT
                ? MultiplayerDefaults.PLACEMENT_REPORT_TIMEOUT_TICKS
                : MultiplayerDefaults.ACTIVE_SLOT_TIMEOUT_TICKS;
    }

    boolean isExpired(final long gameTime) {
        // Inclusive. Example: last report at 1000 with the 3000 active timeout expires at tick
        // 4000.
        return gameTime - this.lastReportTick >= this.timeoutTicks();
    }

    @Override
    public String toString() {
        return String.format("slot#%d %s %s viewers=%d/%d scope=%s dim=%s @ %.1f %.1f %.1f",
                this.sightingId,
                this.source,
                this.phase,
                this.viewers.size() - this.endedViewers.size(),
                this.viewers.size(),
                this.scope,
                this.dimension.identifier(),
                this.anchor.x,
                this.anchor.y,
                this.anchor.z);
    }
}
