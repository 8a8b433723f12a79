package com.quararen.removed.memory;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

/**
 * Bounded, persistable, chunk-keyed decaying-accumulator heatmap.
 *
 * <p>Each entry stores a <strong>base</strong> score plus the last update timestamp.
 * Decay is <strong>lazy</strong>: callers query {@link #effectiveScore(Entry, long)} with
 * the current game time instead of ticking every entry. When {@link #increment} is called,
 * the stored base is first brought up to "now" with an exponential decay before adding 1
 * to the scaled value.
 */
public final class ActivityHeatmap {

    /**
     * Persisted as a plain list; on decode, entries with the same key keep the last one.
     */
    public static final Codec<ActivityHeatmap> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Entry.CODEC.listOf().fieldOf("entries").forGetter(ActivityHeatmap::snapshotEntries)
    ).apply(instance, ActivityHeatmap::fromEntries));

    /** Shared half-life for lazy exponential decay ({@code 0.5^(elapsed / HALF_LIFE_TICKS)}). */
    private static final long HALF_LIFE_TICKS = MemoryDefaults.HEATMAP_DECAY_HALF_LIFE_TICKS;
    /** Per-dimension cap after pruning. */
    private static final int MAX_ENTRIES_PER_DIMENSION = MemoryDefaults.HEATMAP_MAX_CHUNKS_PER_DIMENSION;
    /** Raw score boost applied on each {@link #increment}. */
    private static final double INCREMENT_AMOUNT = MemoryDefaults.HEATMAP_SAMPLE_INCREMENT;

    /**
     * A single increment (1.0) stays at or above this until more than 48000 ticks, two half-lives,
     * pass untouched.
     */
    private static final double DECAYED_PRUNE_THRESHOLD = MemoryDefaults.HEATMAP_MIN_SCORE;

    /**
     * Mutable and unsynchronised; all access must come from one thread.
     */
    private final Map<HeatChunkKey, Entry> entries;

    private ActivityHeatmap(Map<HeatChunkKey, Entry> entries) {
        this.entries = entries;
    }

    public static ActivityHeatmap empty() {
        return new ActivityHeatmap(new HashMap<>());
    }

    private static ActivityHeatmap fromEntries(List<Entry> list) {
        Map<HeatChunkKey, Entry> map = new HashMap<>(Math.max(16, list.size() * 2));
        for (Entry entry : list) {
            map.put(entry.key(), entry);
        }
        return new ActivityHeatmap(map);
    }

    // ------------------------------------------------------------------ mutation

    /**
     * Adds activity for {@code dimension}/{@code pos} at {@code gameTime}, lazily folding
     * any prior score to the current tick before adding {@link #INCREMENT_AMOUNT}.
     */
    public void increment(ResourceKey<Level> dimension, ChunkPos pos, long gameTime) {
        Objects.requireNonNull(dimension, "dimension");
        Objects.requireNonNull(pos, "pos");
        HeatChunkKey key = new HeatChunkKey(dimension, pos);
        Entry existing = entries.get(key);
        // The old score is decayed to now before adding. For example, 3.0 last touched 24000 ticks
        // ago becomes 1.5 + 1 = 2.5.
        double base = existing == null ? 0.0D : effectiveScore(existing, gameTime);
        Entry updated = new Entry(dimension, pos, base + INCREMENT_AMOUNT, gameTime);
        entries.put(key, updated);
        // Runs on every increment, so the cap can drop the entry just written if 128 others in its
        // dimension score higher.
        prune(gameTime);
    }

    /**
     * Lazily decays every entry to {@code gameTime}, replaces its stored base/timestamp,
     * and then drops entries whose effective score fell below {@link #DECAYED_PRUNE_THRESHOLD}.
     * Not required for correctness of {@link #effectiveScore}.
     */
    public void applyLazyDecayAndPrune(long gameTime) {
        for (Map.Entry<HeatChunkKey, Entry> mapEntry : entries.entrySet()) {
            Entry entry = mapEntry.getValue();
            double folded = effectiveScore(entry, gameTime);
            // setValue while iterating entrySet is allowed because it does not change the map's
            // structure.
            mapEntry.setValue(new Entry(entry.dimension(), entry.pos(), folded, gameTime));
        }
        prune(gameTime);
    }

    /**
     * Computes decayed score without mutating storage.
     * {@code rawScore * 0.5^((now - lastTouched) / HALF_LIFE_TICKS)}, clamped at 0 elapsed.
     */
    public static double effectiveScore(Entry entry, long now) {
        Objects.requireNonNull(entry, "entry");
        // A time earlier than the last touch counts as zero age, so scores never grow by going
        // back in time.
        long age = Math.max(0L, now - entry.lastTouchedGameTime());
        if (age == 0L) {
            return entry.rawScore();
        }
        // One half-life is 24000 ticks. For example, 12000 ticks is 0.5 half-lives, a factor of
        // about 0.707.
        double halfLives = (double) age / (double) HALF_LIFE_TICKS;
        return entry.rawScore() * Math.pow(0.5D, halfLives);
    }

    // ------------------------------------------------------------------ read-only views

    public int size() {
        return entries.size();
    }

    public boolean isEmpty() {
        return entries.isEmpty();
    }

    public List<Entry> snapshotEntries() {
        return List.copyOf(entries.values());
    }

    public Map<HeatChunkKey, Entry> snapshot() {
        return Map.copyOf(entries);
    }

    public Entry get(ResourceKey<Level> dimension, ChunkPos pos) {
        // Returns the stored entry with its undecayed base, or null when the chunk has none.
        return entries.get(new HeatChunkKey(dimension, pos));
    }

    /** Highest effective scores in a dimension, descending at {@code now}. */
    public List<Entry> topEntries(ResourceKey<Level> dimension, int limit, long now) {
        Objects.requireNonNull(dimension, "dimension");
        // A limit of zero or less returns an empty list.
        if (limit <= 0 || entries.isEmpty()) {
            return List.of();
        }
        List<Entry> inDim = new ArrayList<>();
        for (Entry entry : entries.values()) {
            if (entry.dimension().equals(dimension)) {
                inDim.add(entry);
            }
        }
        // Entries with equal scores come out in no fixed order.
        inDim.sort(Comparator.comparingDouble((Entry entry) -> effectiveScore(entry, now)).reversed());
        if (inDim.size() > limit) {
            return List.copyOf(inDim.subList(0, limit));
        }
        return List.copyOf(inDim);
    }

    /** Highest effective scores across all dimensions at {@code now}. */
    public List<Entry> topEntries(int limit, long now) {
        if (limit <= 0 || entries.isEmpty()) {
            return List.of();
        }
        List<Entry> all = new ArrayList<>(entries.values());
        all.sort(Comparator.comparingDouble((Entry entry) -> effectiveScore(entry, now)).reversed());
        if (all.size() > limit) {
            return List.copyOf(all.subList(0, limit));
        }
        return List.copyOf(all);
    }

    // ------------------------------------------------------------------ pruning

    void prune(long now) {
        // Drop fully decayed entries (effective score below threshold at now).
        entries.values().removeIf(entry -> effectiveScore(entry, now) < DECAYED_PRUNE_THRESHOLD);

        // Cap entries per dimension.
        Map<ResourceKey<Level>, Integer> counts = new HashMap<>();
        // Counts per dimension after threshold removal, so only surviving entries count toward the
        // cap.
        for (Entry entry : entries.values()) {
            counts.merge(entry.dimension(), 1, Integer::sum);
        }
        for (Map.Entry<ResourceKey<Level>, Integer> dimCount : counts.entrySet()) {
            if (dimCount.getValue() <= MAX_ENTRIES_PER_DIMENSION) {
                continue;
            }
            ResourceKey<Level> dimension = dimCount.getKey();
            List<Entry> ranked = new ArrayList<>();
            for (Entry entry : entries.values()) {
                if (entry.dimension().equals(dimension)) {
                    ranked.add(entry);
                }
            }
            ranked.sort(Comparator.comparingDouble((Entry entry) -> effectiveScore(entry, now)).reversed());
            // Everything ranked below the top 128 in this dimension is dropped.
            List<Entry> drop = ranked.subList(MAX_ENTRIES_PER_DIMENSION, ranked.size());
            for (Entry entry : drop) {
                entries.remove(entry.key());
            }
        }
    }

    // ------------------------------------------------------------------ record

    /**
     * One heatmap cell. {@code rawScore} is the folded base at {@code lastTouchedGameTime};
     * current value is {@link #effectiveScore(Entry, long)}.
     */
    public record Entry(
            ResourceKey<Level> dimension,
            ChunkPos pos,
            double rawScore,
            long lastTouchedGameTime
    ) {
        public static final Codec<Entry> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Level.RESOURCE_KEY_CODEC.fieldOf("dimension").forGetter(Entry::dimension),
                ChunkPos.CODEC.fieldOf("pos").forGetter(Entry::pos),
                Codec.DOUBLE.fieldOf("rawScore").forGetter(Entry::rawScore),
                Codec.LONG.fieldOf("lastTouchedGameTime").forGetter(Entry::lastTouchedGameTime)
        ).apply(instance, Entry::new));

        public Entry {
            Objects.requireNonNull(dimension, "dimension");
            Objects.requireNonNull(pos, "pos");
        }

        public HeatChunkKey key() {
            return new HeatChunkKey(dimension, pos);
        }
    }
}
