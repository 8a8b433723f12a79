// Stand-in for Minecraft's PathNavigation, written from the mod's calls.
package net.minecraft.world.entity.ai.navigation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.phys.Vec3;

/** A plain ground navigation: A* over standable cells, then steering node by node. */
public class PathNavigation {
    /**
     * This is a fixed cap on expanded cells; Minecraft derives its cap from the mob's follow
     * range.
     */
    private static final int MAX_VISITED = 4000;
    private static final int MAX_DROP = 3;
    /**
     * Only the four axis steps; Minecraft's walk node evaluator also steps diagonally.
     */
    private static final int[][] STEPS = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};

    protected final Mob mob;
    protected final Level level;
    protected Path path;
    protected double speedModifier;
    private int tick;
    private int lastProgressTick;
    private Vec3 lastProgressPos = Vec3.ZERO;

    public PathNavigation(Mob mob, Level level) {
        this.mob = mob;
        this.level = level;
    }

    public Path getPath() {
        return path;
    }

    public void setSpeedModifier(double speedModifier) {
        this.speedModifier = speedModifier;
    }

    public boolean isDone() {
        return path == null || path.isDone();
    }

    public boolean isInProgress() {
        return !isDone();
    }

    public void stop() {
        path = null;
    }

    public Path createPath(double x, double y, double z, int accuracy) {
        return createPath(BlockPos.containing(x, y, z), accuracy);
    }

    public Path createPath(BlockPos target, int accuracy) {
        BlockPos start = BlockPos.containing(mob.getX(), mob.getY() + 0.01, mob.getZ());
        if (!standable(start) && standable(start.above())) {
            start = start.above();
        }
        int range = 16 + (int) Math.ceil(Math.sqrt(start.distSqr(target)));
        Map<BlockPos, BlockPos> cameFrom = new HashMap<>();
        Map<BlockPos, Double> cost = new HashMap<>();
        PriorityQueue<Entry> open = new PriorityQueue<>();
        cost.put(start, 0.0);
        open.add(new Entry(start, 0.0, heuristic(start, target)));
        BlockPos best = start;
        double bestDistance = heuristic(start, target);
        int visited = 0;
        while (!open.isEmpty() && visited < MAX_VISITED) {
            Entry entry = open.poll();
            BlockPos cell = entry.pos;
            if (entry.cost > cost.getOrDefault(cell, Double.MAX_VALUE)) {
                continue;
            }
            visited++;
            double distance = heuristic(cell, target);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = cell;
            }
            if (distance <= accuracy + 0.01) {
                best = cell;
                break;
            }
            for (BlockPos next : neighbours(cell)) {
                if (Math.abs(next.getX() - start.getX()) > range || Math.abs(next.getZ() - start.getZ()) > range) {
                    continue;
                }
                double stepCost = entry.cost + 1.0 + Math.abs(next.getY() - cell.getY()) * 0.5 + malus(next);
                if (stepCost < cost.getOrDefault(next, Double.MAX_VALUE)) {
                    cost.put(next, stepCost);
                    cameFrom.put(next, cell);
                    open.add(new Entry(next, stepCost, stepCost + heuristic(next, target)));
                }
            }
        }
        List<Node> nodes = new ArrayList<>();
        for (BlockPos cell = best; cell != null; cell = cameFrom.get(cell)) {
            nodes.add(new Node(cell.getX(), cell.getY(), cell.getZ()));
        }
        Collections.reverse(nodes);
        return new Path(nodes);
    }

    public boolean moveTo(double x, double y, double z, double speed) {
        return moveTo(createPath(x, y, z, 1), speed);
    }

    public boolean moveTo(Path path, double speed) {
        if (path == null || path.getNodeCount() == 0) {
            this.path = null;
            return false;
        }
        this.path = path;
        this.speedModifier = speed;
        // The first node is the cell the mob stands in.
        if (path.getNodeCount() > 1) {
            path.setNextNodeIndex(1);
        }
        lastProgressTick = tick;
        lastProgressPos = mob.position();
        return true;
    }

    public void tick() {
        tick++;
        if (isDone()) {
            return;
        }
        Node node = path.getNextNode();
        double dx = node.x + 0.5 - mob.getX();
        double dz = node.z + 0.5 - mob.getZ();
        double reach = mob.getBbWidth() > 0.75F ? mob.getBbWidth() / 2.0 : 0.75 - mob.getBbWidth() / 2.0;
        if (dx * dx + dz * dz < reach * reach && Math.abs(mob.getY() - node.y) < 1.0) {
            path.advance();
            if (path.isDone()) {
                return;
            }
            node = path.getNextNode();
        }
        if (tick - lastProgressTick >= 100) {
            if (mob.position().distanceToSqr(lastProgressPos) < 2.25) {
                stop();
                return;
            }
            lastProgressTick = tick;
            lastProgressPos = mob.position();
        }
        mob.getMoveControl().setWantedPosition(node.x + 0.5, node.y, node.z + 0.5, speedModifier);
    }

    private static double heuristic(BlockPos a, BlockPos b) {
        return Math.sqrt(a.distSqr(b));
    }

    private List<BlockPos> neighbours(BlockPos cell) {
        List<BlockPos> out = new ArrayList<>(4);
        boolean headroom = passable(cell.above(2));
        for (int[] step : STEPS) {
            BlockPos flat = cell.offset(step[0], 0, step[1]);
            if (standable(flat)) {
                out.add(flat);
                continue;
            }
            if (headroom && standable(flat.above())) {
                out.add(flat.above());
                continue;
            }
            if (!passable(flat) || !passable(flat.above())) {
                continue;
            }
            for (int drop = 1; drop <= MAX_DROP; drop++) {
                BlockPos lower = flat.below(drop);
                if (standable(lower)) {
                    out.add(lower);
                    break;
                }
                if (!passable(lower)) {
                    break;
                }
            }
        }
        return out;
    }

    private boolean standable(BlockPos feet) {
        if (!passable(feet) || !passable(feet.above())) {
            return false;
        }
        if (malus(feet) < 0.0F) {
            return false;
        }
        BlockPos below = feet.below();
        return !level.getBlockState(below).getCollisionShape(level, below).isEmpty();
    }

    private boolean passable(BlockPos pos) {
        return level.getBlockState(pos).getCollisionShape(level, pos).isEmpty();
    }

    /**
     * Only water gets a malus here; Minecraft's evaluator also charges lava, fire, damaging blocks
     * and other path types.
     */
    private float malus(BlockPos feet) {
        BlockState state = level.getBlockState(feet);
        if (!state.getFluidState().isEmpty()) {
            return mob.getPathfindingMalus(PathType.WATER);
        }
        BlockPos below = feet.below();
        if (!level.getBlockState(below).getFluidState().isEmpty()) {
            return mob.getPathfindingMalus(PathType.WATER);
        }
        return 0.0F;
    }

    private record Entry(BlockPos pos, double cost, double estimate) implements Comparable<Entry> {
        @Override
        public int compareTo(Entry other) {
            return Double.compare(estimate, other.estimate);
        }
    }
}
