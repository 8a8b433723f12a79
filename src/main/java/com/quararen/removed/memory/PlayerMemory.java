/*
 * Holds the per-player state this memory package persists: a tension value, the game tick of the
 * last event in each beat family, sighting counters, an activity heatmap, a bounded list of
 * activity regions, and nested tension, place and reaction memories. The codec reads every field
 * as optional, so absent keys decode to the same values createDefault uses, with -1 meaning no
 * event recorded yet for the tick fields. Each mutator calls markDirty, and the constructor wires
 * the three nested objects to it as well, so one Runnable installed by the owner hears about every
 * change.
 */
package com.quararen.removed.memory;

import com.quararen.removed.event.BeatFamily;
import com.quararen.removed.memory.place.PlaceMap;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public final class PlayerMemory {
    /**
     * The heatmap, tension state, places and reactions are always encoded through Optional.of, and
     * regions through a List.copyOf snapshot; on decode, fromCodec supplies fresh defaults for any
     * nested object that is absent.
     */
    public static final Codec<PlayerMemory> CODEC = RecordCodecBuilder.create(instance -> instance.group(Codec.DOUBLE.optionalFieldOf("tension", 0.0D).forGetter(PlayerMemory::tension), Codec.LONG.optionalFieldOf("lastAnyEventTick", -1L).forGetter(PlayerMemory::lastAnyEventTick), Codec.LONG.optionalFieldOf("lastSightingTick", -1L).forGetter(PlayerMemory::lastSightingTick), Codec.LONG.optionalFieldOf("lastStructureTick", -1L).forGetter(PlayerMemory::lastStructureTick), Codec.LONG.optionalFieldOf("lastAmbientTick", -1L).forGetter(PlayerMemory::lastAmbientTick), Codec.INT.optionalFieldOf("sightingsOffered", 0).forGetter(PlayerMemory::sightingsOffered), Codec.INT.optionalFieldOf("sightingsObserved", 0).forGetter(PlayerMemory::sightingsObserved), Codec.INT.optionalFieldOf("sightingsMissed", 0).forGetter(PlayerMemory::sightingsMissed), ActivityHeatmap.CODEC.optionalFieldOf("activity").forGetter(memory -> Optional.of(memory.activity())), ActivityRegion.CODEC.listOf().optionalFieldOf("regions", List.of()).forGetter(memory -> List.copyOf(memory.regions())), Codec.BOOL.optionalFieldOf("regionsPinned", false).forGetter(PlayerMemory::regionsPinned), TensionState.CODEC.optionalFieldOf("tensionState").forGetter(memory -> Optional.of(memory.tensionState())), Codec.LONG.optionalFieldOf("lastTouchedGameTime", 0L).forGetter(PlayerMemory::lastTouchedGameTime), PlaceMap.CODEC.optionalFieldOf("places").forGetter(memory -> Optional.of(memory.places())), ReactionMemory.CODEC.optionalFieldOf("reactions").forGetter(memory -> Optional.of(memory.reactions()))).apply(instance, PlayerMemory::fromCodec));

    private double tension;
    /**
     * Each stays -1 until noteEvent records a tick for the matching family.
     */
    private long lastAnyEventTick, lastSightingTick, lastStructureTick, lastAmbientTick;
    private int sightingsOffered, sightingsObserved, sightingsMissed;
    private ActivityHeatmap activity;
    /**
     * Final and changed in place; regions() hands out this live list, and edits made through it do
     * not call markDirty.
     */
    private final List<ActivityRegion> regions;
    private boolean regionsPinned;
    private final TensionState tensionState;
    private long lastTouchedGameTime;
    /**
     * Null until setDirtyCallback runs, in which case markDirty does nothing.
     */
    private Runnable dirtyCallback;
    private final PlaceMap places;
    private final ReactionMemory reactions;
    public ReactionMemory reactions() { return reactions; }

    private PlayerMemory(double tension, long lastAnyEventTick, long lastSightingTick, long lastStructureTick, long lastAmbientTick, int sightingsOffered, int sightingsObserved, int sightingsMissed, ActivityHeatmap activity, List<ActivityRegion> regions, boolean regionsPinned, TensionState tensionState, long lastTouchedGameTime, PlaceMap places, ReactionMemory reactions) {
        this.tension = tension;
        this.lastAnyEventTick = lastAnyEventTick;
        this.lastSightingTick = lastSightingTick;
        this.lastStructureTick = lastStructureTick;
        this.lastAmbientTick = lastAmbientTick;
        this.sightingsOffered = sightingsOffered;
        this.sightingsObserved = sightingsObserved;
        this.sightingsMissed = sightingsMissed;
        this.activity = activity;
        this.regions = regions;
        this.regionsPinned = regionsPinned;
        this.tensionState = tensionState;
        this.lastTouchedGameTime = lastTouchedGameTime;
        this.places = places;
        this.reactions = reactions;
        // These hookups run on both construction paths, which is why fromCodec and createDefault
        // must pass non-null nested objects.
        this.reactions.setDirtyCallback(this::markDirty);
        this.places.setDirtyCallback(this::markDirty);
        this.tensionState.setDirtyCallback(this::markDirty);
    }

    private static PlayerMemory fromCodec(double tension, long lastAnyEventTick, long lastSightingTick, long lastStructureTick, long lastAmbientTick, int sightingsOffered, int sightingsObserved, int sightingsMissed, Optional<ActivityHeatmap> activity, List<ActivityRegion> regions, boolean regionsPinned, Optional<TensionState> tensionState, long lastTouchedGameTime, Optional<PlaceMap> places, Optional<ReactionMemory> reactions) {
        // Regions are copied into an ArrayList because the decoded list, or the List.of() default,
        // cannot be assumed mutable, while setRegions and upsertRegion modify it in place.
        return new PlayerMemory(tension, lastAnyEventTick, lastSightingTick, lastStructureTick, lastAmbientTick, sightingsOffered, sightingsObserved, sightingsMissed, activity.orElseGet(ActivityHeatmap::empty), new ArrayList<>(regions), regionsPinned, tensionState.orElseGet(TensionState::createDefault), lastTouchedGameTime, places.orElseGet(PlaceMap::new), reactions.orElseGet(ReactionMemory::new));
    }

    public static PlayerMemory createDefault() {
        return new PlayerMemory(0.0D, -1L, -1L, -1L, -1L, 0, 0, 0, ActivityHeatmap.empty(), new ArrayList<>(), false, TensionState.createDefault(), 0L, new PlaceMap(), new ReactionMemory());
    }

    public void setDirtyCallback(Runnable dirtyCallback) { this.dirtyCallback = dirtyCallback; }
    private void markDirty() { if (dirtyCallback != null) dirtyCallback.run(); }

    public double tension() { return tension; }

    public PlaceMap places() { return places; }
    public TensionState tensionState() { return tensionState; }

    public long lastTouchedGameTime() { return lastTouchedGameTime; }
    public void touch(long gameTime) { lastTouchedGameTime = gameTime; markDirty(); }

    public void setTension(double tension) { this.tension = tension; markDirty(); }

    public long lastAnyEventTick() { return lastAnyEventTick; }

    public long lastSightingTick() { return lastSightingTick; }

    public long lastStructureTick() { return lastStructureTick; }

    public long lastAmbientTick() { return lastAmbientTick; }

    public int sightingsOffered() { return sightingsOffered; }

    public int sightingsObserved() { return sightingsObserved; }

    public int sightingsMissed() { return sightingsMissed; }

    public ActivityHeatmap activity() { return activity; }
    /**
     * Null becomes an empty heatmap, so activity() does not return null after this call.
     */
    public void setActivity(ActivityHeatmap activity) { this.activity = activity != null ? activity : ActivityHeatmap.empty(); markDirty(); }

    public List<ActivityRegion> regions() { return regions; }
    /**
     * Passing null or an empty list clears every region; the memory is marked dirty either way.
     */
    public void setRegions(List<ActivityRegion> next) { regions.clear(); if (next != null && !next.isEmpty()) regions.addAll(next); markDirty(); }
    public boolean regionsPinned() { return regionsPinned; }
    /**
     * Setting the value it already holds returns early without marking dirty.
     */
    public void setRegionsPinned(boolean regionsPinned) { if (this.regionsPinned == regionsPinned) return; this.regionsPinned = regionsPinned; markDirty(); }
    /**
     * At most one region per kind and dimension: a match is removed and the new region appended.
     * With 12 held and a new pair added, the size reaches 13 and the loop drops the lowest score
     * among the other 12.
     */
    public void upsertRegion(ActivityRegion region) {
        Objects.requireNonNull(region, "region");
        regions.removeIf(existing -> existing.kind() == region.kind() && existing.dimension().equals(region.dimension()));
        regions.add(region);
        // Keep at most 12 regions by evicting the lowest-scoring one, never the region just added.
        while (regions.size() > MemoryDefaults.REGIONS_MAX_PER_PLAYER) {
            ActivityRegion worst = null;
            for (ActivityRegion existing : regions) if (existing != region && (worst == null || existing.score() < worst.score())) worst = existing;
            // worst stays null only when the new region is the sole entry, and breaking out then
            // stops the loop from spinning.
            if (worst == null) break; regions.remove(worst);
        }
        markDirty();
    }
    /**
     * Returns how many regions matched both kind and dimension; dirty is signalled only when that
     * count is above zero.
     */
    public int removeRegionsOfKind(ActivityRegion.RegionKind kind, ResourceKey<Level> dimension) {
        Objects.requireNonNull(kind, "kind");
        Objects.requireNonNull(dimension, "dimension");
        int before = regions.size();
        regions.removeIf(existing -> existing.kind() == kind && existing.dimension().equals(dimension));
        int removed = before - regions.size();
        if (removed > 0) markDirty();
        return removed;
    }

    public void recordSightingOffered() { sightingsOffered++; markDirty(); }

    public void recordSightingObserved() { sightingsObserved++; markDirty(); }

    public void recordSightingMissed() { sightingsMissed++; markDirty(); }

    /**
     * Every family updates lastAnyEventTick; SIGHTING and PHENOMENON share lastSightingTick,
     * EVIDENCE is kept in lastStructureTick, and other families touch only the shared tick. A null
     * family throws from the enum switch.
     */
    public void noteEvent(long gameTime, BeatFamily family) {
        lastAnyEventTick = gameTime;
        switch (family) {
            case SIGHTING, PHENOMENON -> lastSightingTick = gameTime;
            case AMBIENT -> lastAmbientTick = gameTime;
            case EVIDENCE -> lastStructureTick = gameTime;
            default -> {
            }
        }
        markDirty();
    }
}
