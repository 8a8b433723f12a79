// Stand-in for Minecraft's Shapes, written from the mod's calls.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.phys.AABB;

public final class Shapes {
    private static final VoxelShape EMPTY = new VoxelShape(List.of());
    private static final VoxelShape BLOCK = new VoxelShape(List.of(new AABB(0, 0, 0, 1, 1, 1)));

    private Shapes() {
    }

    public static VoxelShape empty() { return EMPTY; }

    public static VoxelShape block() { return BLOCK; }

    /** A box in block units (0..1). */
    public static VoxelShape box(double x1, double y1, double z1, double x2, double y2, double z2) {
        // Reversed corners are swapped by AABB here, where the game's Shapes.box throws
        // IllegalArgumentException.
        AABB box = new AABB(x1, y1, z1, x2, y2, z2);
        return box.getXsize() <= 0 || box.getYsize() <= 0 || box.getZsize() <= 0 ? EMPTY : new VoxelShape(List.of(box));
    }

    public static VoxelShape or(VoxelShape first, VoxelShape... others) {
        List<AABB> boxes = new ArrayList<>(first.toAabbs());
        for (VoxelShape other : others) boxes.addAll(other.toAabbs());
        return new VoxelShape(boxes);
    }
}
