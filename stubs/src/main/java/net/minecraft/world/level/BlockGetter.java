// Stand-in for Minecraft's BlockGetter, written from the mod's calls; clip walks the voxels on the ray.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public interface BlockGetter {
    BlockState getBlockState(BlockPos pos);

    FluidState getFluidState(BlockPos pos);

    /** Walks the cells the segment crosses, in order, and returns the first block or fluid shape hit. */
    default BlockHitResult clip(ClipContext context) {
        Vec3 from = context.getFrom();
        Vec3 to = context.getTo();
        double dx = to.x - from.x, dy = to.y - from.y, dz = to.z - from.z;
        Direction side = Direction.getApproximateNearest(-dx, -dy, -dz);
        if (dx * dx + dy * dy + dz * dz < 1.0E-14) return BlockHitResult.miss(to, side, BlockPos.containing(to));
        // Cells are floored straight from the endpoints here; Minecraft first pulls both ends in
        // by a tiny fraction before walking.
        int x = floor(from.x), y = floor(from.y), z = floor(from.z);
        int endX = floor(to.x), endY = floor(to.y), endZ = floor(to.z);
        int stepX = Double.compare(dx, 0), stepY = Double.compare(dy, 0), stepZ = Double.compare(dz, 0);
        double deltaX = stepX == 0 ? Double.MAX_VALUE : Math.abs(1.0 / dx);
        double deltaY = stepY == 0 ? Double.MAX_VALUE : Math.abs(1.0 / dy);
        double deltaZ = stepZ == 0 ? Double.MAX_VALUE : Math.abs(1.0 / dz);
        double nextX = stepX == 0 ? Double.MAX_VALUE : deltaX * (stepX > 0 ? x + 1 - from.x : from.x - x);
        double nextY = stepY == 0 ? Double.MAX_VALUE : deltaY * (stepY > 0 ? y + 1 - from.y : from.y - y);
        double nextZ = stepZ == 0 ? Double.MAX_VALUE : deltaZ * (stepZ > 0 ? z + 1 - from.z : from.z - z);
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        // The walk stops after 100,000 cells, a cap Minecraft's traversal does not have, as it
        // ends only where the segment ends.
        for (int guard = 0; guard < 100_000; guard++) {
            cursor.set(x, y, z);
            BlockHitResult hit = clipCell(context, cursor.immutable(), from, to);
            if (hit != null) return hit;
            if (x == endX && y == endY && z == endZ) break;
            if (nextX <= nextY && nextX <= nextZ) {
                if (nextX > 1.0) break;
                x += stepX;
                nextX += deltaX;
            } else if (nextY <= nextZ) {
                if (nextY > 1.0) break;
                y += stepY;
                nextY += deltaY;
            } else {
                if (nextZ > 1.0) break;
                z += stepZ;
                nextZ += deltaZ;
            }
        }
        return BlockHitResult.miss(to, side, BlockPos.containing(to));
    }

    private BlockHitResult clipCell(ClipContext context, BlockPos pos, Vec3 from, Vec3 to) {
        BlockState state = getBlockState(pos);
        FluidState fluid = getFluidState(pos);
        // The shape's own hit face is kept here; Minecraft may swap in the face from the block's
        // interaction shape when that is hit nearer.
        BlockHitResult blockHit = clipShape(context.getBlockShape(state, this, pos), pos, from, to);
        BlockHitResult fluidHit = context.fluid().canPick(fluid)
                ? clipShape(context.getFluidShape(fluid, this, pos), pos, from, to) : null;
        if (blockHit == null) return fluidHit;
        if (fluidHit == null) return blockHit;
        return from.distanceToSqr(blockHit.getLocation()) <= from.distanceToSqr(fluidHit.getLocation()) ? blockHit : fluidHit;
    }

    /** The nearest entry of the segment into any box of the shape placed at pos, or null. */
    private static BlockHitResult clipShape(VoxelShape shape, BlockPos pos, Vec3 from, Vec3 to) {
        if (shape.isEmpty()) return null;
        double bestT = Double.MAX_VALUE;
        Direction bestSide = null;
        double dx = to.x - from.x, dy = to.y - from.y, dz = to.z - from.z;
        // A ray that starts inside the shape (probed a thousandth of the way along) hits at once.
        double px = from.x + dx * 0.001, py = from.y + dy * 0.001, pz = from.z + dz * 0.001;
        for (AABB local : shape.toAabbs()) {
            double minX = local.minX + pos.getX(), maxX = local.maxX + pos.getX();
            double minY = local.minY + pos.getY(), maxY = local.maxY + pos.getY();
            double minZ = local.minZ + pos.getZ(), maxZ = local.maxZ + pos.getZ();
            if (px >= minX && px < maxX && py >= minY && py < maxY && pz >= minZ && pz < maxZ) {
                return new BlockHitResult(new Vec3(px, py, pz), Direction.getApproximateNearest(-dx, -dy, -dz), pos, true);
            }
            double tMin = 0, tMax = 1;
            Direction side = null;
            double[][] slabs = {{from.x, dx, minX, maxX}, {from.y, dy, minY, maxY}, {from.z, dz, minZ, maxZ}};
            Direction[][] faces = {{Direction.WEST, Direction.EAST}, {Direction.DOWN, Direction.UP}, {Direction.NORTH, Direction.SOUTH}};
            boolean missed = false;
            for (int axis = 0; axis < 3 && !missed; axis++) {
                double origin = slabs[axis][0], delta = slabs[axis][1], lo = slabs[axis][2], hi = slabs[axis][3];
                if (Math.abs(delta) < 1.0E-12) {
                    if (origin < lo || origin > hi) missed = true;
                    continue;
                }
                double t1 = (lo - origin) / delta, t2 = (hi - origin) / delta;
                Direction entered = delta > 0 ? faces[axis][0] : faces[axis][1];
                if (t1 > t2) {
                    double swap = t1;
                    t1 = t2;
                    t2 = swap;
                }
                if (t1 > tMin) {
                    tMin = t1;
                    side = entered;
                }
                tMax = Math.min(tMax, t2);
                if (tMin > tMax) missed = true;
            }
            if (!missed && side != null && tMin < bestT) {
                bestT = tMin;
                bestSide = side;
            }
        }
        if (bestSide == null) return null;
        Vec3 location = new Vec3(from.x + dx * bestT, from.y + dy * bestT, from.z + dz * bestT);
        return new BlockHitResult(location, bestSide, pos, false);
    }

    private static int floor(double value) {
        return (int) Math.floor(value);
    }
}
