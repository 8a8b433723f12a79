package com.quararen.removed.world;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Finding a way out of a floating spot near a window. Raycasts treat window material as
 * see-through.
 */
public final class WindowFloatExit {

    private WindowFloatExit() {}

    /** True if feet at {@code feet} are suspended in mid-air (snap-down finds nothing beneath). */
    public static boolean floating(Level level, Vec3 feet) {
        // Floating means a snap from the feet finds no ground within this small range.
        return !GroundSnap.found(GroundSnap.snapNearest(level, feet.x, feet.y, feet.z, 0.1, 0.25));
    }

    /**
     * The nearest clear spot straight below (checked first) or above {@code feet}, in 0.2-block steps
     * up to 8 blocks, that is hidden from {@code eye}. {@code null} if none.
     */
    public static Vec3 find(Level level, Vec3 eye, Vec3 feet) {
        // Downward spots are tried first, so a spot below wins over a nearer spot above.
        for (int sign : new int[] {-1, 1}) {
            for (double d = 0.2; d <= 8.0; d += 0.2) {
                Vec3 next = feet.add(0, sign * d, 0);
                // The first spot that is not clear ends this direction, even if a clear spot lies
                // further on.
                if (!clear(level, next)) break;           // blocked this direction — try the other
                if (hidden(level, eye, next)) return next;
            }
        }
        return null;
    }

    /**
     * A dry spot to stand: the feet cell and the two cells above it are loaded and free of fluid,
     * and there is standing room.
     */
    public static boolean clear(Level level, Vec3 feet) {
        // Checks the feet cell and the two cells above it.
        for (int dy = 0; dy <= 2; dy++) {
            BlockPos p = BlockPos.containing(feet.add(0, dy, 0));
            if (!level.isLoaded(p) || !level.getFluidState(p).isEmpty()) return false;
        }
        return GroundSnap.hasStandingRoom(level, feet.x, feet.y, feet.z);
    }

    /** True if every sight line to the body (feet/mid/head) is blocked before reaching it. */
    public static boolean hidden(Level level, Vec3 eye, Vec3 feet) {
        // Sample heights above the feet (feet, mid, head). All three must be blocked for the spot
        // to count as hidden.
        for (double y : new double[] {0.15, 0.9, 1.75}) {
            Vec3 target = feet.add(0, y, 0);
            ClipContext ctx = new ClipContext(eye, target, ClipContext.Block.VISUAL,
                    ClipContext.Fluid.NONE, CollisionContext.empty()) {
                @Override
                public VoxelShape getBlockShape(BlockState state, BlockGetter getter, BlockPos pos) {
                    // Window material gets an empty shape, so a body behind glass or bars still
                    // counts as seen.
                    return WindowSightings.isWindowMaterial(state) ? Shapes.empty() : super.getBlockShape(state, getter, pos);
                }
            };
            // A clip that misses ends at the target, giving distance 0. A hit within 0.3 of the
            // target also means that sight line reaches the body.
            if (level.clip(ctx).getLocation().distanceTo(target) < 0.3) return false;
        }
        return true;
    }
}
