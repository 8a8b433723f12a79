/*
 * Turns a room's feature counts into a purpose list, an architecture qualifier, a display name and
 * a confidence. The public overload unpacks a MappedRoom. RoomZones calls the package overload
 * directly with its own counts and the fallback "area".
 */
package com.quararen.removed.memory.place;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Purpose-first room vocabulary. A room is named for what it is used for ("bedroom", "chest_room",
 * "crafting_room", "mixed_use_room"); architecture ("basement", "balcony") qualifies a purpose rather
 * than replacing it.
 */
public final class RoomUnderstanding {

    private RoomUnderstanding() {}

    public record Description(String architecture, List<String> purposes, String text, double confidence) {}

    public static Description describe(MappedRoom room) {
        return describe(room.features(), room.indoor(), room.role(), room.confidence());
    }

    /**
     * Bed, storage and workshop count only indoors, while a farm counts anywhere. Purposes keep
     * the fixed order bedroom, storage, crafting, farm.
     */
    static Description describe(Map<String, Integer> features, boolean indoor, String fallback, double confidence) {
        List<String> purposes = new ArrayList<>();
        if (indoor) {
            if (features.getOrDefault("bed", 0) > 0) {
                purposes.add("bedroom");
            }
            if (features.getOrDefault("storage", 0) > 0) {
                purposes.add("storage");
            }
            if (features.getOrDefault("workshop", 0) > 0) {
                purposes.add("crafting");
            }
        }
        if (features.getOrDefault("farm", 0) > 0) {
            purposes.add("farm");
        }
        // Basement wins when both basement and balcony are present. With neither, architecture is
        // the empty string, which later branches test for.
        String architecture = features.getOrDefault("basement", 0) > 0 ? "basement"
                : features.getOrDefault("balcony", 0) > 0 ? "balcony" : "";
        String text;
        if (purposes.isEmpty()) {
            text = architecture.isEmpty() ? fallback : architecture;
        } else if (!architecture.isEmpty()) {
            text = architecture + " · " + String.join(" & ", purposes);
        } else {
            // For example, bedroom plus storage gives "mixed_use_room · bedroom & storage".
            // Storage alone gives "chest_room", or "storage_area" when the fallback is "area".
            // Bedroom alone gives "bedroom".
            text = purposes.size() > 1 ? "mixed_use_room · " + String.join(" & ", purposes)
                    : fallback.equals("area") ? purposes.getFirst() + "_area"
                    : switch (purposes.getFirst()) {
                        case "storage" -> "chest_room";
                        case "crafting" -> "crafting_room";
                        default -> purposes.getFirst();
                    };
        }
        // Two or more purposes replace the caller's confidence with the fixed mixed-use value.
        double certainty = purposes.size() > 1 ? RoomDefaults.MIXED_USE_CONFIDENCE : confidence;
        // A single purpose that produced a name different from the fallback is trusted at 0.8,
        // overriding the caller's confidence.
        if (purposes.size() == 1 && architecture.isEmpty() && !text.equals(fallback)) {
            certainty = 0.8;
        }
        // Architecture can only lower certainty, never raise it.
        if (!architecture.isEmpty()) {
            certainty = Math.min(certainty, RoomDefaults.ARCHITECTURE_CONFIDENCE);
        }
        return new Description(architecture, List.copyOf(purposes), text, certainty);
    }
}
