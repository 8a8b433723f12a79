/*
 * Stores registered bundles in a static list in registration order. Because register replaces any
 * entry with the same id, ids stay unique. findById does a linear scan of the list, and clear
 * empties it.
 */
package com.quararen.removed.director;

import com.quararen.removed.event.BeatBundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * In-memory catalogue of registered {@link BeatBundle}s.
 */
public final class BundleCatalogue {

    private static final List<BeatBundle> BUNDLES = new ArrayList<>();

    private BundleCatalogue() {}

    public static void register(BeatBundle bundle) {
        Objects.requireNonNull(bundle, "bundle");
        Objects.requireNonNull(bundle.id(), "bundle.id");
        // Replace any prior registration with the same id rather than throwing.
        BUNDLES.removeIf(existing -> existing.id().equals(bundle.id()));
        BUNDLES.add(bundle);
    }

    public static List<BeatBundle> all() {
        // Returns a read-only view rather than a copy, so it reflects later register and clear
        // calls.
        return Collections.unmodifiableList(BUNDLES);
    }

    public static Optional<BeatBundle> findById(String id) {
        Objects.requireNonNull(id, "id");
        for (BeatBundle bundle : BUNDLES) {
            if (bundle.id().equals(id)) return Optional.of(bundle);
        }
        return Optional.empty();
    }

    public static void clear() {
        BUNDLES.clear();
    }
}
