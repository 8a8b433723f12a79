/*
 * Holds one weight scale per evidence rarity, from 1.0 for COMMON down to 0.15 for RARE.
 */
package com.quararen.removed.event;

/** Weight scale for evidence beats. */
public enum EvidenceRarity {
    COMMON(1.0),
    UNCOMMON(0.45),
    RARE(0.15);

    private final double weightScale;

    EvidenceRarity(double weightScale) {
        this.weightScale = weightScale;
    }

    public double weightScale() {
        return weightScale;
    }
}
