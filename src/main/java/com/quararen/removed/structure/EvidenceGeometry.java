package com.quararen.removed.structure;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/**
 * Laid-out geometry of an evidence candidate: its anchor, facing, extent and the cells a build may
 * write to.
 */
public interface EvidenceGeometry {

    /** Anchor cell the geometry was laid out from. */
    BlockPos origin();

    Direction facing();

    int extent();

    /** Every cell the build may write blocks into. */
    List<BlockPos> carveCells();

    default boolean hasBranch() {
        return false;
    }

    /** Ground cells the geometry needs to stand on; none by default. */
    default List<BlockPos> supportCells() {
        // An empty default means a geometry that does not override this declares no ground to
        // check.
        return List.of();
    }
}
