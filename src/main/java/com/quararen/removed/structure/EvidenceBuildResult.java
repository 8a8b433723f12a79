package com.quararen.removed.structure;

/**
 * What a build changed: carved blocks, filled floor blocks, and a dressing description used in
 * {@link #describe()}. {@link #changed()} is true when anything was carved.
 */
public record EvidenceBuildResult(int carved, int filled, String dressing) {

    public static final EvidenceBuildResult NOTHING = new EvidenceBuildResult(0, 0, "nothing changed");

    public boolean changed() {
        // A result with only filled blocks and nothing carved counts as unchanged.
        return carved > 0;
    }

    public String describe() {
        // For example, (15, 0, "gold altar") gives "15 carved, gold altar", and (12, 3, "x") gives
        // "12 carved, 3 floor, x".
        return carved + " carved" + (filled > 0 ? ", " + filled + " floor" : "") + ", " + dressing;
    }
}
