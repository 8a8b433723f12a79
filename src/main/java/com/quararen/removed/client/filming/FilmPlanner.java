/*
 * Builds a filming plan from a terrain height profile. The plan has a trail of distance+1 points
 * one block apart along z, and one shot per beat giving the actor's start, walk, exit and focus.
 * heights holds the trail heights first and then one height per beat; any other length is
 * rejected. Every actor and trail point must pass safe. Otherwise stage returns a null plan with a
 * waiting reason, whether the cause is an unloaded chunk or unsuitable ground. covered and
 * eyesClear are sight checks from the player's camera or eye.
 */
package com.quararen.removed.client.filming;

import com.quararen.removed.filming.FilmRoute;
import com.quararen.removed.filming.FilmSetLayout;
import com.quararen.removed.vanish.LosBreakFinder;
import com.quararen.removed.vanish.VanishViewer;
import com.quararen.removed.world.GroundSnap;
import com.quararen.removed.world.SightingClipContext;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

final class FilmPlanner {
    /**
     * cue is the trail distance at which the beat's cue point lies. focus is where the actor
     * looks. reacts is copied from the layout for that beat.
     */
    record Shot(double cue, int side, Vec3 start, List<Vec3> walk, Vec3 focus, List<Vec3> exit, boolean reacts) {}
    record Plan(FilmRoute route, List<Shot> shots, Vec3 reveal) {}
    record Result(Plan plan, String reason) {}

    static Result stage(Minecraft mc, int distance, BlockPos origin, int[] heights) {
        // The expected length is distance+1+BEATS. For distance 40 that is 41 trail heights
        // followed by one entry per beat.
        if (heights.length != distance + 1 + FilmSetLayout.BEATS) return new Result(null, "invalid terrain profile");
        var points = new ArrayList<Vec3>();
        Vec3 startPoint = FilmSetLayout.start(origin);
        // Trail point z uses heights[z]. Feet sit one block above that height, and x is moved to
        // the block center by +0.5.
        for (int z = 0; z <= distance; z++) points.add(new Vec3(
                origin.getX() + FilmSetLayout.pathX(distance, FilmSetLayout.START_Z + z) + 0.5,
                heights[z] + 1, startPoint.z + z));
        FilmRoute route = new FilmRoute(points);
        var shots = new ArrayList<Shot>();
        for (int beat = 0; beat < FilmSetLayout.BEATS; beat++) {
            Vec3 actor = FilmSetLayout.sightingStart(origin, distance, beat);
            // The beat's height sits after the trail entries, at distance+1+beat.
            Vec3 start = new Vec3(actor.x, heights[distance + 1 + beat] + 1, actor.z);
            var walk = new ArrayList<Vec3>();
            // A watching beat stands still with an empty walk; its two steps are used only as the
            // exit.
            int steps = FilmSetLayout.watches(beat) ? 2 : FilmSetLayout.walkLength(beat);
            for (int z = 1; z <= steps; z++) walk.add(start.add(0, 0, z));
            // Actor spots are checked before the trail, so the actor message takes precedence.
            if (!safe(mc.level, start) || walk.stream().anyMatch(p -> !safe(mc.level, p)))
                return new Result(null, "waiting for forest actor chunks");
            shots.add(new Shot(route.distanceAt(FilmSetLayout.cue(distance, beat)),
                    FilmSetLayout.side(beat), start,
                    FilmSetLayout.watches(beat) ? List.of() : List.copyOf(walk),
                    start.add(0, 1.62, 8), List.copyOf(walk), FilmSetLayout.reacts(beat)));
        }
        if (points.stream().anyMatch(p -> !safe(mc.level, p)))
            return new Result(null, "waiting for trail chunks");
        // The reveal is trail index distance-14, so distance must be at least 14.
        return new Result(new Plan(route, List.copyOf(shots), points.get(distance - 14)), "forest ready");
    }

    static boolean covered(Minecraft mc, Vec3 feet) {
        // True when the feet are not exposed to a single viewer built from the camera position and
        // the player's view direction.
        return !LosBreakFinder.isExposedToAny(mc.level,
                List.of(new VanishViewer(mc.gameRenderer.mainCamera().position(), mc.player.getViewVector(1), 55)),
                feet, mc.player);
    }

    /**
     * Accepts a standing spot only when its support block is loaded, there is standing room, and
     * the floor is solid, not foliage, fluid or hazard.
     */
    static boolean safe(Level level, Vec3 feet) {
        BlockPos support = GroundSnap.supportPos(feet.x, feet.y, feet.z);
        if (!level.isLoaded(support) || !GroundSnap.hasStandingRoom(level, feet.x, feet.y, feet.z)) return false;
        BlockState floor = level.getBlockState(support);
        if (floor.isAir() || floor.is(BlockTags.LEAVES) || floor.is(BlockTags.LOGS)
                || floor.is(Blocks.MAGMA_BLOCK) || floor.is(Blocks.CAMPFIRE)
                || floor.is(Blocks.SOUL_CAMPFIRE) || floor.is(Blocks.CACTUS) || !floor.getFluidState().isEmpty()) return false;
        // Checks every block that overlaps a 0.58-wide, 1.8-tall box around the feet. Any unloaded
        // block, fluid or listed hazard rejects the spot.
        for (BlockPos pos : BlockPos.betweenClosed(BlockPos.containing(feet.x - .29, feet.y, feet.z - .29),
                BlockPos.containing(feet.x + .29, feet.y + 1.8, feet.z + .29))) {
            if (!level.isLoaded(pos)) return false;
            BlockState state = level.getBlockState(pos);
            if (!state.getFluidState().isEmpty() || state.is(Blocks.FIRE) || state.is(Blocks.SOUL_FIRE)
                    || state.is(Blocks.SWEET_BERRY_BUSH) || state.is(Blocks.POWDER_SNOW)
                    || state.is(Blocks.COBWEB) || state.is(Blocks.WITHER_ROSE)) return false;
        }
        return true;
    }

    static boolean clear(Level level, Vec3 eye, Vec3 target) {
        // True only when the ray hits nothing under the sighting clip rules.
        return level.clip(new SightingClipContext(eye, target,
                CollisionContext.empty())).getType() == HitResult.Type.MISS;
    }

    static boolean eyesClear(Minecraft mc, Vec3 feet) {
        Vec3 eye = mc.player.getEyePosition();
        Vec3 delta = feet.subtract(eye);
        // A horizontal offset of 0.23 blocks, perpendicular to the line of sight. Both rays, to
        // the left and right sides at eye height, must be clear.
        Vec3 side = new Vec3(-delta.z, 0, delta.x).normalize().scale(.23);
        return clear(mc.level, eye, feet.add(side).add(0, 1.62, 0))
                && clear(mc.level, eye, feet.subtract(side).add(0, 1.62, 0));
    }
}
