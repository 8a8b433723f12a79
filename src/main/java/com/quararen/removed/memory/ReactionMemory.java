/*
 * Remembers where a player repeated an action, with a count per site, plus one pending fluster
 * cause, and decides when a response or a fluster is due. Sites sit in a list that only grows or
 * has slots replaced. A grid of 32-block cells per dimension maps to list indices, and indices
 * maps each Site value back to its slot, so both must be updated with the list. action grows
 * counts, interest picks the freshest site over its threshold, and responded resets it and starts
 * a cooldown; arm, sampleTension, fluster and flustered handle the pending cause. Changes to
 * persisted fields run the dirty callback.
 */
package com.quararen.removed.memory;

import com.quararen.removed.config.ReactionDefaults;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public final class ReactionMemory {
    public record Site(String kind, ResourceKey<Level> dimension, BlockPos anchor, int count, long last) {
        public static final Codec<Site> CODEC = RecordCodecBuilder.create(i -> i.group(Codec.STRING.fieldOf("kind").forGetter(Site::kind), Level.RESOURCE_KEY_CODEC.fieldOf("dimension").forGetter(Site::dimension), BlockPos.CODEC.fieldOf("anchor").forGetter(Site::anchor), Codec.INT.fieldOf("count").forGetter(Site::count), Codec.LONG.fieldOf("last").forGetter(Site::last)).apply(i, Site::new));
    }
    /**
     * Only sites, the two cooldown ticks and pending are stored; the grid, indices and lowAt are
     * rebuilt or reset on decode.
     */
    public static final Codec<ReactionMemory> CODEC = RecordCodecBuilder.create(i -> i.group(Site.CODEC.listOf().optionalFieldOf("sites", List.of()).forGetter(m -> List.copyOf(m.sites)), Codec.LONG.optionalFieldOf("responseAt", -1L).forGetter(m -> m.responseAt), Codec.LONG.optionalFieldOf("flusterAt", -1L).forGetter(m -> m.flusterAt), Site.CODEC.optionalFieldOf("pending").forGetter(m -> Optional.ofNullable(m.pending))).apply(i, (sites, responseAt, flusterAt, pending) -> new ReactionMemory(sites, responseAt, flusterAt, pending)));
    private final List<Site> sites;
    // Spatial index: sites bucketed into 32-block cells per dimension.
    private record Cell(ResourceKey<Level> dimension, int x, int y, int z) {}
    private final Map<Cell, List<Integer>> spatial = new HashMap<>();
    private final Map<Site, Integer> indices = new HashMap<>();
    /**
     * lowAt is -1 when no low tension sample is held; dirty starts as a no-op until the owner
     * installs a callback.
     */
    private long responseAt, flusterAt; private Site pending; private long lowAt = -1L; private Runnable dirty = () -> {};
    public ReactionMemory() { this(List.of(), -1L, -1L, Optional.empty()); }
    private ReactionMemory(List<Site> sites, long responseAt, long flusterAt, Optional<Site> pending) { this.sites = new ArrayList<>(sites); this.responseAt = responseAt; this.flusterAt = flusterAt; this.pending = pending.orElse(null); for (int n = 0; n < sites.size(); n++) index(n); }
    /**
     * floorDiv keeps negative coordinates in the right cell: x = -1 falls in cell -1, not 0.
     */
    private void index(int n) { Site s = sites.get(n); Cell key = new Cell(s.dimension, Math.floorDiv(s.anchor.getX(), 32), Math.floorDiv(s.anchor.getY(), 32), Math.floorDiv(s.anchor.getZ(), 32)); spatial.computeIfAbsent(key, ignored -> new ArrayList<>()).add(n); indices.put(s, n); }
    /**
     * The grid entry is left as it is, so callers must keep the site's anchor and dimension; only
     * the value-to-slot map is rekeyed.
     */
    private void replace(int n, Site site) { indices.remove(sites.set(n, site)); indices.put(site, n); }
    private List<Integer> nearby(ResourceKey<Level> dim, BlockPos p, int radius) {
        ArrayList<Integer> found = new ArrayList<>();
        // Scans every cell the cube of side 2 × radius touches: radius 32 at x = 10 spans cells -1
        // to 1 on each axis, 27 cells in all. Results are coarse, and callers filter by exact
        // distance.
        for (int x = Math.floorDiv(p.getX() - radius, 32); x <= Math.floorDiv(p.getX() + radius, 32); x++) for (int y = Math.floorDiv(p.getY() - radius, 32); y <= Math.floorDiv(p.getY() + radius, 32); y++) for (int z = Math.floorDiv(p.getZ() - radius, 32); z <= Math.floorDiv(p.getZ() + radius, 32); z++) { List<Integer> bucket = spatial.get(new Cell(dim, x, y, z)); if (bucket != null) found.addAll(bucket); }
        return found;
    }
    public void setDirtyCallback(Runnable callback) { dirty = callback; }
    public boolean action(String kind, ResourceKey<Level> dim, BlockPos pos, long now) {
        for (int n : nearby(dim, pos, 32)) {
            Site site = sites.get(n);
            // 1024 is 32 squared, so the first same-kind site within 32 blocks absorbs the action
            // and keeps its anchor.
            if (!site.kind.equals(kind) || !site.dimension.equals(dim) || site.anchor.distSqr(pos) > 1024.0D) continue;
            // The streak continues only if the last action is no later than now and within
            // ACTION_WINDOW; otherwise it restarts at 1. The stored count is capped at 100000.
            int count = now >= site.last && now - site.last <= ReactionDefaults.ACTION_WINDOW ? site.count + 1 : 1;
            // Returns true only when the count equals the threshold exactly, so a streak reports
            // once.
            replace(n, new Site(kind, dim, site.anchor, Math.min(100000, count), now)); dirty.run(); return count == ReactionDefaults.threshold(kind);
        }
        // With no matching site nearby a new one starts at count 1 and reports false.
        sites.add(new Site(kind, dim, pos.immutable(), 1, now)); index(sites.size() - 1); dirty.run(); return false;
    }
    public Site interest(ResourceKey<Level> dim, BlockPos pos, long now) {
        // Inside RESPONSE_COOLDOWN of the last response nothing qualifies. Otherwise a site counts
        // when it is within 96 blocks (9216), at or over threshold and active within
        // MEMORY_WINDOW, and the latest last tick wins.
        if (responseAt >= 0L && now - responseAt < ReactionDefaults.RESPONSE_COOLDOWN) return null; Site best = null;
        for (int n : nearby(dim, pos, 96)) { Site s = sites.get(n); if (s.dimension.equals(dim) && s.count >= ReactionDefaults.threshold(s.kind) && now >= s.last && now - s.last <= ReactionDefaults.MEMORY_WINDOW && s.anchor.distSqr(pos) <= 9216.0D && (best == null || s.last > best.last)) best = s; }
        return best;
    }
    /**
     * Zeroing the count drops the site below threshold until actions build it again. If this exact
     * Site value is no longer stored, the count stays but the cooldown still starts.
     */
    public void responded(Site site, long now) { responseAt = now; Integer index = indices.get(site); if (index != null) replace(index, new Site(site.kind, site.dimension, site.anchor, 0, site.last)); dirty.run(); }
    /**
     * Ignored during FLUSTER_COOLDOWN or while the current pending cause is younger than
     * FLUSTER_WINDOW; otherwise pending is overwritten.
     */
    public void arm(String cause, ResourceKey<Level> dim, BlockPos pos, long now) { if (flusterAt >= 0L && now - flusterAt < ReactionDefaults.FLUSTER_COOLDOWN) return; if (pending != null && now - pending.last < ReactionDefaults.FLUSTER_WINDOW) return; pending = new Site(cause, dim, pos.immutable(), 1, now); dirty.run(); }
    /**
     * Any sample at or below 0.8 records lowAt. An exceptional sample at SURGE_PEAK or above
     * within SURGE_WINDOW of it arms a surge and clears lowAt, even when arm ignores the call.
     */
    public void sampleTension(double tension, boolean exceptional, ResourceKey<Level> dim, BlockPos pos, long now) { if (tension <= 0.8) lowAt = now; if (exceptional && tension >= ReactionDefaults.SURGE_PEAK && lowAt >= 0L && now >= lowAt && now - lowAt <= ReactionDefaults.SURGE_WINDOW) { arm("rapid_tension_surge", dim, pos, now); lowAt = -1L; } }
    /**
     * Only reports the pending cause, within 128 blocks (16384) in the same dimension, and changes
     * nothing; flustered must be called to consume it.
     */
    public Site fluster(ResourceKey<Level> dim, BlockPos pos, long now) { return pending != null && pending.dimension.equals(dim) && now >= pending.last && now - pending.last <= ReactionDefaults.FLUSTER_WINDOW && (flusterAt < 0L || now - flusterAt >= ReactionDefaults.FLUSTER_COOLDOWN) && pending.anchor.distSqr(pos) <= 16384.0D ? pending : null; }
    /**
     * Starts the fluster cooldown and discards the pending cause.
     */
    public void flustered(long now) { flusterAt = now; pending = null; dirty.run(); }
}
