/*
 * Reasons a sighting candidate can be turned down. A candidate holds one of these in its nullable
 * rejectionReason field.
 */
package com.quararen.removed.client.placement;

public enum RejectionReason {
    UNLOADED,
    NO_VISTA,
    NO_SOLID_SURFACE,
    NO_CLEARANCE,
    NO_WITHDRAWAL_EXIT,
    UNDERWATER,
    TOO_SHALLOW,
    IN_LAVA,
    ABSURD_VERTICAL,
    INSIDE_ENTITY,
    TOO_CLOSE,
    BEHIND_NO_DISCOVERY,
    FULLY_OCCLUDED,
    LOW_NOTICEABILITY,
    SCORE_TOO_LOW,
    OUTSIDE_FRUSTUM,
    POP_IN_RISK,
    WOULD_CANCEL
}
