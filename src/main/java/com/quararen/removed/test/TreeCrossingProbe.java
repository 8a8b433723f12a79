/*
 * Packs a client-reported tree-crossing route trace into a fixed 152-byte record, carries it as
 * Base64 after a marker in a test report's extra string, reads it back, and names its failure
 * bits. The static helpers judge the walk on the server. Fans of rays from the viewer's eye to
 * points around the body decide whether a log column hides it or whether any ray is clear. Box,
 * footing and sweep checks decide whether a position or move is dry, unobstructed and supported.
 * encode and read must keep the same field order and sizes.
 */
package com.quararen.removed.test;

import com.quararen.removed.network.payload.TestDirectivePayload;
import com.quararen.removed.network.payload.TestReportPayload;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Route trace of a tree-crossing walk, reported by the client and encoded into
 * a test report's extra string, plus the geometry checks used to judge it.
 */
public record TreeCrossingProbe(Vec3 start, Vec3 end, Vec3 terminalTarget,
        BlockPos startTrunk, BlockPos endTrunk, int ticks, int failures,
        int facts, int maxStill, int visited, int waypoints, int hiddenTicks,
        int offscreenMiddleTicks, int exposedTicks, float travelled,
        float routeLength, float maxStep, float maxRise, float maxDeviation,
        float minY, float maxY) {

    /**
     * Marks where the trace begins inside the extra string; read decodes everything after it, so
     * the trace must be the last thing in that string.
     */
    public static final String PREFIX = "|tc1:";
    public static final String CONTROL = "crossing-test:";
    public static final String NORMAL = "normal";
    public static final String LIVE = "live";
    public static final String MISS = "miss";
    public static final String MOVE = "move";
    public static final String DESTINATION = "destination";
    public static final String DESTINATION_AWAY = "destination_away";
    public static final String APPROACH = "approach";
    /**
     * Allowed gap between a support's top surface and the feet height in dryStand, so feet at
     * 64.02 on a block topped at 64.0 still count as standing.
     */
    public static final double END_EPS = 0.025;
    public static final double ROUTE_EPS = 0.35;
    public static final double POSITION_EPS = 1.0E-5;
    public static final int MAX_STILL = 2, EXPOSED_HOLD = 12;

    /**
     * A 3x3 grid of x/z offsets 0.48 out from the feet, past the 0.30 half-width of body(); each
     * is probed at four heights, giving 36 rays per visibility check.
     */
    private static final double[][] BODY_OFFSETS = new double[][]{
            {-0.48, -0.48}, {-0.48, 0.0}, {-0.48, 0.48},
            {0.0, -0.48}, {0.0, 0.0}, {0.0, 0.48},
            {0.48, -0.48}, {0.48, 0.0}, {0.48, 0.48}
    };

    public static final int START_HIDDEN = 1, REACHED = 2, ENDED = 4;
    public static final int HIDDEN_NOW = 8, TERMINAL_HIDDEN = 16;
    public static final int SCRIPT_DONE = 32, HURRIED = 64, SAW_BODY = 128;

    /**
     * Bits of the failures field; failureNames pairs each one with a label by array position, so a
     * new bit needs an entry in both of its arrays.
     */
    public static final int SPAWN = 1, SPEED = 2, STALL = 4, UNSAFE = 8;
    public static final int ROUTE = 16, RETARGET = 32, PATHING = 64;
    public static final int EARLY_END = 128, OPEN_END = 256, SCRIPT = 512;
    public static final int GAP = 1024, BACKTRACK = 2048;

    public static void arm(TestContext ctx, String mode) {
        ServerPlayNetworking.send(ctx.player(), new TestDirectivePayload(
                0, 3, 0.0, 0.0, 0.0,
                0.0F, 0.0F, 0, 0, CONTROL + mode));
    }

    public boolean has(int mask) {
        return (facts & mask) != 0;
    }

    /**
     * The encoded trace is always 209 characters (5 for the prefix plus 204 of Base64), and the
     * marker text adds 14, so an outcome longer than 32 characters passes 255 and throws.
     */
    public String reportExtra(String outcome) {
        String extra = outcome + "|tree_crossing" + encode();
        if (extra.length() > 255) {
            throw new IllegalStateException("Crossing test report exceeds 255 characters");
        }
        return extra;
    }

    public String encode() {
        // 152 bytes: three vectors of three doubles (72), two packed block positions (16), nine
        // ints (36) and seven floats (28); read must consume them in exactly this order.
        ByteBuffer b = ByteBuffer.allocate(152);
        put(b, start); put(b, end); put(b, terminalTarget);
        b.putLong(startTrunk.asLong()).putLong(endTrunk.asLong());
        for (int n : new int[]{ticks, failures, facts, maxStill, visited, waypoints,
                hiddenTicks, offscreenMiddleTicks, exposedTicks}) {
            b.putInt(n);
        }
        for (float n : new float[]{travelled, routeLength, maxStep, maxRise,
                maxDeviation, minY, maxY}) {
            b.putFloat(n);
        }
        return PREFIX + Base64.getEncoder().encodeToString(b.array());
    }

    public static TreeCrossingProbe read(TestReportPayload report) {
        int index = report.extra().indexOf(PREFIX);
        if (index < 0) throw new IllegalArgumentException("missing crossing trace: " + report.extra());
        byte[] bytes = Base64.getDecoder().decode(
                report.extra().substring(index + PREFIX.length()));
        if (bytes.length != 152) throw new IllegalArgumentException("invalid crossing trace length");
        ByteBuffer b = ByteBuffer.wrap(bytes);
        return new TreeCrossingProbe(get(b), get(b), get(b),
                BlockPos.of(b.getLong()), BlockPos.of(b.getLong()),
                b.getInt(), b.getInt(), b.getInt(), b.getInt(), b.getInt(), b.getInt(),
                b.getInt(), b.getInt(), b.getInt(), b.getFloat(), b.getFloat(),
                b.getFloat(), b.getFloat(), b.getFloat(), b.getFloat(), b.getFloat());
    }

    /**
     * Joins the labels of the set failure bits in bit order; failures = 5 (SPAWN and STALL) gives
     * "spawn-not-hidden-at-A,stalled", and zero gives an empty string.
     */
    public String failureNames() {
        List<String> names = new ArrayList<>();
        int[] bits = {SPAWN, SPEED, STALL, UNSAFE, ROUTE, RETARGET, PATHING,
                EARLY_END, OPEN_END, SCRIPT, GAP, BACKTRACK};
        String[] labels = {"spawn-not-hidden-at-A", "speed/teleport", "stalled",
                "wet/unsupported/collision", "left-route", "behaviour/route-changed",
                "pathing-body", "ended-before-exact-B", "ended-without-B-occlusion",
                "viewer-script", "missing-client-tick", "backtracked"};
        for (int i = 0; i < bits.length; i++) {
            if ((failures & bits[i]) != 0) names.add(labels[i]);
        }
        return String.join(",", names);
    }

    private static void put(ByteBuffer b, Vec3 p) { b.putDouble(p.x).putDouble(p.y).putDouble(p.z); }
    private static Vec3 get(ByteBuffer b) { return new Vec3(b.getDouble(), b.getDouble(), b.getDouble()); }

    /**
     * Hidden only if the trunk has a grounded root and all 36 body rays stop on a log in the
     * root's column that leads down to that same root. A ray that misses, or that hits any other
     * block, makes it false.
     */
    public static boolean hiddenByColumn(Level level, Vec3 eye, Vec3 feet,
                                         BlockPos trunk, Entity viewer) {
        BlockPos root = root(level, trunk);
        if (root == null) return false;
        for (double height : new double[]{0.06, 0.60, 1.20, 1.80}) {
            for (double[] offset : BODY_OFFSETS) {
                ClipContext ctx = new ClipContext(eye,
                        feet.add(offset[0], height, offset[1]),
                        ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, viewer);
                BlockHitResult hit = level.clip(ctx);
                BlockPos pos = hit.getBlockPos();
                if (hit.getType() != HitResult.Type.BLOCK
                        || pos.getX() != root.getX() || pos.getZ() != root.getZ()
                        || !root.equals(root(level, pos))) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * True as soon as one of the 36 body rays reaches its target without hitting a collider block;
     * fluids are ignored, so water does not block the view here.
     */
    public static boolean anyBodyRayClear(Level level, Vec3 eye, Vec3 feet, Entity viewer) {
        for (double height : new double[]{0.06, 0.60, 1.20, 1.80}) {
            for (double[] offset : BODY_OFFSETS) {
                ClipContext ctx = new ClipContext(eye,
                        feet.add(offset[0], height, offset[1]),
                        ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, viewer);
                if (level.clip(ctx).getType() == HitResult.Type.MISS) return true;
            }
        }
        return false;
    }

    /**
     * Walks down from a log to the lowest log of its column and returns that log only if it rests
     * on loaded, fluid-free, collidable ground that is not leaves; otherwise returns null.
     */
    private static BlockPos root(Level level, BlockPos pos) {
        if (!log(level, pos)) return null;
        BlockPos bottom = pos;
        // The budget allows at most 16 steps down, so a column with more than 16 logs below pos
        // still has a log under bottom, and the next check then returns null.
        for (int budget = 16; budget-- > 0 && log(level, bottom.below()); bottom = bottom.below()) {
        }
        if (log(level, bottom.below()) || !level.isLoaded(bottom.below())) return null;
        BlockState support = level.getBlockState(bottom.below());
        return (support.is(BlockTags.LEAVES) || !support.getFluidState().isEmpty()
                || support.getCollisionShape(level, bottom.below()).isEmpty()) ? null : bottom;
    }

    private static boolean log(Level level, BlockPos pos) {
        return level.isLoaded(pos) && level.getBlockState(pos).is(BlockTags.LOGS);
    }

    /**
     * Player-sized box 0.6 wide and 1.78 tall, lifted 0.02 above the feet so a floor touching the
     * soles does not count as a collision.
     */
    public static AABB body(Vec3 p) {
        return new AABB(p.x - 0.30, p.y + 0.02, p.z - 0.30,
                p.x + 0.30, p.y + 1.80, p.z + 0.30);
    }

    /** Body is free of collisions, fully loaded, and contains no fluid. */
    public static boolean dryBody(Level level, Vec3 p) {
        AABB body = body(p);
        if (!level.noCollision(body)) return false;
        // The upper corner is pulled in by 1.0E-5 so a box ending exactly on a block boundary does
        // not scan the next block; feet at y 64.0 span 64.02 to 65.8 and check block layers 64 and
        // 65.
        for (BlockPos pos : BlockPos.betweenClosed(BlockPos.containing(
                body.minX, body.minY, body.minZ), BlockPos.containing(
                body.maxX - 1.0E-5, body.maxY - 1.0E-5, body.maxZ - 1.0E-5))) {
            if (!level.isLoaded(pos) || !level.getFluidState(pos).isEmpty()) return false;
        }
        return true;
    }

    /** Body is dry and at least one foot probe rests on the top of a dry block that is neither log nor leaves. */
    public static boolean dryStand(Level level, Vec3 p) {
        if (!dryBody(level, p)) return false;
        for (double dx : new double[]{-0.29999, 0.0, 0.29999}) {
            for (double dz : new double[]{-0.29999, 0.0, 0.29999}) {
                double x = p.x + dx, z = p.z + dz;
                // Sampling 0.001 below the feet picks the block whose top is at the feet: feet at
                // 64.0 read block 63, while feet at 64.5 on a bottom slab read block 64.
                BlockPos support = BlockPos.containing(x, p.y - 1.0E-3, z);
                if (!level.isLoaded(support)) continue;
                BlockState state = level.getBlockState(support);
                if (state.is(BlockTags.LOGS) || state.is(BlockTags.LEAVES)
                        || !state.getFluidState().isEmpty()) continue;
                for (AABB shape : state.getCollisionShape(level, support).toAabbs()) {
                    // The probe must lie inside one collision box horizontally, and that box's top
                    // must be within END_EPS of the feet; for the slab, 64 + 0.5 matches feet at
                    // 64.5.
                    if (x >= support.getX() + shape.minX
                            && x <= support.getX() + shape.maxX
                            && z >= support.getZ() + shape.minZ
                            && z <= support.getZ() + shape.maxZ
                            && Math.abs(support.getY() + shape.maxY - p.y) <= END_EPS) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** Lift without lateral motion, move in the open air, then descend. */
    public static boolean drySweep(Level level, Vec3 from, Vec3 to) {
        if (!dryStand(level, from) || !dryStand(level, to)) return false;
        // Both corners use the higher endpoint's height, so the vertical leg happens only at the
        // lower end; each leg is then sampled for a dry, collision-free body.
        double high = Math.max(from.y, to.y);
        Vec3 a = new Vec3(from.x, high, from.z), b = new Vec3(to.x, high, to.z);
        if (!sweepBody(level, from, a) || !sweepBody(level, a, b) || !sweepBody(level, b, to)) {
            return false;
        }
        // Footing is sampled at most 0.04 apart along the level leg, so a 1.0-block move checks 26
        // points; a purely vertical move still gets steps = 1.
        int steps = Math.max(1, (int) Math.ceil(Math.hypot(to.x - from.x, to.z - from.z) / 0.04));
        for (int i = 0; i <= steps; i++) {
            Vec3 p = a.lerp(b, (double) i / steps);
            boolean supported = false;
            // A sample counts as supported if the body can stand at either endpoint's height at
            // that x and z, so the ground may change between the two heights along the way.
            for (double y : new double[]{from.y, to.y}) {
                if (dryStand(level, new Vec3(p.x, y, p.z))) supported = true;
            }
            if (!supported) return false;
        }
        return true;
    }

    private static boolean sweepBody(Level level, Vec3 a, Vec3 b) {
        // Checks count + 1 evenly spaced points including both ends, at most 0.04 apart; when a
        // equals b, count is 1 and the same point is tested twice.
        int count = Math.max(1, (int) Math.ceil(a.distanceTo(b) / 0.04));
        for (int i = 0; i <= count; i++) {
            if (!dryBody(level, a.lerp(b, (double) i / count))) return false;
        }
        return true;
    }
}
