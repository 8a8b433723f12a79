package com.quararen.removed.structure;

import com.quararen.removed.event.EvidenceRarity;
import com.quararen.removed.memory.ActivityRegion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/**
 * {@link EvidenceType} for {@link TunnelShape}: a short, two-block-high tunnel carved into solid
 * rock next to an activity region, optionally branched, with gaps in its floor filled and a few
 * redstone artifacts laid along it. Underground sites score higher; surface sites are allowed and
 * get a bonus at a forest margin.
 */
public final class TunnelEvidence implements EvidenceType {
    public static final TunnelEvidence INSTANCE = new TunnelEvidence();
    public static final String ID = "structure_tunnel";

    private TunnelEvidence() {
    }

    @Override
    public String id() {
        return ID;
    }

    @Override
    public EvidenceRarity rarity() {
        return EvidenceRarity.UNCOMMON;
    }

    @Override
    public int rollExtent(RandomSource random) {
        // Tunnel length in [9, 18].
        return StructureDefaults.TUNNEL_LENGTH_MIN + random.nextInt(10);
    }

    @Override
    public EvidenceGeometry layout(BlockPos origin,
                                   Direction facing,
                                   int extent,
                                   RandomSource random) {
        return TunnelShape.roll(origin, facing, extent, random);
    }

    @Override
    public @Nullable StructureRejection extraReject(ServerLevel level,
                                                    EvidenceGeometry geometry,
                                                    boolean underground) {
        List<BlockPos> footprint = geometry.carveCells();
        int solidCarvable = 0;
        // Any liquid in the footprint rejects the site.
        for (BlockPos pos : footprint) {
            BlockState state = level.getBlockState(pos);
            // Checked ahead of the open-cell skip, so a liquid cell never passes as open.
            if (state.liquid()) {
                return StructureRejection.LIQUID_IN_FOOTPRINT;
            }
            if (state.isAir() || state.canBeReplaced()) {
                continue;
            }
            if (StructureSafety.isPreferredCarvable(state)) {
                solidCarvable++;
            }
        }
        // A TunnelShape footprint is never empty because its length is at least 9. A straight
        // length-9 tunnel has 36 cells: underground it needs 20 preferred-carvable cells (36 ×
        // 0.55 = 19.8), and on the surface it needs 13.
        double solidFraction = (double) solidCarvable / footprint.size();
        double minSolid = underground
                ? StructureDefaults.MIN_SOLID_CARVABLE_FRACTION_UNDERGROUND
                : StructureDefaults.MIN_SOLID_CARVABLE_FRACTION;
        if (solidFraction < minSolid) {
            return StructureRejection.NOT_ENOUGH_SOLID;
        }
        // Other geometry types reach this point only after passing the solid check, and are then
        // always rejected.
        if (!(geometry instanceof TunnelShape shape)) {
            return StructureRejection.NO_OPEN_MOUTH;
        }
        BlockPos origin = shape.origin();
        Direction facing = shape.facing();
        // A tunnel needs a reachable mouth: the cells just before the entry must be open
        // (air or replaceable), or the origin itself is open.
        BlockPos mouthA = origin.relative(facing.getOpposite()); // just before the entry, left column
        BlockPos mouthB = mouthA.relative(shape.right());       // just before the entry, right column
        boolean openMouth = isOpenAir(level, mouthA) || isOpenAir(level, mouthB)
                || isOpenAir(level, mouthA.above()) || isOpenAir(level, mouthB.above());
        // The same six cells as hasOpenMouth; keep the two checks in sync. Any one open cell is
        // enough.
        if (!openMouth && !isOpenAir(level, origin) && !isOpenAir(level, origin.above())) {
            return StructureRejection.NO_OPEN_MOUTH;
        }
        // And something carvable (or air) ahead of the origin to cut into.
        BlockState faceSolid = level.getBlockState(origin.relative(facing));
        if (!StructureSafety.isPreferredCarvable(faceSolid) && !faceSolid.isAir()) {
            return StructureRejection.NO_CARVEABLE_FACE;
        }
        return null;
    }

    @Override
    public double scoreSite(ServerLevel level,
                            EvidenceGeometry geometry,
                            ActivityRegion region,
                            boolean underground,
                            int depth,
                            int anchorY,
                            boolean forestMargin) {
        List<BlockPos> footprint = geometry.carveCells();
        int solidCarvable = 0;
        int airCells = 0;
        for (BlockPos pos : footprint) {
            BlockState state = level.getBlockState(pos);
            if (state.isAir() || state.canBeReplaced()) {
                airCells++;
                continue;
            }
            if (StructureSafety.isPreferredCarvable(state)) {
                solidCarvable++;
            }
        }
        // The solid fraction contributes 0 to 3 points. Worked example, underground: fully solid,
        // depth 30, origin 6 below the anchor, open mouth, length 12, branched, no open cells
        // gives 3 + 3 + 0.9 + 1.5 + 0.95 + 0.18 + 0.4 = 9.93.
        double solidFraction = (double) solidCarvable / footprint.size();
        double score = solidFraction * 3.0; // prefer a tunnel that cuts through solid rock
        boolean openMouth = geometry instanceof TunnelShape shape && hasOpenMouth(level, shape);
        if (underground) {
            score += StructureDefaults.UNDERGROUND_SCORE_BONUS;
            // Depth stops counting at 48, adding at most 1.44.
            score += Math.min(depth, 48) * 0.03;
            score += openMouth ? 1.5 : 0.0;
            // Slight preference for staying near the anchor's height.
            score += Math.max(0.0, 1.2 - Math.abs(geometry.origin().getY() - anchorY) / 24.0);
        } else {
            score += openMouth ? 1.0 : 0.25;
            score += forestMargin ? 0.6 : 0.0;
        }
        // Longer tunnels and branches score slightly higher.
        score += (geometry.extent() - StructureDefaults.TUNNEL_LENGTH_MIN) * 0.06;
        if (geometry.hasBranch()) {
            score += 0.4;
        }
        // Small bonus when part of the footprint, at most a third, is already open.
        if (airCells > 0 && airCells <= footprint.size() / 3) {
            score += 0.35;
        }
        return score;
    }

    @Override
    public String describeSite(EvidenceGeometry geometry,
                               ActivityRegion.RegionKind kind,
                               boolean underground,
                               int depth,
                               boolean forestMargin) {
        StringBuilder sb = new StringBuilder("adjacent_").append(kind.name().toLowerCase());
        if (underground) {
            // For example, "adjacent_<kind>_deep_branched", where <kind> is the lower-cased region
            // kind name.
            sb.append(depth >= 24 ? "_deep" : "_subsurface");
        } else {
            sb.append(forestMargin ? "_forest_margin" : "_surface");
        }
        if (geometry.hasBranch()) {
            sb.append("_branched");
        }
        return sb.toString();
    }

    @Override
    public EvidenceBuildResult build(ServerLevel level,
                                     EvidenceGeometry geometry,
                                     RandomSource random) {
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(geometry, "geometry");
        List<BlockPos> footprint = geometry.carveCells();
        // Build nothing unless the whole footprint may be carved.
        if (!StructureSafety.mayCarveFootprint(level, footprint)) {
            return EvidenceBuildResult.NOTHING;
        }
        int carved = carve(level, footprint);
        // When nothing was cut, no floor filling or dressing happens either.
        if (carved <= 0) {
            return EvidenceBuildResult.NOTHING;
        }
        int filled = 0;
        String dressing = "no artifacts";
        // Non-tunnel geometry reports "no artifacts", the same text as TunnelDressing.NONE.
        if (geometry instanceof TunnelShape shape) {
            filled = fillFloor(level, shape);
            // Small artifact pass along the new floor.
            dressing = TunnelDressing.apply(level, shape, random).describe();
        }
        return new EvidenceBuildResult(carved, filled, dressing);
    }

    /**
     * Must accept exactly the cells that extraReject accepts.
     */
    private static boolean hasOpenMouth(ServerLevel level, TunnelShape shape) {
        BlockPos origin = shape.origin();
        Direction facing = shape.facing();
        BlockPos mouthA = origin.relative(facing.getOpposite());
        BlockPos mouthB = mouthA.relative(shape.right());
        return isOpenAir(level, mouthA) || isOpenAir(level, mouthB)
                || isOpenAir(level, mouthA.above()) || isOpenAir(level, mouthB.above())
                || isOpenAir(level, origin) || isOpenAir(level, origin.above());
    }

    /**
     * An unloaded cell never counts as open.
     */
    private static boolean isOpenAir(ServerLevel level, BlockPos pos) {
        if (!level.isLoaded(pos)) {
            return false;
        }
        BlockState state = level.getBlockState(pos);
        return state.isAir() || state.canBeReplaced();
    }

    /** Carve the loaded, solid, carvable cells of the footprint to air (cave air where no sky light
     * reaches). Returns cells actually opened. */
    private static int carve(ServerLevel level, List<BlockPos> footprint) {
        int carved = 0;
        for (BlockPos pos : footprint) {
            if (!level.isLoaded(pos)) {
                continue;
            }
            BlockState state = level.getBlockState(pos);
            if (state.isAir() || state.canBeReplaced()) {
                continue; // already open — nothing to cut
            }
            if (!StructureSafety.isPreferredCarvable(state) || state.liquid()) {
                continue;
            }
            // Cave air is used wherever no neighbouring cell has sky light.
            BlockState air = skyLightAround(level, pos) > 0
                    ? Blocks.AIR.defaultBlockState()
                    : Blocks.CAVE_AIR.defaultBlockState();
            if (level.setBlock(pos, air, 3)) {
                carved++;
            }
        }
        return carved;
    }

    /** Highest sky light among the six neighbours of a cell. */
    private static int skyLightAround(ServerLevel level, BlockPos pos) {
        int max = 0;
        for (Direction dir : Direction.values()) {
            max = Math.max(max, level.getBrightness(LightLayer.SKY, pos.relative(dir)));
        }
        return max;
    }

    /**
     * Fill open (air or replaceable) support cells beneath the floor with the surrounding floor
     * material. Nothing is filled if any support cell is unloaded or if there are more than ten
     * gaps.
     */
    private static int fillFloor(ServerLevel level, TunnelShape shape) {
        List<BlockPos> gaps = new ArrayList<>();
        for (BlockPos pos : shape.supportCells()) {
            // Returns before any change, so a partly loaded support row is never patched.
            if (!level.isLoaded(pos)) {
                return 0;
            }
            BlockState state = level.getBlockState(pos);
            if (state.isAir() || state.canBeReplaced()) {
                gaps.add(pos);
            }
        }
        if (gaps.isEmpty() || gaps.size() > StructureDefaults.MAX_FLOOR_FILL) {
            return 0; // either intact or too open to patch
        }
        BlockState material = floorMaterial(level, shape);
        int filled = 0;
        for (BlockPos pos : gaps) {
            // Cells refused here stay open but still count toward the limit of ten above.
            if (!StructureSafety.mayModify(level, pos)) {
                continue;
            }
            if (level.setBlock(pos, material, 3)) {
                filled++;
            }
        }
        return filled;
    }

    /** Most common carvable full block already present in the support row, defaulting to stone. */
    private static BlockState floorMaterial(ServerLevel level, TunnelShape shape) {
        // Counts use strictly greater, so on a tie the state that reached the top count first
        // wins. For stone, andesite, stone, andesite the result is stone.
        Map<BlockState, Integer> counts = new HashMap<>();
        BlockState best = null;
        int bestCount = 0;
        for (BlockPos pos : shape.supportCells()) {
            BlockState state = level.getBlockState(pos);
            if (state.isAir() || state.canBeReplaced() || state.liquid()) {
                continue;
            }
            if (!StructureSafety.isPreferredCarvable(state) || !state.isCollisionShapeFullBlock(level, pos)) {
                continue;
            }
            int n = counts.merge(state, 1, Integer::sum);
            if (n > bestCount) {
                bestCount = n;
                best = state;
            }
        }
        return best != null ? best : Blocks.STONE.defaultBlockState();
    }
}
