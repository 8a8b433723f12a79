package com.quararen.removed.structure;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;

/**
 * Geometry for a small tunnel: a two-block-high, two-wide passage starting at {@link #origin} and
 * running {@link #facing} for {@link #length} cells, optionally with a shorter perpendicular branch
 * partway along. Pure data: the footprint lists are the whole contract between layout, scoring and
 * the carver.
 */
public record TunnelShape(BlockPos origin, Direction facing, int length,
                          int branchSlice, Direction branchFacing, int branchLength) implements EvidenceGeometry {
    /** Sentinel for {@code branchSlice} meaning "no branch". */
    public static final int NO_BRANCH = -1;

    /**
     * Origin is replaced with an immutable copy, so the record never holds a mutable position.
     */
    public TunnelShape {
        Objects.requireNonNull(origin, "origin");
        Objects.requireNonNull(facing, "facing");
        if (!facing.getAxis().isHorizontal()) {
            throw new IllegalArgumentException("facing must be horizontal");
        }
        // The same range that TunnelEvidence.rollExtent produces.
        if (length < StructureDefaults.TUNNEL_LENGTH_MIN || length > StructureDefaults.TUNNEL_LENGTH_MAX) {
            throw new IllegalArgumentException("length must be in [9, 18]");
        }
        if (branchSlice != NO_BRANCH) {
            // Keep the split clear of the mouth (slice 0) and the head (slice length-1).
            if (branchSlice < 1 || branchSlice > length - 2) {
                throw new IllegalArgumentException("branchSlice must be in [1, length-2]");
            }
            // Only needed for a branch. straight() passes null and 0, which are never read.
            Objects.requireNonNull(branchFacing, "branchFacing");
            if (branchFacing.getAxis() == facing.getAxis() || !branchFacing.getAxis().isHorizontal()) {
                throw new IllegalArgumentException("branchFacing must be perpendicular and horizontal");
            }
            if (branchLength < 1) {
                throw new IllegalArgumentException("branchLength must be >= 1");
            }
        }
        origin = origin.immutable();
    }

    /** A plain straight tunnel of {@code length} cells (no branch). */
    public static TunnelShape straight(BlockPos origin, Direction facing, int length) {
        return new TunnelShape(origin, facing, length, NO_BRANCH, null, 0);
    }

    /**
     * Layout roll: roughly 40% of tunnels fork left or right at a random slice; the rest run
     * straight. A tunnel too short to fork stays straight.
     */
    public static TunnelShape roll(BlockPos origin, Direction facing, int length, RandomSource random) {
        Objects.requireNonNull(random, "random");
        // nextFloat() ≥ 0.40 stays straight, so about 40% of rolls fork.
        if (length < 5 || random.nextFloat() >= StructureDefaults.BRANCH_CHANCE) {
            return straight(origin, facing, length);
        }
        // For length 9 this gives slices 1 to 7, which is exactly what the constructor allows.
        int slice = 1 + random.nextInt(length - 2); // [1, length-2]
        Direction branchFacing = random.nextBoolean() ? facing.getClockWise() : facing.getCounterClockWise();
        int branchLength = StructureDefaults.BRANCH_LENGTH_MIN + random.nextInt(3); // 3..5 cells off the side
        return new TunnelShape(origin, facing, length, slice, branchFacing, branchLength);
    }

    @Override
    public boolean hasBranch() {
        return branchSlice != NO_BRANCH;
    }

    @Override
    public int extent() {
        return length;
    }

    /** Direction across the tunnel, to the right of facing. */
    public Direction right() {
        return facing.getClockWise();
    }

    @Override
    public List<BlockPos> carveCells() {
        // 2 blocks high: every floor cell is cut together with the cell above it, so the cell
        // count is exactly twice the floor count.
        List<BlockPos> floor = floorCells();
        // Each floor cell is followed by the cell above it, so index 2k is a floor cell and 2k+1
        // its head.
        List<BlockPos> cells = new ArrayList<>(floor.size() * 2);
        for (BlockPos pos : floor) {
            cells.add(pos);
            cells.add(pos.above());
        }
        return cells;
    }

    /** The single-block floor path (main run plus optional branch), left cell first then right. */
    public List<BlockPos> floorCells() {
        LinkedHashSet<BlockPos> cells = new LinkedHashSet<>(); // keeps order, drops duplicates
        Direction right = right();
        for (int d = 0; d < length; d++) {
            BlockPos along = origin.relative(facing, d);
            cells.add(along.immutable());
            cells.add(along.relative(right).immutable());
        }
        if (hasBranch()) {
            BlockPos slice = origin.relative(facing, branchSlice);
            // Start the branch just outside the two-wide main run.
            int startOffset = branchFacing == right ? 2 : 1;
            for (int e = 0; e < branchLength; e++) {
                BlockPos along = slice.relative(branchFacing, startOffset + e);
                cells.add(along.immutable());
                // The branch spans slices branchSlice and branchSlice + 1. Since branchSlice is at
                // most length − 2, it stays within the main run's length.
                cells.add(along.relative(facing).immutable()); // 2-wide like the main run
            }
        }
        // The returned list is unmodifiable.
        return List.copyOf(cells);
    }

    @Override
    public List<BlockPos> supportCells() {
        // The row beneath the floor cells: where gaps get filled.
        List<BlockPos> floor = floorCells();
        List<BlockPos> support = new ArrayList<>(floor.size());
        for (BlockPos pos : floor) {
            support.add(pos.below());
        }
        return support;
    }

    /**
     * Equals carveCells().size(). A straight length-9 tunnel has 36 cells, and adding a 3-cell
     * branch brings it to 48.
     */
    public int cellCount() {
        return floorCells().size() * 2;
    }
}
