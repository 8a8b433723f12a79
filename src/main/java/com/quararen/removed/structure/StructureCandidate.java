package com.quararen.removed.structure;

import com.quararen.removed.memory.ActivityRegion;

import java.util.List;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/**
 * A structure hit: the evidence type, the geometry it is anchored to, whether it is underground, its
 * score and reason, and the activity region it belongs to.
 */
public record StructureCandidate(
        EvidenceType type,
        EvidenceGeometry geometry,
        boolean underground,
        double score,
        String reason,
        ActivityRegion region
) {
    /**
     * Only the score and the underground flag go unchecked; any double is accepted as the score.
     */
    public StructureCandidate {
        Objects.requireNonNull(type, "type");
        Objects.requireNonNull(geometry, "geometry");
        Objects.requireNonNull(reason, "reason");
        Objects.requireNonNull(region, "region");
    }

    public BlockPos origin() {
        return geometry.origin();
    }

    public Direction facing() {
        return geometry.facing();
    }

    /**
     * Reports the geometry's extent under the name length.
     */
    public int length() {
        return geometry.extent();
    }

    public boolean hasBranch() {
        return geometry.hasBranch();
    }

    /** The cells the geometry carves. */
    public List<BlockPos> footprint() {
        // Delegates to the geometry; this record keeps no copy of its own.
        return geometry.carveCells();
    }
}
