/*
 * Keeps a capped, insertion-ordered list of evidence sites, each a type id, a dimension and a
 * block position, and saves and loads it through CODEC. Adding past
 * StructureDefaults.EVIDENCE_SITES_MAX drops the oldest entries, both on record and on decode.
 * Every change that alters the list runs the optional dirty callback so the owner can persist it.
 * The queries scan the whole list: tooClose checks spacing per type, removeNear clears an area,
 * and isAltarBlock matches broken blocks against AltarShape cells of recorded altar sites.
 */
package com.quararen.removed.structure;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class EvidenceSiteTracker {
    /**
     * A missing "entries" field decodes as an empty tracker. Encoding reads a copy from snapshot,
     * and decoding goes through fromEntries so the cap is applied.
     */
    public static final Codec<EvidenceSiteTracker> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Entry.CODEC.listOf().optionalFieldOf("entries", List.of()).forGetter(EvidenceSiteTracker::snapshot)
    ).apply(instance, EvidenceSiteTracker::fromEntries));

    private final List<Entry> entries;
    private Runnable dirtyCallback;

    private EvidenceSiteTracker(List<Entry> entries) {
        // Copies into a new ArrayList, so later add and remove calls work even when the given list
        // is unmodifiable and never touch the caller's list.
        this.entries = new ArrayList<>(entries);
    }

    public static EvidenceSiteTracker empty() {
        return new EvidenceSiteTracker(new ArrayList<>());
    }

    /**
     * Trims after each append, so a saved list longer than the cap keeps only its last
     * EVIDENCE_SITES_MAX entries. No callback is set yet, so nothing is marked dirty.
     */
    private static EvidenceSiteTracker fromEntries(List<Entry> decoded) {
        EvidenceSiteTracker tracker = empty();
        for (Entry entry : decoded) {
            tracker.entries.add(entry);
            while (tracker.entries.size() > StructureDefaults.EVIDENCE_SITES_MAX) {
                tracker.entries.remove(0);
            }
        }
        return tracker;
    }

    private List<Entry> snapshot() {
        // Gives the encoder an immutable copy that later changes to entries cannot alter.
        return List.copyOf(entries);
    }

    public void setDirtyCallback(Runnable dirtyCallback) {
        this.dirtyCallback = dirtyCallback;
    }

    private void markDirty() {
        // Until setDirtyCallback is called, changes are made silently.
        if (dirtyCallback != null) {
            dirtyCallback.run();
        }
    }

    public void record(String typeId, ResourceKey<Level> dimension, BlockPos pos) {
        Objects.requireNonNull(typeId, "typeId");
        Objects.requireNonNull(dimension, "dimension");
        Objects.requireNonNull(pos, "pos");
        // Stores an immutable position, so a mutable BlockPos the caller reuses cannot change the
        // saved entry.
        entries.add(new Entry(typeId, dimension, pos.immutable()));
        // Keep only the 32 most recent sites.
        while (entries.size() > StructureDefaults.EVIDENCE_SITES_MAX) {
            entries.remove(0);
        }
        markDirty();
    }

    public void remove(String typeId, ResourceKey<Level> dimension, BlockPos pos) {
        Objects.requireNonNull(typeId, "typeId");
        Objects.requireNonNull(dimension, "dimension");
        Objects.requireNonNull(pos, "pos");
        // Removes every exact match, duplicates included, and marks dirty only if at least one was
        // removed.
        boolean changed = entries.removeIf(entry -> entry.typeId().equals(typeId)
                && entry.dimension().equals(dimension)
                && entry.pos().equals(pos));
        if (changed) {
            markDirty();
        }
    }

    // Removes sites in the dimension within a horizontal square of the given radius around origin.
    public int removeNear(ResourceKey<Level> dimension, BlockPos origin, int radius) {
        Objects.requireNonNull(dimension, "dimension");
        Objects.requireNonNull(origin, "origin");
        int before = entries.size();
        entries.removeIf(entry -> {
            if (!entry.dimension().equals(dimension)) {
                return false;
            }
            int dx = Math.abs(entry.pos().getX() - origin.getX());
            int dz = Math.abs(entry.pos().getZ() - origin.getZ());
            // Uses a square test that ignores y. For example, origin (0, 0), entry (5, -3) and
            // radius 5 give max(5, 3) = 5, so the entry is removed. A negative radius removes
            // nothing.
            return Math.max(dx, dz) <= radius;
        });
        int removed = before - entries.size();
        if (removed > 0) {
            markDirty();
        }
        return removed;
    }

    public boolean tooClose(ResourceKey<Level> dimension, String typeId, BlockPos pos, int minDistance) {
        Objects.requireNonNull(dimension, "dimension");
        Objects.requireNonNull(typeId, "typeId");
        Objects.requireNonNull(pos, "pos");
        // A spacing of zero or less turns the check off.
        if (minDistance <= 0) {
            return false;
        }
        // Squares in double, so large distances cannot overflow int.
        double minSq = (double) minDistance * minDistance;
        for (Entry entry : entries) {
            if (!entry.typeId().equals(typeId) || !entry.dimension().equals(dimension)) {
                continue;
            }
            double dx = entry.pos().getX() - pos.getX();
            double dz = entry.pos().getZ() - pos.getZ();
            // Uses a strict horizontal Euclidean test. With minDistance 10, dx 6 and dz 8 give
            // 100, which is not less than 100, so the site is not too close.
            if (dx * dx + dz * dz < minSq) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return entries.size();
    }

    // True if the broken block is part of the shape of a recorded altar site.
    public boolean isAltarBlock(ResourceKey<Level> dimension, BlockPos pos, BlockState broken) {
        for (Entry e : entries) {
            if (!e.dimension.equals(dimension) || !e.typeId.equals("structure_altar")) {
                continue;
            }
            // The shape is rebuilt from the stored origin on each call, and each block kind is
            // checked only against its own cells.
            AltarShape shape = AltarShape.at(e.pos);
            if (broken.is(Blocks.GOLD_BLOCK) && shape.goldCells().contains(pos)) {
                return true;
            }
            if (broken.is(Blocks.NETHERRACK) && shape.netherrack().equals(pos)) {
                return true;
            }
            if (broken.is(Blocks.REDSTONE_TORCH) && shape.torchCells().contains(pos)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Positions are stored immutable by record; the field names fix the saved format.
     */
    private record Entry(String typeId, ResourceKey<Level> dimension, BlockPos pos) {
        static final Codec<Entry> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.STRING.fieldOf("typeId").forGetter(Entry::typeId),
                Level.RESOURCE_KEY_CODEC.fieldOf("dimension").forGetter(Entry::dimension),
                BlockPos.CODEC.fieldOf("pos").forGetter(Entry::pos)
        ).apply(instance, Entry::new));
    }
}
