package com.quararen.removed.event;

import com.mojang.serialization.Codec;

import java.util.Locale;

/**
 * The family a beat belongs to.
 */
public enum BeatFamily {
    /** Ambient beats. */
    AMBIENT,
    /** Sighting recipes. */
    SIGHTING,
    /** Phenomena such as house examining and the night sky watcher. */
    PHENOMENON,
    /** Evidence beats. */
    EVIDENCE;

    /**
     * Whether beats of this family request a manifestation slot.
     */
    public boolean usesManifestationSlot() {
        // Only SIGHTING and PHENOMENON beats compete for the manifestation slot. AMBIENT and
        // EVIDENCE beats never request it.
        return this == SIGHTING || this == PHENOMENON;
    }

    /** String-serialized form (lowercase); unknown or missing names decode as {@code AMBIENT}. */
    public static final Codec<BeatFamily> CODEC =
            Codec.STRING.xmap(
                    s -> {
                        if (s == null) return AMBIENT;
                        try {
                            // ROOT locale keeps the case folding independent of the server's
                            // default locale, so "sighting" and "SIGHTING" decode the same
                            // everywhere.
                            return BeatFamily.valueOf(s.toUpperCase(Locale.ROOT));
                        } catch (IllegalArgumentException ignored) {
                            // An unrecognised name falls back to AMBIENT instead of failing the
                            // whole decode.
                            return AMBIENT;
                        }
                    },
                    bf -> bf.name().toLowerCase(Locale.ROOT));
}
