/*
 * Implements the evidence type for a small altar whose layout comes from AltarShape and ignores
 * facing. extraReject vets a site in a fixed order: solid loaded support, open cells for the
 * platform and above it, sky light at the fire cell, then no fuel around the fire. scoreSite ranks
 * surface sites. build snapshots every carve cell, writes gold and netherrack with neighbour
 * updates, and writes torches and fire with client-only updates. It retries the fire once, and if
 * the finished altar is incomplete it puts the snapshot back in reverse order.
 */
package com.quararen.removed.structure;

import com.quararen.removed.memory.ActivityRegion;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/**
 * A small golden altar: surface-only, built from gold, netherrack, redstone torches and fire, and
 * rolled back when the build does not come out complete.
 */
public final class AltarEvidence implements EvidenceType {

    /**
     * The private constructor makes this the only instance.
     */
    public static final AltarEvidence INSTANCE = new AltarEvidence();

    public static final String ID = "structure_altar";

    /**
     * Returned unchanged by eventWeight.
     */
    private static final double BASE_WEIGHT = 0.20;
    /** Block update flags: notify neighbours and clients. */
    private static final int UPDATE = 3;
    /** Block update flags: clients only, no neighbour updates. */
    private static final int PLACE_ONLY = 2;

    private AltarEvidence() {
    }

    @Override
    public String id() {
        return ID;
    }

    @Override
    public int rollExtent(RandomSource random) {
        // The extent is fixed; random is not consulted.
        return StructureDefaults.ALTAR_SPAN;
    }

    @Override
    public EvidenceGeometry layout(BlockPos origin, Direction facing, int extent, RandomSource random) {
        // The altar is rotationally symmetric; facing is ignored.
        return AltarShape.at(origin);
    }

    @Override
    public EvidenceHabitat habitat() {
        return EvidenceHabitat.SURFACE_ONLY;
    }

    @Override
    public boolean usesFacing() {
        return false;
    }

    @Override
    public int adjacencyPadChunksMin() {
        return StructureDefaults.ALTAR_ADJACENCY_PAD_CHUNKS_MIN;
    }

    @Override
    public int adjacencyPadChunksMax() {
        return StructureDefaults.ALTAR_ADJACENCY_PAD_CHUNKS_MAX;
    }

    @Override
    public int minSpacingBlocks() {
        return StructureDefaults.ALTAR_MIN_SPACING_BLOCKS;
    }

    @Override
    public int surfaceOriginY(int heightmapY) {
        // The heightmap Y is used unchanged as the platform level, so the support check then looks
        // one block lower for solid ground.
        return heightmapY;
    }

    @Override
    public double eventWeight() {
        return BASE_WEIGHT;
    }

    @Override
    public @Nullable StructureRejection extraReject(ServerLevel level, EvidenceGeometry raw, boolean underground) {
        // An underground request and a non-altar geometry both yield NO_OPEN_SKY; the pattern
        // match also binds shape for the checks below.
        if (underground || !(raw instanceof AltarShape shape)) {
            return StructureRejection.NO_OPEN_SKY; // surface-only habitat
        }
        // Support cells loaded and solid: the platform stands on ground.
        for (BlockPos support : shape.supportCells()) {
            if (!level.isLoaded(support)) {
                return StructureRejection.FOOTPRINT_NOT_LOADED;
            }
            BlockState state = level.getBlockState(support);
            if (state.liquid()) {
                return StructureRejection.LIQUID_IN_FOOTPRINT;
            }
            // Non-liquid support must be a full collision block, so replaceable blocks and blocks
            // with partial collision shapes fail.
            if (state.isAir() || state.canBeReplaced() || !state.isCollisionShapeFullBlock(level, support)) {
                return StructureRejection.NO_SOLID_SUPPORT;
            }
        }
        // Platform and upper cells: open air or replaceable, no fluid.
        for (BlockPos gold : shape.goldCells()) {
            if (!level.isLoaded(gold)) {
                return StructureRejection.FOOTPRINT_NOT_LOADED;
            }
            BlockState state = level.getBlockState(gold);
            if (state.liquid()) {
                return StructureRejection.LIQUID_IN_FOOTPRINT;
            }
            if (!isOpenReplaceable(state)) {
                return StructureRejection.NOT_FLAT;
            }
        }
        // These are the netherrack, the four torch cells and the fire cell, six cells in all.
        for (BlockPos above : abovePlatform(shape)) {
            if (!level.isLoaded(above)) {
                return StructureRejection.FOOTPRINT_NOT_LOADED;
            }
            BlockState state = level.getBlockState(above);
            if (state.liquid()) {
                return StructureRejection.LIQUID_IN_FOOTPRINT;
            }
            if (!isOpenReplaceable(state)) {
                return StructureRejection.NOT_FLAT;
            }
        }
        // The fire cell must see the sky.
        if (level.getBrightness(net.minecraft.world.level.LightLayer.SKY, shape.fire()) <= 0) {
            return StructureRejection.NO_OPEN_SKY;
        }
        // Sites with flammable blocks within 2 cells of the fire are rejected.
        if (flammableNearFire(level, shape.fire())) {
            return StructureRejection.FLAMMABLE_NEARBY;
        }
        return null;
    }

    @Override
    public double scoreSite(ServerLevel level, EvidenceGeometry raw, ActivityRegion region,
                            boolean underground, int depth, int anchorY, boolean forestMargin) {
        // Underground sites score 0, matching the surface-only habitat.
        if (underground) {
            return 0;
        }
        // Base score, a lean away from forest margins, and a bonus for sky light at the fire cell.
        double score = 2.5;
        score += forestMargin ? -0.8 : 0.8;
        int sky = raw instanceof AltarShape shape
                ? level.getBrightness(net.minecraft.world.level.LightLayer.SKY, shape.fire()) : 0;
        // The cap keeps the light bonus at or below 0.6.
        score += Math.min(sky, 15) * 0.04;
        return score;
    }

    @Override
    public String describeSite(EvidenceGeometry raw, ActivityRegion.RegionKind kind, boolean underground,
                               int depth, boolean forest) {
        StringBuilder sb = new StringBuilder("altar_").append(kind.name().toLowerCase());
        // The result is "altar_" plus the lower-cased kind name, then "_clearing" when forest is
        // true or "_open" when it is false.
        sb.append(forest ? "_clearing" : "_open");
        return sb.toString();
    }

    @Override
    public EvidenceBuildResult build(ServerLevel level, EvidenceGeometry geometry, RandomSource random) {
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(geometry, "geometry");
        // Non-altar geometry returns NOTHING before any block is read or written.
        if (!(geometry instanceof AltarShape altar)) {
            return EvidenceBuildResult.NOTHING;
        }
        List<BlockPos> footprint = altar.carveCells();
        // If the safety check refuses any cell, nothing is written at all.
        if (!StructureSafety.mayModifyAll(level, footprint)) {
            return EvidenceBuildResult.NOTHING;
        }
        // The insertion order (9 gold, netherrack, 4 torches, fire) is kept so restore can walk it
        // backwards.
        Map<BlockPos, BlockState> previous = new LinkedHashMap<>();
        for (BlockPos pos : footprint) {
            previous.put(pos.immutable(), level.getBlockState(pos));
        }
        // placed counts only the cells that hold the intended block right after their write.
        int placed = 0;
        placed += placeAll(level, altar.goldCells(), Blocks.GOLD_BLOCK.defaultBlockState());
        placed += placeIfPresent(level, altar.netherrack(), Blocks.NETHERRACK.defaultBlockState());
        placed += placeTorches(level, altar);
        placed += placeFire(level, altar);
        // One retry of the fire placement if anything is missing.
        int expected = footprint.size();
        if (placed < expected || !looksComplete(level, altar)) {
            placed += placeFire(level, altar);
        }
        // If the second check also fails, every snapshotted cell is written back, including cells
        // that were placed successfully.
        if (!looksComplete(level, altar)) {
            restore(level, previous);
            return EvidenceBuildResult.NOTHING;
        }
        // The retry can add a count on top of a full first pass, so the reported carved count is
        // at least 15 and can exceed it.
        return new EvidenceBuildResult(Math.max(placed, expected), 0, "gold altar");
    }

    private static List<BlockPos> abovePlatform(AltarShape altar) {
        // Sized for the netherrack, the torches and the fire.
        List<BlockPos> cells = new ArrayList<>(1 + altar.torchCells().size() + 1);
        cells.add(altar.netherrack());
        cells.addAll(altar.torchCells());
        cells.add(altar.fire());
        return cells;
    }

    private static boolean isOpenReplaceable(BlockState state) {
        return state.isAir() || state.canBeReplaced();
    }

    /** True when any loaded block within 2 cells of the fire cell is flammable fuel. */
    private static boolean flammableNearFire(ServerLevel level, BlockPos fire) {
        int radius = StructureDefaults.ALTAR_FIRE_CLEARANCE_BLOCKS;
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        // For a radius r, this scans (2r+1)³ − 1 cells, skipping the fire cell itself; r = 2 gives
        // 124.
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dy = -radius; dy <= radius; dy++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    if (dx == 0 && dy == 0 && dz == 0) {
                        continue;
                    }
                    cursor.set(fire.getX() + dx, fire.getY() + dy, fire.getZ() + dz);
                    if (level.isLoaded(cursor) && isFlammableFuel(level.getBlockState(cursor))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** Logs, leaves, planks, wool, wooden fences, fence gates and TNT. */
    private static boolean isFlammableFuel(BlockState state) {
        // The check matches on block tags plus TNT, so any block in those tags counts as fuel.
        return state.is(BlockTags.LOGS) || state.is(BlockTags.LEAVES) || state.is(BlockTags.PLANKS)
                || state.is(BlockTags.WOOL) || state.is(BlockTags.WOODEN_FENCES) || state.is(BlockTags.FENCE_GATES)
                || state.is(BlockTags.OVERWORLD_NATURAL_LOGS) || state.is(Blocks.TNT);
    }

    private static int placeAll(ServerLevel level, List<BlockPos> cells, BlockState state) {
        int placed = 0;
        for (BlockPos pos : cells) {
            placed += placeIfPresent(level, pos, state);
        }
        return placed;
    }

    /** Writes the block and returns 1 if it is present afterwards, else 0. */
    private static int placeIfPresent(ServerLevel level, BlockPos pos, BlockState state) {
        // Flag 3 also notifies neighbours; success is judged by block type, not by exact state.
        level.setBlock(pos, state, UPDATE);
        return level.getBlockState(pos).is(state.getBlock()) ? 1 : 0;
    }

    /** Places the fire state BaseFireBlock picks for the fire cell, or plain fire if that is air. */
    private static int placeFire(ServerLevel level, AltarShape altar) {
        // getState chooses the fire block for the cell; air falls back to plain fire.
        BlockState fire = BaseFireBlock.getState(level, altar.fire());
        if (fire.isAir()) {
            fire = Blocks.FIRE.defaultBlockState();
        }
        return placeQuietly(level, altar.fire(), fire);
    }

    private static int placeTorches(ServerLevel level, AltarShape altar) {
        int placed = 0;
        BlockState torch = Blocks.REDSTONE_TORCH.defaultBlockState();
        for (BlockPos pos : altar.torchCells()) {
            placed += placeQuietly(level, pos, torch);
        }
        return placed;
    }

    private static int placeQuietly(ServerLevel level, BlockPos pos, BlockState state) {
        // Flag 2 sends the change to clients without neighbour updates.
        level.setBlock(pos, state, PLACE_ONLY);
        return level.getBlockState(pos).is(state.getBlock()) ? 1 : 0;
    }

    /** Structural check: the gold platform, the netherrack, the fire and the torches must all stand. */
    private static boolean looksComplete(ServerLevel level, AltarShape altar) {
        // The fire check accepts only plain FIRE, so a different fire block chosen by getState
        // counts as incomplete.
        for (BlockPos gold : altar.goldCells()) {
            if (!level.getBlockState(gold).is(Blocks.GOLD_BLOCK)) {
                return false;
            }
        }
        if (!level.getBlockState(altar.netherrack()).is(Blocks.NETHERRACK)) {
            return false;
        }
        if (!level.getBlockState(altar.fire()).is(Blocks.FIRE)) {
            return false;
        }
        for (BlockPos torch : altar.torchCells()) {
            if (!level.getBlockState(torch).is(Blocks.REDSTONE_TORCH)) {
                return false;
            }
        }
        return true;
    }

    private static void restore(ServerLevel level, Map<BlockPos, BlockState> previous) {
        List<Map.Entry<BlockPos, BlockState>> entries = new ArrayList<>(previous.entrySet());
        // Walking backwards restores the fire and torches before the netherrack and gold beneath
        // them.
        for (int i = entries.size() - 1; i >= 0; i--) {
            Map.Entry<BlockPos, BlockState> entry = entries.get(i);
            level.setBlock(entry.getKey(), entry.getValue(), UPDATE);
        }
    }
}
