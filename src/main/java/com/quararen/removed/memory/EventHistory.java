/*
 * Keeps the most recent event records in insertion order, capped at
 * MemoryDefaults.EVENT_HISTORY_MAX, and converts to and from a plain list for saving; add is the
 * single path that enforces the cap, and decoding replays every saved record through it.
 */
package com.quararen.removed.memory;

import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Serializable ring buffer of recent events ({@link EventRecord}).
 */
public final class EventHistory {
    /**
     * Encodes as the oldest-first list from snapshot; decoding starts from empty(), so the current
     * cap applies and a longer saved list keeps only its newest entries.
     */
    public static final Codec<EventHistory> CODEC = Codec.list(EventRecord.CODEC)
        .xmap(EventHistory::fromDecoded, EventHistory::snapshot);

    private final int maxSize;
    /** Mutable ring: append-only with oldest eviction. */
    private final ArrayList<EventRecord> records;

    private EventHistory(int maxSize) {
        this.maxSize = maxSize;
        this.records = new ArrayList<>(Math.min(maxSize, 16));
    }

    public static EventHistory empty() {
        return new EventHistory(MemoryDefaults.EVENT_HISTORY_MAX);
    }

    private static EventHistory fromDecoded(List<EventRecord> decoded) {
        EventHistory history = empty();
        for (EventRecord record : decoded) {
            history.add(record);
        }
        return history;
    }

    public void add(EventRecord record) {
        Objects.requireNonNull(record, "record");
        records.add(record);
        // Evicts from the front until the cap holds; with a cap of 64, the 65th add removes the
        // record at index 0.
        while (records.size() > maxSize) {
            records.remove(0);
        }
    }

    /** Oldest first (ring order). */
    public List<EventRecord> recent() {
        return List.copyOf(records);
    }

    public List<EventRecord> snapshot() {
        return recent();
    }

    public int size() {
        return records.size();
    }

    public void clear() {
        records.clear();
    }
}
