/*
 * Plans and carries out two ways for the entity to break the viewer's line of sight: raising a
 * block wall on the viewer's side and running behind it, or carving a short shaft under its own
 * feet and dropping into it. canPillar and canDig only run the read-only planners. execute
 * re-plans with random sizes and, on success, hands a PillarPlacement or DigSequence to the
 * entity. Each of those keeps its own progress in the shared Phase enum and advances one block per
 * countdown through its tick method. Both re-check every cell right before changing it, because
 * the world may have changed since planning.
 */
package com.quararen.removed.entity;

import com.quararen.removed.memory.ActivityHeatmap;
import com.quararen.removed.memory.HerobrineWorldState;
import com.quararen.removed.memory.PlayerMemory;
import com.quararen.removed.structure.StructureSafety;
import com.quararen.removed.world.GroundPathfinder;
import com.quararen.removed.world.GroundSnap;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Physical escapes for a withdrawing entity: raising a pillar wall between itself and the viewer
 * and then running behind it, or digging straight down through carvable blocks.
 */
final class WithdrawalEscapeActions {
    /**
     * Passed to every setBlock call; 3 combines the neighbour-update and client-sync flags of
     * Level.setBlock.
     */
    private static final int UPDATE_FLAGS = 3;

    /**
     * execute treats every value other than PILLAR as a dig.
     */
    enum Kind {PILLAR, DIG}

    private WithdrawalEscapeActions() {}

    /**
     * Runs the full default plan (width 1, heights 3 to 4) and discards it, so a true result needs
     * the same world checks as a real placement.
     */
    static boolean canPillar(HerobrinePathingEntity entity, ServerLevel level, ServerPlayer viewer,
                             boolean noNaturalCover) {
        return planPillar(entity, level, viewer, noNaturalCover) != null;
    }

    private record PillarPlan(List<BlockPos> cells, List<Vec3> route) {}

    /**
     * Plans a wall on the viewer's side of the entity plus a short run away behind it. The wall
     * cells must be modifiable, empty, clear of the entity and supported at the base; the run must
     * stay on level ground, avoid the wall, and end where the first two wall blocks hide both the
     * head and the feet from the viewer's eyes.
     */
    private static @Nullable PillarPlan planPillar(HerobrinePathingEntity entity, ServerLevel level,
                                                   ServerPlayer viewer, boolean noNaturalCover) {
        return planPillar(entity, level, viewer, noNaturalCover, 1, 3);
    }

    /**
     * Candidates are tried widths-first in the order preferred, 1, 2, 3, each with heights from
     * preferredHeight up to 4, and the first that passes every check wins; for example preferred
     * width 2 and height 4 tries (2,4), (1,4), (2,4), (3,4) and never a lower wall.
     */
    private static @Nullable PillarPlan planPillar(HerobrinePathingEntity entity, ServerLevel level,
                                                   ServerPlayer viewer, boolean noNaturalCover,
                                                   int preferredWidth, int preferredHeight) {
        if (!entity.onGround() || entity.isInLiquid()
                || viewer.distanceTo(entity) > (noNaturalCover ? 56.0D : 22.0D)) {
            return null;
        }
        Direction away = horizontalAwayFrom(entity, viewer);
        if (away == null) return null;
        // The wall's base is the block next to the feet on the viewer's side, so the wall stands
        // between the two.
        BlockPos base = GroundSnap.feetPos(entity.getX(), entity.getY(), entity.getZ()).relative(away.getOpposite());
        for (int width : new int[]{preferredWidth, 1, 2, 3}) for (int height = preferredHeight; height <= 4; height++) {
            List<BlockPos> cells = wallCells(base, away, width, height);
            if (!StructureSafety.mayModifyAll(level, cells)) continue;
            boolean clear = true;
            for (BlockPos cell : cells) {
                // The height test applies only to the bottom row; upper cells are not checked here
                // because placeNext later stands each one on the cell placed below it.
                if (!isReplaceableAir(level, cell) || entity.getBoundingBox().intersects(new AABB(cell))
                        || (cell.getY() == base.getY() && !supported(level, cell))) {
                    clear = false; break;
                }
            }
            if (!clear) continue;
            // Union box of all wall cells, used below to reject a run whose swept box would pass
            // through the wall.
            AABB wall = new AABB(cells.getFirst());
            for (BlockPos cell : cells) wall = wall.minmax(new AABB(cell));
            AABB footprint = wall;
            // Run goal: three blocks past the wall base, directly away from the viewer, on the
            // same floor height as the entity.
            Vec3 centre = Vec3.atBottomCenterOf(base);
            // Horizontal unit vector from the viewer to the base centre; for a viewer at x=0, z=0
            // and a base centre at (10.5, 0.5) it is about (0.999, 0.048), giving a goal near
            // (13.50, 0.64).
            Vec3 shadow = new Vec3(centre.x - viewer.getX(), 0.0D, centre.z - viewer.getZ()).normalize();
            Vec3 goal = centre.add(shadow.scale(3.0D));
            // A NaN or a floor more than 0.1 above or below the entity's Y rejects this size,
            // which keeps the run on one level.
            double floor = GroundPathfinder.stepY(level, goal.x, entity.getY(), goal.z);
            if (Double.isNaN(floor) || Math.abs(floor - entity.getY()) > 0.1D) continue;
            goal = new Vec3(goal.x, floor, goal.z);
            Vec3 delta = goal.subtract(entity.position());
            // The box swept from the current position to the goal must hit no collision and must
            // not overlap the planned wall.
            if (!level.noCollision(entity, entity.getBoundingBox().expandTowards(delta))
                    || entity.getBoundingBox().expandTowards(delta).intersects(footprint)) continue;
            boolean supportedRun = true;
            // Twelve evenly spaced samples along the run must each find floor within 0.1 of the
            // entity's height, so gaps or steps anywhere on the way reject the plan.
            for (int step = 1; step <= 12; step++) {
                Vec3 point = entity.position().add(delta.scale(step / 12.0D));
                double y = GroundPathfinder.stepY(level, point.x, entity.getY(), point.z);
                if (Double.isNaN(y) || Math.abs(y - entity.getY()) > 0.1D) { supportedRun = false; break; }
            }
            if (!supportedRun) continue;
            List<Vec3> route = List.of(goal);
            // Base and the block above it are the first two cells in wallCells order, the ones
            // placed before running starts; both rays from the viewer's eyes, to the goal at 1.75
            // and at 0.1 above its floor, must pass through them.
            AABB initialCover = new AABB(base).minmax(new AABB(base.above()));
            boolean crossesCover = initialCover.clip(viewer.getEyePosition(), goal.add(0.0D, 1.75D, 0.0D)).isPresent()
                    && initialCover.clip(viewer.getEyePosition(), goal.add(0.0D, 0.1D, 0.0D)).isPresent();
            if (!crossesCover) continue;
            return new PillarPlan(cells, route);
        }
        return null;
    }

    /**
     * The width×height wall footprint of a pillar, built from side-by-side columns starting at
     * {@code base}. Pure geometry, no world access - the caller gates
     * {@link StructureSafety#mayModifyAll} and air.
     */
    static List<BlockPos> wallCells(BlockPos base, Direction away, int width, int height) {
        // Cells are listed column by column, bottom to top, and placeNext places them in that
        // order, so each upper cell rests on the one placed just before it. Width 3 and height 4
        // gives 12 cells.
        List<BlockPos> cells = new ArrayList<>();
        Direction side = away.getClockWise();
        for (int column = 0; column < width; column++) {
            // Columns go centre, then one block to the clockwise side, then one to the other side.
            int offset = column == 0 ? 0 : column == 1 ? 1 : -1;
            for (int y = 0; y < height; y++) cells.add(base.relative(side, offset).above(y));
        }
        return List.copyOf(cells);
    }

    /**
     * The block below must be loaded and present a sturdy top face.
     */
    private static boolean supported(ServerLevel level, BlockPos cell) {
        BlockPos below = cell.below();
        return level.isLoaded(below) && level.getBlockState(below).isFaceSturdy(level, below, Direction.UP);
    }

    /**
     * Always plans with depth 3, while execute may try depth 4 first.
     */
    static boolean canDig(HerobrinePathingEntity entity, ServerLevel level, ServerPlayer viewer,
                          boolean noNaturalCover) {
        return entity.onGround() && !entity.isInLiquid()
                && viewer.distanceTo(entity) <= (noNaturalCover ? 56.0D : 22.0D)
                // Never dig inside a chunk the viewer has been recently active in.
                && !isPlayerActivityChunk(level, viewer, entity.blockPosition())
                && planDig(entity, level, 3) != null;
    }

    private static @Nullable List<BlockPos> planDig(HerobrinePathingEntity entity, ServerLevel level,
                                                    int depth) {
        // Carving starts with the block the entity stands on and goes straight down. For depth 3
        // and support at y=64 the cells are 64, 63 and 62, and the block at 61 must be sturdy so
        // the entity lands on solid ground. Any non-carvable cell rejects the whole plan.
        BlockPos support = GroundSnap.supportPos(entity.getX(), entity.getY(), entity.getZ());
        if (!fitsDigColumn(entity, support)) return null;
        List<BlockPos> cells = new ArrayList<>();
        for (int i = 0; i < depth; i++) {
            BlockPos cell = support.below(i);
            if (!carvable(level, cell)) return null;
            cells.add(cell);
        }
        if (!supported(level, support.below(depth - 1))) return null;
        return List.copyOf(cells);
    }

    /**
     * Only solid, non-replaceable, fluid-free blocks that StructureSafety allows and prefers can
     * be carved.
     */
    private static boolean carvable(ServerLevel level, BlockPos pos) {
        if (!StructureSafety.mayModify(level, pos)) return false;
        BlockState state = level.getBlockState(pos);
        return !state.isAir() && !state.canBeReplaced() && !state.liquid()
                && StructureSafety.isPreferredCarvable(state) && level.getFluidState(pos).isEmpty();
    }

    /**
     * The dig branch re-checks canDig with the 56-block range and then tries depth 3 or 4 at
     * random, falling back to 3. The world is left unchanged here; blocks are only removed later
     * by DigSequence.tick.
     */
    static boolean execute(HerobrinePathingEntity entity, ServerLevel level,
                           ServerPlayer viewer, Kind kind) {
        if (kind == Kind.PILLAR) return placePillar(entity, level, viewer, entity.getRandom());
        if (!canDig(entity, level, viewer, true)) return false;
        int depth = 3 + entity.getRandom().nextInt(2);
        List<BlockPos> cells = planDig(entity, level, depth);
        if (cells == null) cells = planDig(entity, level, 3);
        if (cells == null) return false;
        entity.beginDig(new DigSequence(cells));
        return true;
    }

    /**
     * LOOK_DOWN, DIGGING and SETTLING belong to DigSequence, BUILDING and RUNNING to
     * PillarPlacement; COMPLETE and ABORTED are terminal.
     */
    enum Phase {LOOK_DOWN, DIGGING, SETTLING, BUILDING, RUNNING, COMPLETE, ABORTED}

    static final class DigSequence {
        private final List<BlockPos> cells;
        private Phase phase = Phase.LOOK_DOWN;
        /**
         * Starting at 6, the first five calls only count down and the sixth switches to DIGGING
         * and carves the first cell in the same call.
         */
        private int ticks = 6;
        private int next;
        private int settleTicks;

        DigSequence(List<BlockPos> cells) { this.cells = cells; }

        /**
         * Horizontal motion is zeroed on every call, terminal phases included, and vertical speed
         * is capped at zero so the body can fall into the shaft but not rise.
         */
        Phase tick(HerobrinePathingEntity entity, ServerLevel level) {
            entity.getNavigation().stop();
            entity.getMoveControl().setWait();
            entity.setJumping(false);
            entity.setSpeed(0.0F);
            entity.setXxa(0.0F);
            entity.setDeltaMovement(0.0D, Math.min(0.0D, entity.getDeltaMovement().y), 0.0D);
            if (phase == Phase.COMPLETE || phase == Phase.ABORTED) return phase;
            if (phase == Phase.LOOK_DOWN) {
                if (--ticks > 0) return phase;
                phase = Phase.DIGGING;
            }
            // Wait until the body has dropped onto the carved cell before carving the next one;
            // give up if it has not settled within 30 ticks.
            if (phase == Phase.SETTLING) {
                // The entity counts as landed within 0.1 above the last carved cell. settleTicks
                // counts only calls spent still above it, so the 31st such call aborts. Once
                // landed, the countdown of 3 lets the third call carve the next cell or finish.
                double floorY = cells.get(next - 1).getY();
                if (entity.getY() > floorY + 0.1D) {
                    if (++settleTicks > 30) phase = Phase.ABORTED;
                    return phase;
                }
                if (--ticks > 0) return phase;
                if (next == cells.size()) return phase = Phase.COMPLETE;
                phase = Phase.DIGGING;
            }
            // The cell is re-checked just before removal; a failed check or setBlock aborts, and
            // cells already carved stay open.
            BlockPos cell = cells.get(next);
            if (!fitsDigColumn(entity, cell) || !carvable(level, cell)
                    || !level.setBlock(cell, Blocks.AIR.defaultBlockState(), UPDATE_FLAGS)) {
                return phase = Phase.ABORTED;
            }
            next++; settleTicks = 0; ticks = 3; phase = Phase.SETTLING;
            return phase;
        }
    }

    /** Wider walls only when the viewer is more than 16 blocks away; the first block is placed at once. */
    private static boolean placePillar(HerobrinePathingEntity entity, ServerLevel level, ServerPlayer viewer,
                                       RandomSource random) {
        // Width is 1 to 3 beyond 16 blocks and otherwise 1; height is 3 or 4. If this size fails,
        // planPillar falls back to the other widths and taller heights.
        int width = viewer.distanceTo(entity) > 16.0F ? 1 + random.nextInt(3) : 1;
        int height = 3 + random.nextInt(2);
        PillarPlan plan = planPillar(entity, level, viewer, true, width, height);
        if (plan == null) return false;
        // The first block goes down immediately; if that fails nothing has been placed and the
        // entity is not given the placement.
        PillarPlacement placement = new PillarPlacement(plan, pickPillarMaterial(level, random));
        if (!placement.placeNext(entity, level)) return false;
        entity.beginPillarPlacement(placement);
        return true;
    }

    static final class PillarPlacement {
        private final PillarPlan plan;
        private final BlockState material;
        private Phase phase = Phase.BUILDING;
        private int next;
        /**
         * After the immediate first block, BUILDING places the second block on its fourth call,
         * then switches to RUNNING.
         */
        private int ticks = 4;

        PillarPlacement(PillarPlan plan, BlockState material) {
            this.plan = plan;
            this.material = material;
        }

        /**
         * Checks run again at placement time, and every cell here must rest on a sturdy block, not
         * just the bottom row. On failure next does not advance.
         */
        private boolean placeNext(HerobrinePathingEntity entity, ServerLevel level) {
            BlockPos cell = plan.cells().get(next);
            if (!StructureSafety.mayModify(level, cell) || !isReplaceableAir(level, cell)
                    || !supported(level, cell) || entity.getBoundingBox().intersects(new AABB(cell))) return false;
            if (!level.setBlock(cell, material, UPDATE_FLAGS)) return false;
            next++;
            return true;
        }

        /** Advances the placement; returns {@code true} once it is finished or aborted. */
        boolean tick(HerobrinePathingEntity entity, ServerLevel level) {
            // In RUNNING one more cell is tried every fourth call. The countdown resets before the
            // gaining check, so a viewer who is not gaining only delays the next try. True comes
            // back once all cells are placed, a placement fails or the next cell is out of reach.
            if (phase == Phase.RUNNING) {
                if (next >= plan.cells().size()) return true;
                if (--ticks > 0) return false;
                ticks = 4;
                // Keep placing the remaining blocks only while the viewer is gaining.
                if (!entity.viewerIsGaining()) return false;
                // Stop once the next cell is out of reach (more than 4.5 blocks from the eyes).
                if (entity.getEyePosition().distanceToSqr(Vec3.atCenterOf(plan.cells().get(next))) > 4.5D * 4.5D) return true;
                return !placeNext(entity, level) || next >= plan.cells().size();
            }
            // Reached after cancel or an abort; the placement then reports itself finished.
            if (phase != Phase.BUILDING) return true;
            entity.getNavigation().stop();
            entity.getMoveControl().setWait();
            entity.setSpeed(0.0F);
            entity.setDeltaMovement(0.0D, Math.min(0.0D, entity.getDeltaMovement().y), 0.0D);
            if (--ticks > 0) return false;
            // A failed block while still building aborts the whole escape and tells the entity;
            // earlier blocks remain.
            if (!placeNext(entity, level)) {
                phase = Phase.ABORTED;
                entity.abortPillarPlacement();
                return true;
            }
            ticks = 4;
            // Start running once the first two blocks are up; the rest are placed while running.
            if (next < 2) return false;
            phase = Phase.RUNNING;
            entity.runPastPillar(plan.route());
            return false;
        }

        boolean isBuilding() { return phase == Phase.BUILDING; }

        void cancel(ServerLevel level) {
            // Blocks already placed stay in the world.
            phase = Phase.ABORTED;
        }
    }

    /**
     * The body's horizontal box must lie inside one block column; a box 0.6 wide centred at x=10.5
     * spans 10.2 to 10.8 and fits block x=10, but centred at x=10.9 it reaches 11.2 and does not.
     */
    private static boolean fitsDigColumn(HerobrinePathingEntity entity, BlockPos support) {
        AABB body = entity.getBoundingBox();
        return body.minX >= support.getX() && body.maxX <= support.getX() + 1
                && body.minZ >= support.getZ() && body.maxZ <= support.getZ() + 1;
    }

    private static boolean isReplaceableAir(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        return state.isAir() || state.canBeReplaced();
    }

    /**
     * The direction from the viewer to the entity is snapped to the nearest axis. When the two are
     * within 0.01 blocks horizontally (squared distance below 1.0E-4), a random horizontal
     * direction is used instead.
     */
    private static @Nullable Direction horizontalAwayFrom(HerobrinePathingEntity entity, ServerPlayer viewer) {
        double dx = entity.getX() - viewer.getX();
        double dz = entity.getZ() - viewer.getZ();
        if (dx * dx + dz * dz < 1.0E-4D) {
            return Direction.Plane.HORIZONTAL.getRandomDirection(entity.getRandom());
        }
        return Direction.getApproximateNearest(dx, 0.0D, dz);
    }

    /**
     * Netherrack, cobblestone and stone are each chosen with equal chance.
     */
    private static BlockState pickPillarMaterial(ServerLevel level, RandomSource random) {
        return switch (random.nextInt(3)) {
            case 0 -> Blocks.NETHERRACK.defaultBlockState();
            case 1 -> Blocks.COBBLESTONE.defaultBlockState();
            default -> Blocks.STONE.defaultBlockState();
        };
    }

    /**
     * Whether the viewer's activity heatmap marks the chunk containing {@code pos} with an
     * effective score of at least 0.25.
     */
    private static boolean isPlayerActivityChunk(ServerLevel level, ServerPlayer viewer, BlockPos pos) {
        // A chunk with no heatmap entry counts as inactive, so digging is allowed there.
        PlayerMemory memory = HerobrineWorldState.get(level.getServer()).getOrCreate(viewer.getUUID());
        ActivityHeatmap.Entry entry = memory.activity().get(level.dimension(), ChunkPos.containing(pos));
        if (entry == null) return false;
        double score = ActivityHeatmap.effectiveScore(entry, level.getGameTime());
        return score >= 0.25D;
    }

}
