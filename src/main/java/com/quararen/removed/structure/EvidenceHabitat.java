package com.quararen.removed.structure;

/** Where a piece of evidence is placed. */
public enum EvidenceHabitat {
    /** Underground preferred. */
    UNDERGROUND_FIRST,
    /** Surface only. */
    SURFACE_ONLY
}
