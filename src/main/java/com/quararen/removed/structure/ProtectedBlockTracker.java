/*
 * Records protected block positions per dimension and saves them through CODEC as a list of
 * dimension-and-position entries. Positions are keyed by dimension and BlockPos.asLong in a
 * LinkedHashMap used as an ordered set. protect and unprotect run the optional dirty callback so
 * the owner can persist the change.
 */
package com.quararen.removed.structure;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public final class ProtectedBlockTracker {
    public static final Codec<ProtectedBlockTracker> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Entry.CODEC.listOf().optionalFieldOf("entries", List.of()).forGetter(ProtectedBlockTracker::snapshotEntries)
    ).apply(instance, ProtectedBlockTracker::fromEntries));

    /**
     * Each value is Boolean.TRUE; only the keys and their insertion order matter.
     */
    private final LinkedHashMap<Key, Boolean> positions;
    private Runnable dirtyCallback;

    private ProtectedBlockTracker(LinkedHashMap<Key, Boolean> positions) {
        // Keeps the given map without copying, so the tracker owns it.
        this.positions = positions;
    }

    public static ProtectedBlockTracker empty() {
        return new ProtectedBlockTracker(new LinkedHashMap<>());
    }

    private static ProtectedBlockTracker fromEntries(List<Entry> entries) {
        // Sizes the map at twice the entry count, with a minimum of 16, to avoid rehashing while
        // loading. Duplicate entries collapse into one key.
        LinkedHashMap<Key, Boolean> map = new LinkedHashMap<>(Math.max(16, entries.size() * 2));
        for (Entry entry : entries) {
            map.put(new Key(entry.dimension(), entry.pos().asLong()), Boolean.TRUE);
        }
        return new ProtectedBlockTracker(map);
    }

    private List<Entry> snapshotEntries() {
        List<Entry> list = new ArrayList<>(positions.size());
        for (Key key : positions.keySet()) {
            // BlockPos.of unpacks the long produced by asLong, which restores the original
            // position.
            list.add(new Entry(key.dimension(), BlockPos.of(key.packedPos())));
        }
        return list;
    }

    public void setDirtyCallback(Runnable dirtyCallback) {
        this.dirtyCallback = dirtyCallback;
    }

    private void markDirty() {
        if (dirtyCallback != null) {
            dirtyCallback.run();
        }
    }

    public void protect(ResourceKey<Level> dimension, BlockPos pos) {
        Objects.requireNonNull(dimension, "dimension");
        Objects.requireNonNull(pos, "pos");
        Key key = new Key(dimension, pos.asLong());
        // A plain put keeps an existing key in its old place, so removing it first moves a
        // re-protected position to the end. Dirty is marked even if the position was already
        // protected.
        positions.remove(key);
        positions.put(key, Boolean.TRUE);
        markDirty();
    }

    public void unprotect(ResourceKey<Level> dimension, BlockPos pos) {
        Objects.requireNonNull(dimension, "dimension");
        Objects.requireNonNull(pos, "pos");
        // Marks dirty only when a key was actually removed.
        if (positions.remove(new Key(dimension, pos.asLong())) != null) {
            markDirty();
        }
    }

    public boolean isProtected(ResourceKey<Level> dimension, BlockPos pos) {
        Objects.requireNonNull(dimension, "dimension");
        Objects.requireNonNull(pos, "pos");
        return positions.containsKey(new Key(dimension, pos.asLong()));
    }

    public int size() {
        return positions.size();
    }

    /**
     * The packed long gives cheap equality and hashing. The compact constructor rejects a null
     * dimension, including one from decoding.
     */
    private record Key(ResourceKey<Level> dimension, long packedPos) {
        private Key {
            Objects.requireNonNull(dimension, "dimension");
        }
    }

    private record Entry(ResourceKey<Level> dimension, BlockPos pos) {
        static final Codec<Entry> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Level.RESOURCE_KEY_CODEC.fieldOf("dimension").forGetter(Entry::dimension),
                BlockPos.CODEC.fieldOf("pos").forGetter(Entry::pos)
        ).apply(instance, Entry::new));
    }
}
