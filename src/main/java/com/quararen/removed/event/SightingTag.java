package com.quararen.removed.event;

/** Kind of sighting an event produces. */
public enum SightingTag {
    /** A lingering stare. */
    STARE,
    /** A figure glimpsed mid-action. */
    BUSY
}
