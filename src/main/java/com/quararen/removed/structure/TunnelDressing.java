package com.quararen.removed.structure;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RedstoneWallTorchBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Artifacts laid onto a freshly carved {@link TunnelShape}: redstone dust on the floor and the
 * occasional redstone torch on a wall or the floor. Random, but every placement is checked: a
 * dust cell must be an air floor cell with sturdy support, a wall torch is only chosen when an
 * adjacent wall outside the carved cells carries it, and a standing torch must be able to survive
 * on its floor cell.
 */
public final class TunnelDressing {
    /** Summary of what dressing laid down. */
    public record Result(int dust, int torches) {
        public boolean isEmpty() {
            return dust == 0 && torches == 0;
        }

        /**
         * For example, Result(2, 1) gives "2 dust, 1 torch" and Result(0, 3) gives "3 torches".
         * The dust count is never pluralised.
         */
        public String describe() {
            if (isEmpty()) {
                return "no artifacts";
            }
            StringBuilder sb = new StringBuilder();
            if (dust > 0) {
                sb.append(dust).append(" dust");
            }
            if (torches > 0) {
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append(torches).append(torches == 1 ? " torch" : " torches");
            }
            return sb.toString();
        }
    }

    public static final Result NONE = new Result(0, 0);

    private TunnelDressing() {
    }

    /** Roll and place artifacts along a just-built tunnel. */
    public static Result apply(ServerLevel level, TunnelShape shape, RandomSource random) {
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(shape, "shape");
        Objects.requireNonNull(random, "random");

        // The two rolls are independent. Both fail with probability 0.55 × 0.85 = 0.4675, so about
        // 47% of tunnels return before the world is read.
        boolean wantDust = random.nextFloat() < StructureDefaults.ARTIFACT_DUST_CHANCE;
        boolean wantTorch = random.nextFloat() < StructureDefaults.ARTIFACT_TORCH_CHANCE;
        if (!wantDust && !wantTorch) {
            return NONE;
        }

        List<BlockPos> eligible = eligibleFloorCells(level, shape);
        // At least 6 eligible cells are required, even if only one artifact was rolled.
        if (eligible.size() < StructureDefaults.ARTIFACT_MIN_ELIGIBLE_CELLS) {
            // Too few open, supported floor cells: leave the tunnel bare.
            return NONE;
        }
        shuffle(eligible, random);

        // Torches and dust share this list, so dust keeps its spacing from torches. Torches go
        // first and get first pick of cells.
        List<BlockPos> used = new ArrayList<>(4);
        int torches = 0;
        if (wantTorch) {
            // 30% chance of two torches, otherwise one. Dust asks for 1 to 3 cells.
            int want = random.nextFloat() < StructureDefaults.ARTIFACT_SECOND_TORCH_CHANCE ? 2 : 1;
            torches = placeTorches(level, shape, eligible, used, want);
        }
        int dust = 0;
        if (wantDust) {
            int want = StructureDefaults.ARTIFACT_DUST_MIN + random.nextInt(3);
            dust = placeDust(level, eligible, used, want);
        }
        // If every placement attempt failed, the result is NONE even though the rolls asked for
        // artifacts.
        return torches == 0 && dust == 0 ? NONE : new Result(dust, torches);
    }

    /**
     * Loaded floor cells that are air with a sturdy top face beneath them.
     */
    private static List<BlockPos> eligibleFloorCells(ServerLevel level, TunnelShape shape) {
        List<BlockPos> eligible = new ArrayList<>();
        for (BlockPos pos : shape.floorCells()) {
            if (!level.isLoaded(pos) || !level.getBlockState(pos).isAir()) {
                continue;
            }
            BlockPos below = pos.below();
            if (!level.getBlockState(below).isFaceSturdy(level, below, Direction.UP)) {
                continue;
            }
            eligible.add(pos);
        }
        return eligible;
    }

    private static int placeDust(ServerLevel level, List<BlockPos> eligible, List<BlockPos> used, int want) {
        BlockState dust = Blocks.REDSTONE_WIRE.defaultBlockState();
        int placed = 0;
        for (BlockPos pos : eligible) {
            if (placed >= want) {
                break;
            }
            // Survival is rechecked at placement time rather than trusted from eligibleFloorCells.
            if (tooClose(used, pos) || !dust.canSurvive(level, pos)) {
                continue;
            }
            // Flag 3 notifies neighbours and sends the change to clients. Only calls that actually
            // changed the block are counted.
            if (level.setBlock(pos, dust, 3)) {
                used.add(pos);
                placed++;
            }
        }
        return placed;
    }

    private static int placeTorches(ServerLevel level, TunnelShape shape, List<BlockPos> eligible,
                                    List<BlockPos> used, int want) {
        Set<BlockPos> carved = new HashSet<>(shape.carveCells());
        int placed = 0;
        for (BlockPos floor : eligible) {
            if (placed >= want) {
                break;
            }
            if (tooClose(used, floor)) {
                continue;
            }
            // Wall torch one row above the floor, against any solid side wall adjacent to it.
            BlockPos head = floor.above();
            BlockState wallTorch = wallTorchAt(level, carved, head);
            if (wallTorch != null && level.setBlock(head, wallTorch, 3)) {
                // The floor cell is recorded, not the head cell, so spacing is always measured
                // along the floor.
                used.add(floor);
                placed++;
                continue;
            }
            // Otherwise a standing torch on the floor cell itself, if it can stand there.
            BlockState standing = Blocks.REDSTONE_TORCH.defaultBlockState();
            if (standing.canSurvive(level, floor) && level.setBlock(floor, standing, 3)) {
                used.add(floor);
                placed++;
            }
        }
        return placed;
    }

    /**
     * A wall-torch state at {@code head} if an adjacent wall outside the carved cells supports it.
     */
    private static BlockState wallTorchAt(ServerLevel level, Set<BlockPos> carved, BlockPos head) {
        if (!level.isLoaded(head) || !level.getBlockState(head).isAir()) {
            return null;
        }
        // The first horizontal direction with a supporting wall wins.
        for (Direction toWall : Direction.Plane.HORIZONTAL) {
            BlockPos wall = head.relative(toWall);
            // Carved cells are the open tunnel itself, so they cannot hold a torch.
            if (carved.contains(wall) || !level.isLoaded(wall)) {
                continue;
            }
            if (!level.getBlockState(wall).isFaceSturdy(level, wall, toWall.getOpposite())) {
                continue;
            }
            // FACING points away from the wall the torch hangs on.
            BlockState state = Blocks.REDSTONE_WALL_TORCH.defaultBlockState()
                    .setValue(RedstoneWallTorchBlock.FACING, toWall.getOpposite());
            if (state.canSurvive(level, head)) {
                return state;
            }
        }
        return null;
    }

    private static boolean tooClose(List<BlockPos> used, BlockPos pos) {
        for (BlockPos other : used) {
            // Manhattan distance includes Y. From (0,0,0), the cell (1,0,1) is at distance 2 and
            // too close, while (2,0,1) is at distance 3 and allowed.
            if (other.distManhattan(pos) < StructureDefaults.ARTIFACT_MIN_SPACING_BLOCKS) {
                return true;
            }
        }
        return false;
    }

    /**
     * Fisher–Yates shuffle driven by the supplied RandomSource, so placement order follows that
     * source.
     */
    private static void shuffle(List<BlockPos> values, RandomSource random) {
        for (int i = values.size() - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            BlockPos swap = values.get(i);
            values.set(i, values.get(j));
            values.set(j, swap);
        }
    }
}
