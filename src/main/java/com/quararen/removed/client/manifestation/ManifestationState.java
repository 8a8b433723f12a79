package com.quararen.removed.client.manifestation;

/**
 * Чем воплощение занято на данный момент.
 */
public enum ManifestationState {
    WATCHING,
    /**
     * WATCHING and CROSSING are the only states isDeparting() ignores.
     */
    CROSSING,
    WITHDRAWING,
    SINKING,
    FLYING_AWAY,
    SIDESTEPPING
}
