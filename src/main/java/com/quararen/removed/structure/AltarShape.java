package com.quararen.removed.structure;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/**
 * The altar geometry: a 3x3 platform of gold blocks at the origin level, netherrack above the
 * center, four redstone torches above the horizontal neighbours of the center, and fire on top of
 * the netherrack.
 *
 * <p>Origin is the center cell of the gold platform.
 */
public record AltarShape(BlockPos origin, Direction facing) implements EvidenceGeometry {

    public AltarShape {
        Objects.requireNonNull(origin, "origin");
        Objects.requireNonNull(facing, "facing");
        // Storing an immutable copy means a mutable position passed in cannot shift the shape
        // later.
        origin = origin.immutable();
    }

    public static AltarShape at(BlockPos origin) {
        // No cell method reads facing, so NORTH only keeps equality deterministic.
        return new AltarShape(origin, Direction.NORTH); // facing is meaningless; fixed deterministically
    }

    @Override
    public int extent() {
        return StructureDefaults.ALTAR_SPAN;
    }

    /** The netherrack block directly above the origin. */
    public BlockPos netherrack() {
        return origin.above();
    }

    /** The fire cell, on top of the netherrack. */
    public BlockPos fire() {
        return origin.above(2);
    }

    /** The 3x3 gold platform at the origin level, center first. */
    public List<BlockPos> goldCells() {
        // For origin (0,64,0): gold fills y 64 for x and z from -1 to 1, the netherrack is at
        // (0,65,0), the fire at (0,66,0), and the supports at y 63.
        int radius = 1;
        List<BlockPos> cells = new ArrayList<>(9);
        cells.add(origin);
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                if (dx != 0 || dz != 0) {
                    cells.add(origin.offset(dx, 0, dz));
                }
            }
        }
        return cells;
    }

    /** Four torch cells on the horizontal cardinals, one cell up. */
    public List<BlockPos> torchCells() {
        List<BlockPos> cells = new ArrayList<>(4);
        // Each torch stands one cell up on a platform edge, beside the netherrack.
        for (Direction pole : Direction.Plane.HORIZONTAL) {
            cells.add(origin.relative(pole).above());
        }
        return cells;
    }

    @Override
    public List<BlockPos> carveCells() {
        List<BlockPos> gold = goldCells();
        // Order is platform, netherrack, torches, fire: supports before what rests on them.
        // AltarEvidence.restore relies on this order.
        List<BlockPos> cells = new ArrayList<>(gold.size() + 1 + 4 + 1);
        cells.addAll(gold);
        cells.add(netherrack());
        cells.addAll(torchCells());
        cells.add(fire());
        return cells;
    }

    /** Ground cells under the gold platform. */
    @Override
    public List<BlockPos> supportCells() {
        List<BlockPos> gold = goldCells();
        List<BlockPos> support = new ArrayList<>(gold.size());
        for (BlockPos pos : gold) {
            // Returns 9 cells, one below each gold cell.
            support.add(pos.below());
        }
        return support;
    }
}
