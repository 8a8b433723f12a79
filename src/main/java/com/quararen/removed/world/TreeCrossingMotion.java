/*
 * Moves feet in small substeps across tree terrain. step accepts a proposed position in one of two
 * ways. It can snap to the nearest standable height within 1.05 of the current height, where the
 * ground supports the feet and the body has room and stays dry. Failing that, it keeps the higher
 * of the two heights if at least one of nine footprint points is supported there. canTraverse
 * feeds step to a TreeCrossingRoute as its resolver, 0.06 horizontal blocks at a time.
 */
package com.quararen.removed.world;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Substep motion for tree crossings: each step either snaps to nearby ground or keeps its height
 * over a supported, dry spot with room for the body. Logs and leaves never count as ground.
 */
public final class TreeCrossingMotion {
    public static final double SUBSTEP = 0.06D;

    private TreeCrossingMotion() {
    }

    /**
     * The support block is the one 0.05 below the feet. Example: a bottom slab at y 64 has a box
     * top of 0.5, so feet at 64.5 are within 0.025 of that top face and count as ground.
     */
    public static boolean ground(Level level, double x, double y, double z) {
        BlockPos support = GroundSnap.supportPos(x, y, z);
        if (!level.isLoaded(support) || GroundPathfinder.feetInFluid(level, x, y, z)) {
            return false;
        }

        BlockState state = level.getBlockState(support);
        if (state.isAir() || state.is(BlockTags.LOGS) || state.is(BlockTags.LEAVES)
                || !state.getFluidState().isEmpty()) {
            return false;
        }

        for (AABB box : state.getCollisionShape(level, support).toAabbs()) {
            boolean insideX = x >= support.getX() + box.minX && x <= support.getX() + box.maxX;
            boolean insideZ = z >= support.getZ() + box.minZ && z <= support.getZ() + box.maxZ;
            // The feet must rest on the top face of one of the support's boxes.
            if (insideX && insideZ && Math.abs(y - support.getY() - box.maxY) < 0.025D) {
                return true;
            }
        }

        return false;
    }

    public static Vec3 step(Level level, Vec3 from, Vec3 proposed) {
        // Binds the Surface probes to the live level; the package-private overload takes any
        // Surface, so the step logic can run without a Level.
        return step(new Surface() {
            @Override
            public double snap(Vec3 current, Vec3 next, double rise) {
                return GroundSnap.snapNearest(level, next.x, current.y, next.z, rise, rise);
            }

            @Override
            public boolean room(Vec3 feet) {
                return GroundSnap.hasStandingRoom(level, feet.x, feet.y, feet.z);
            }

            @Override
            public boolean support(double x, double y, double z) {
                return TreeCrossingMotion.ground(level, x, y, z);
            }

            @Override
            public boolean dry(Vec3 feet) {
                return TreeCrossingMotion.dryFootprint(level, feet.x, feet.y, feet.z);
            }
        }, from, proposed);
    }

    /**
     * Returns the accepted feet position, or null to refuse the step, which stops the route. The
     * rise of 1.05 bounds both the snap window and how high the raised fallback may lift the feet.
     */
    static Vec3 step(Surface terrain, Vec3 from, Vec3 proposed) {
        double rise = 1.05D;
        double y = terrain.snap(from, proposed, rise);
        if (GroundSnap.found(y)) {
            Vec3 snapped = new Vec3(proposed.x, y, proposed.z);
            if (terrain.support(snapped.x, y, snapped.z)
                    && terrain.room(snapped) && terrain.dry(snapped)) {
                return snapped;
            }
        }

        // No usable snapped ground: keep the higher of the two heights if any part of the
        // footprint is supported there.
        double tread = Math.max(from.y, proposed.y);
        Vec3 raised = new Vec3(proposed.x, tread, proposed.z);
        // Example: from.y 64 and proposed.y 65.5 give tread 65.5, a rise of 1.5 above 1.05, so the
        // step is refused.
        if (tread - from.y > rise || !terrain.room(raised) || !terrain.dry(raised)) {
            return null;
        }

        // Offsets of 0.29 stay inside the 0.3 body half-width, so only ground under the footprint
        // can carry a raised step.
        for (double dx : new double[]{-0.29D, 0.0D, 0.29D}) {
            for (double dz : new double[]{-0.29D, 0.0D, 0.29D}) {
                if (terrain.support(raised.x + dx, tread, raised.z + dz)) {
                    return raised;
                }
            }
        }

        return null;
    }

    private static boolean dryFootprint(Level level, double x, double y, double z) {
        AABB body = GroundSnap.bodyBox(x, y, z);
        // Covers every block the body box overlaps. The maxima are pulled in by 1e-6, so a box
        // ending exactly on a block boundary does not take in the next block. Example: feet at 64
        // give a box from 64.02 to 65.8, which covers block layers 64 and 65.
        for (BlockPos pos : BlockPos.betweenClosed(
                BlockPos.containing(body.minX, body.minY, body.minZ),
                BlockPos.containing(body.maxX - 1.0E-6D, body.maxY - 1.0E-6D, body.maxZ - 1.0E-6D))) {
            // Unloaded blocks count as wet, so the footprint fails next to unloaded terrain.
            if (!level.isLoaded(pos) || !level.getFluidState(pos).isEmpty()) {
                return false;
            }
        }
        return true;
    }

    public static boolean canTraverse(Level level, Vec3 from, Vec3 to) {
        TreeCrossingRoute route = new TreeCrossingRoute(from, List.of(to));
        // Budget is the substep count for the horizontal distance plus 3 spare calls. A 1.2-block
        // hop allows about 23 calls, each moving at most 0.06.
        int budget = (int) Math.ceil(Math.hypot(to.x - from.x, to.z - from.z) / SUBSTEP) + 3;
        while (!route.arrived() && budget-- > 0) {
            // advance returns false only when it neither moved nor arrived, meaning the next
            // substep was refused.
            if (!route.advance(SUBSTEP, (current, proposed) -> TreeCrossingMotion.step(level, current, proposed))) {
                return false;
            }
        }
        return route.arrived();
    }

    interface Surface {
        double snap(Vec3 current, Vec3 next, double rise);

        boolean room(Vec3 feet);

        boolean support(double x, double y, double z);

        boolean dry(Vec3 feet);
    }
}
