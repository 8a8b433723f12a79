/*
 * Describes one kind of evidence structure as a set of steps. rollExtent picks a size, and layout
 * turns an origin, facing and extent into an EvidenceGeometry. extraReject, scoreSite,
 * describeSite and build each take that geometry. Default methods supply habitat, chunk padding,
 * spacing, surface height, weight and rarity, which implementations can override.
 */
package com.quararen.removed.structure;

import com.quararen.removed.event.EvidenceRarity;
import com.quararen.removed.memory.ActivityRegion;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;

import org.jspecify.annotations.Nullable;

public interface EvidenceType {
    String id();

    int rollExtent(RandomSource random);

    EvidenceGeometry layout(BlockPos origin, Direction facing, int extent, RandomSource random);

    /**
     * May return null; a non-null StructureRejection carries the rejection.
     */
    @Nullable
    StructureRejection extraReject(ServerLevel level, EvidenceGeometry geom, boolean underground);

    double scoreSite(ServerLevel level, EvidenceGeometry geom, ActivityRegion region,
            boolean underground, int depth, int anchorY, boolean forestMargin);

    String describeSite(EvidenceGeometry geom, ActivityRegion.RegionKind kind,
            boolean underground, int depth, boolean forestMargin);

    EvidenceBuildResult build(ServerLevel level, EvidenceGeometry geom, RandomSource random);

    default EvidenceHabitat habitat() { return EvidenceHabitat.UNDERGROUND_FIRST; }

    // Whether layout() makes use of the facing direction.
    default boolean usesFacing() { return true; }

    default int adjacencyPadChunksMin() { return StructureDefaults.ADJACENCY_PAD_CHUNKS_MIN; }

    default int adjacencyPadChunksMax() { return StructureDefaults.ADJACENCY_PAD_CHUNKS_MAX; }

    /**
     * Defaults to zero, meaning this type asks for no spacing between sites.
     */
    default int minSpacingBlocks() { return 0; }

    // Origin y for surface placement, derived from the heightmap y.
    default int surfaceOriginY(int heightmapY) { return heightmapY - 1; }

    default double eventWeight() { return 1.0; }

    default EvidenceRarity rarity() { return EvidenceRarity.RARE; }
}
