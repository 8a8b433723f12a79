package com.quararen.removed.director;

import com.quararen.removed.event.BeatFamily;
import com.quararen.removed.memory.PlayerMemory;

/**
 * Cooldown gating. A global floor after any event and a per-family floor;
 * both must allow an event through before it can be picked.
 *
 * <p>Timestamps are read from {@link PlayerMemory} (see
 * {@link PlayerMemory#lastAnyEventTick()} and the family stamps).
 */
public final class CooldownTracker {

    private CooldownTracker() {}

    /**
     * Category-level gate. Returns true when neither the global floor nor the
     * family floor is still running. The category-level marker is the family
     * stamp on {@link PlayerMemory}; the global floor is read from
     * {@link PlayerMemory#lastAnyEventTick()}.
     */
    public static boolean isCategoryReady(PlayerMemory memory,
                                          BeatFamily category,
                                          long gameTime) {
        if (!isAnyEventReady(memory, gameTime)) return false;
        return remainingCategoryOnly(memory, category, gameTime) == 0L;
    }

    /** Just the player-level global floor. */
    public static boolean isAnyEventReady(PlayerMemory memory, long gameTime) {
        // The global floor is 900 ticks, which is 45 seconds at 20 ticks per second.
        return remainingFrom(memory.lastAnyEventTick(), DirectorDefaults.COOLDOWN_ANY_EVENT_TICKS, gameTime) == 0L;
    }

    /** Returns the longest single-dimension cooldown remaining, in ticks. */
    public static long remainingTicks(PlayerMemory memory,
                                      BeatFamily category,
                                      long gameTime) {
        final long global = remainingFrom(memory.lastAnyEventTick(), DirectorDefaults.COOLDOWN_ANY_EVENT_TICKS, gameTime);
        final long fam   = remainingCategoryOnly(memory, category, gameTime);
        // For example, 300 ticks left globally and 5000 on the family gives 5000.
        return Math.max(global, fam);
    }

    // ---- internals --------------------------------------------------------

    /** The remaining time on the *family* dimension only. */
    static long remainingCategoryOnly(PlayerMemory memory, BeatFamily category, long gameTime) {
        return remainingFrom(lastTickFor(memory, category),
                durationFor(category), gameTime);
    }

    static long lastTickFor(PlayerMemory memory, BeatFamily family) {
        return switch (family) {
            // SIGHTING and PHENOMENON share one stamp and one duration, so either one blocks the
            // other. Both switches have no default, so a new BeatFamily constant must be added
            // here for the code to compile.
            case SIGHTING, PHENOMENON -> memory.lastSightingTick();
            case AMBIENT -> memory.lastAmbientTick();
            case EVIDENCE -> memory.lastStructureTick();
        };
    }

    static long durationFor(BeatFamily family) {
        return switch (family) {
            // 36000 ticks is 30 minutes, 1800 is 90 seconds, and 12000 is 10 minutes.
            case SIGHTING, PHENOMENON -> DirectorDefaults.COOLDOWN_SIGHTING_TICKS;
            case AMBIENT -> DirectorDefaults.COOLDOWN_AMBIENT_TICKS;
            case EVIDENCE -> DirectorDefaults.COOLDOWN_EVIDENCE_TICKS;
        };
    }

    static long remainingFrom(long lastTick, long duration, long gameTime) {
        // A negative stamp means the event never fired, so there is no cooldown. For example, last
        // 1000, duration 1800, now 2500 gives elapsed 1500 and 300 ticks remaining. If gameTime is
        // behind lastTick, elapsed is negative and the result exceeds duration.
        if (lastTick < 0L || duration <= 0L) return 0L;
        final long elapsed = gameTime - lastTick;
        if (elapsed >= duration) return 0L;
        return duration - elapsed;
    }
}
