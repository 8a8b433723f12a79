package com.quararen.removed.director;

import com.quararen.removed.event.HerobrineEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * Holds every {@link HerobrineEvent} the director considers.
 *
 * <p>This class deliberately contains no event implementations. It is the single choke point through
 * which concrete events enter the director.
 *
 * <p>{@link #register} replaces any previously registered event with the same id rather than adding
 * a duplicate, so registering the same ids again leaves a single fresh entry per id.
 */
public final class EventCatalogue {
    /**
     * Static and shared. Entries keep registration order, which sets their slice order in
     * EventSelector's roll.
     */
    private static final List<HerobrineEvent> EVENTS = new ArrayList<>();

    private EventCatalogue() {
    }

    /** Adds {@code event} to the catalogue, replacing any existing event with the same id. */
    public static void register(HerobrineEvent event) {
        Objects.requireNonNull(event, "event");
        // A null id would later break the equals calls in removeIf here and in findById.
        Objects.requireNonNull(event.id(), "event.id");
        // Remove-then-add keeps one entry per id, but it moves a re-registered id to the end of
        // the list.
        EVENTS.removeIf(existing -> existing.id().equals(event.id()));
        EVENTS.add(event);
    }

    public static List<HerobrineEvent> all() {
        // This is a read-only view, not a copy. Later register or clear calls show through it, and
        // registering while iterating it throws ConcurrentModificationException.
        return Collections.unmodifiableList(EVENTS);
    }

    /** Looks up a registered event by {@link HerobrineEvent#id()}. */
    public static Optional<HerobrineEvent> findById(String eventId) {
        Objects.requireNonNull(eventId, "eventId");
        for (HerobrineEvent event : EVENTS) {
            if (event.id().equals(eventId)) {
                return Optional.of(event);
            }
        }
        return Optional.empty();
    }

    /** Removes every registered event. */
    public static void clear() {
        EVENTS.clear();
    }
}
