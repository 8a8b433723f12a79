/*
 * The three visibility classes stored on each SightingCandidate.
 */
package com.quararen.removed.client.placement;

public enum VisibilityClass {
    VISIBLE,
    PARTIALLY_VISIBLE,
    OCCLUDED
}
