// Stand-in for Minecraft's VoxelShape, written from the mod's calls.
package net.minecraft.world.phys.shapes;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/** A block's shape as a union of boxes in block-local units (0..1). */
public final class VoxelShape {
    private final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) {
        this.boxes = List.copyOf(boxes);
    }

    public boolean isEmpty() { return boxes.isEmpty(); }

    public List<AABB> toAabbs() { return boxes; }

    public double max(Direction.Axis axis) {
        double max = Double.NEGATIVE_INFINITY;
        for (AABB box : boxes) max = Math.max(max, box.max(axis));
        return max;
    }

    public AABB bounds() {
        if (boxes.isEmpty()) throw new UnsupportedOperationException("No bounds for empty shape.");
        AABB bounds = boxes.getFirst();
        for (AABB box : boxes) bounds = bounds.minmax(box);
        return bounds;
    }

    /**
     * Where the segment from..to first meets this shape placed at pos, or null. A start inside the
     * shape is a hit at the start, marked inside.
     */
    public BlockHitResult clip(Vec3 from, Vec3 to, BlockPos pos) {
        if (boxes.isEmpty()) return null;
        Vec3 delta = to.subtract(from);
        if (delta.lengthSqr() < 1.0E-14) return null;
        Vec3 probe = from.add(delta.scale(0.001));
        double bestDistanceSqr = Double.POSITIVE_INFINITY;
        Vec3 bestPoint = null;
        Direction bestFace = null;
        for (AABB local : boxes) {
            AABB box = local.move(pos);
            if (box.contains(from) && box.contains(probe)) {
                return new BlockHitResult(from, Direction.getApproximateNearest(-delta.x, -delta.y, -delta.z), pos, true);
            }
            Vec3 hit = box.clip(from, to).orElse(null);
            if (hit == null) continue;
            double distanceSqr = hit.distanceToSqr(from);
            if (distanceSqr < bestDistanceSqr) {
                bestDistanceSqr = distanceSqr;
                bestPoint = hit;
                bestFace = faceAt(box, hit, delta);
            }
        }
        return bestPoint == null ? null : new BlockHitResult(bestPoint, bestFace, pos, false);
    }

    /** The face of box that the point lies on, preferring faces the segment enters through. */
    private static Direction faceAt(AABB box, Vec3 p, Vec3 delta) {
        Direction best = Direction.UP;
        double bestGap = Double.POSITIVE_INFINITY;
        for (Direction d : Direction.values()) {
            if (d.getStepX() * delta.x + d.getStepY() * delta.y + d.getStepZ() * delta.z > 0) continue;
            double plane = d.getStepX() + d.getStepY() + d.getStepZ() > 0 ? box.max(d.getAxis()) : box.min(d.getAxis());
            double gap = Math.abs(p.get(d.getAxis()) - plane);
            if (gap < bestGap) {
                bestGap = gap;
                best = d;
            }
        }
        return best;
    }

    @Override
    public String toString() { return "VoxelShape" + boxes; }
}
