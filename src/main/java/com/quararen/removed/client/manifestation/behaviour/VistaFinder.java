/*
 * Picks a direction and focus point for the manifestation to gaze at from a feet position, facing
 * away from a viewer. find returns null in an unloaded chunk, or when the no-leaves heightmap
 * rises more than 3 blocks above the feet. Otherwise it tries eight headings 45° apart and skips
 * those facing the viewer. For each remaining heading it samples a fan of three rays at 16, 32 and
 * 48 blocks. Visible ground samples add to water, tree, drop and rise counts, which classify turns
 * into a kind, and the highest-merit sample becomes the focus. The highest-scoring heading wins.
 */
package com.quararen.removed.client.manifestation.behaviour;

import com.quararen.removed.world.BlockSightline;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/** Chooses where Herobrine looks. */
public final class VistaFinder {
    private VistaFinder() {}

    /**
     * heading and pitch are in degrees; kind is the label from classify.
     */
    public record View(Vec3 focus, float heading, float pitch, double score, String kind) {}

    /**
     * Checks run in order and the first match wins, so 4 water and 5 tree samples give "lake".
     * Each count can reach at most 9, from 3 rays times 3 distances.
     */
    public static String classify(int water, int trees, int sheerDown, int rise) {
        if (water >= 4) return "lake";
        if (sheerDown >= 3 && rise >= 2) return "valley";
        if (sheerDown >= 6) return "overlook";
        if (trees >= 3) return "treeline";
        return null;
    }

    /** Casts from the feet position plus standing eye height. */
    public static View find(Level level, Vec3 feet, Vec3 viewer) {
        Vec3 eye = feet.add(0.0D, PoseSupport.EYE_HEIGHT, 0.0D);
        BlockPos origin = BlockPos.containing(feet);
        if (!level.isLoaded(origin)
                || level.getHeight(
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                origin.getX(),
                origin.getZ()) > feet.y + 3.0D) return null;
        float viewerYaw = PoseSupport.yawTowards(eye, viewer);
        View best = null;
        for (int i = 0; i < 8; i++) {
            float candidate = viewerYaw + 90.0F + i * (360.0F / 8.0F);
            // Skip headings that face the viewer.
            if (Math.abs(Mth.wrapDegrees(candidate - viewerYaw)) < 90.0F) continue;
            int water = 0, trees = 0, sheerDown = 0, rise = 0, landmarks = 0;
            Vec3 feature = null; double featureMerit = -1.0D;
            for (int fan = -1; fan <= 1; fan++) {
                double yaw = Math.toRadians(candidate + fan * 20);
                // Yaw 0 points toward +z and yaw 90° toward -x.
                Vec3 dir = new Vec3(-Math.sin(yaw), 0.0D, Math.cos(yaw));
                for (int d = 16; d <= 48; d += 16) {
                    BlockPos column = BlockPos.containing(eye.add(dir.scale(d)));
                    if (!level.isLoaded(column)) continue;
                    int y = level.getHeight(
                            Heightmap.Types.MOTION_BLOCKING,
                            column.getX(),
                            column.getZ());
                    BlockPos below = new BlockPos(column.getX(), y - 1, column.getZ());
                    // below is the topmost motion-blocking block in the column; center is the
                    // point one block above its center, used as a target for both sight tests and
                    // focus.
                    Vec3 center = Vec3.atCenterOf(below).add(0, 1, 0);
                    if (!visible(level, eye, center)) continue;
                    landmarks++;
                    BlockState state = level.getBlockState(below);
                    boolean isWater = state.getFluidState().is(FluidTags.WATER);
                    boolean isTree = state.is(BlockTags.LEAVES)
                            || state.is(BlockTags.LOGS);
                    water += isWater ? 1 : 0;
                    trees += isTree ? 1 : 0;
                    // Drops and rises count only when they are at least 8 blocks from the feet
                    // height.
                    sheerDown += feet.y - y >= 8 ? 1 : 0;
                    rise += y - feet.y >= 8 ? 1 : 0;
                    // Merit is 3 for water or 2 for trees, plus the height difference divided by
                    // 12 (capped at 2), plus 0.5 on the centre ray. A tree sample 18 blocks down
                    // on the centre ray scores 2 + 1.5 + 0.5 = 4.0.
                    double merit = (isWater ? 3 : isTree ? 2 : 0)
                            + Math.min(2.0D, Math.abs(feet.y - y) / 12.0D)
                            + (fan == 0 ? 0.5D : 0.0D);
                    if (merit > featureMerit) { feature = center; featureMerit = merit; }
                }
            }
            String kind = classify(water, trees, sheerDown, rise);
            if (kind == null || feature == null) continue;
            // Score grows with matched features and visible samples.
            double score = (Math.min(1.0D, (water + trees + sheerDown + rise) / 9.0D)) * landmarks / 9.0D;
            float yaw = PoseSupport.yawTowards(eye, feature);
            // Reject foci that lie too close to the viewer's direction.
            if (Math.abs(Mth.wrapDegrees(yaw - viewerYaw)) < 80.0F) continue;
            float pitch = (float) -Math.toDegrees(Math.atan2(feature.y - eye.y,
                    Math.hypot(feature.x - eye.x, feature.z - eye.z)));
            // The strict comparison keeps the earlier heading on ties.
            if (best == null || score > best.score()) best = new View(feature, yaw, pitch, score, kind);
        }
        return best;
    }

    private static boolean visible(Level level, Vec3 eye, Vec3 target) {
        Vec3 d = target.subtract(eye);
        // The ray is sampled about every 4 blocks and every point must be loaded before clip is
        // called. The target then counts as visible if the first hit lies within 1.5 blocks of it.
        int samples = (int) Math.ceil(d.length() / 4.0D);
        for (int i = 0; i <= samples; i++) {
            if (!level.isLoaded(BlockPos.containing(eye.add(d.scale((double) i / samples))))) return false;
        }
        return level.clip(BlockSightline.between(eye, target)).getLocation().distanceTo(target) < 1.5D;
    }
}
