/*
 * Walks outward from a seed position over floor that a View reports as open, stepping sideways or
 * one block up or down, and collects every reached position into a Result. Floor answers are
 * cached per position for one scan, while headroom is asked fresh for each climb or drop. The
 * unknown and limited flags tell callers whether the answer may be incomplete. excavation keeps
 * mining sites on or just above that floor, and convincing tests whether those sites are numerous
 * and spread out enough.
 */
package com.quararen.removed.memory.place;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/**
 * Bounded flood fill over walkable floor around a seed, reporting unknown
 * space and whether the search hit its range or step limit.
 */
public final class MineSurvey {
    private MineSurvey() {
    }

    public enum Space { OPEN, BLOCKED, UNKNOWN }

    public interface View {
        Space floor(BlockPos pos);
        Space clear(BlockPos pos);
    }

    public record Result(Set<BlockPos> floor, boolean unknown, boolean limited) {
    }

    public static Result scan(BlockPos seed, View view) {
        final var pending = new ArrayDeque<BlockPos>();
        final var visited = new HashSet<BlockPos>();
        final var checked = new HashMap<BlockPos, Space>();
        var initial = view.floor(seed);
        if (initial != Space.OPEN)
            return new Result(Set.of(), initial == Space.UNKNOWN, false);
        pending.add(seed); visited.add(seed); checked.put(seed, initial);
        boolean unknown = false, limited = false;
        // Counts expansions, not discoveries, so positions still queued when it runs out mark the
        // result as limited in the final return.
        int admitted = MineDefaults.NODES;
        while (!pending.isEmpty() && admitted-- > 0) {
            var pos = pending.removeFirst();
            for (var direction : Direction.Plane.HORIZONTAL)
                for (var verticalStep : new int[] {0, 1, -1}) {
                    // Each expansion probes twelve candidates: four horizontal directions, each at
                    // the same height, one block up and one block down.
                    var neighbour = pos.relative(direction).offset(0, verticalStep, 0);
                    // Squared Euclidean distance from the seed is compared with the squared
                    // radius, which avoids a square root; a candidate skipped here also sets
                    // limited.
                    if (neighbour.distSqr(seed) > MineDefaults.RADIUS * MineDefaults.RADIUS) { limited = true; continue; }
                    var floor = checked.computeIfAbsent(neighbour, view::floor);
                    if (floor == Space.UNKNOWN) unknown = true;
                    if (floor != Space.OPEN) continue;
                    // A level step needs no headroom check. Climbing from (0,64,0) to (1,65,0)
                    // checks (0,66,0) above the current position; dropping to (1,63,0) checks
                    // (1,65,0) above the lower neighbour.
                    var headroom = verticalStep == 0 ? Space.OPEN : view.clear(
                            (verticalStep > 0 ? pos : neighbour).above(2));
                    if (headroom == Space.UNKNOWN) unknown = true;
                    // visited.add doubles as the duplicate test, so each position is queued at
                    // most once.
                    if (headroom == Space.OPEN && visited.add(neighbour)) pending.addLast(neighbour);
                }
        }
        return new Result(Set.copyOf(visited), unknown, limited || !pending.isEmpty());
    }

    /** Mining sites that lie on the surveyed floor or directly above it. */
    public static List<BlockPos> excavation(Result survey, Collection<ActivitySite> sites) {
        // A site counts when its "mining" action count is positive and it stands on a surveyed
        // floor position or one block above one; duplicate positions are removed.
        return sites.stream()
                .filter(site -> site.actions().getOrDefault("mining", 0L) > 0)
                .map(ActivitySite::pos)
                .filter(pos -> survey.floor().contains(pos) || survey.floor().contains(pos.below()))
                .distinct().toList();
    }

    /** At least eight distinct positions spanning three or more blocks along some axis. */
    public static boolean convincing(Collection<BlockPos> excavated) {
        // Duplicates are removed before the size check, so repeated positions cannot make up the
        // minimum.
        if (new HashSet<>(excavated).size() < MineDefaults.MIN_EXCAVATED) return false;
        int minX = Integer.MAX_VALUE, minY = minX, minZ = minX;
        int maxX = Integer.MIN_VALUE, maxY = maxX, maxZ = maxX;
        for (var pos : excavated) {
            minX = Math.min(minX, pos.getX()); maxX = Math.max(maxX, pos.getX());
            minY = Math.min(minY, pos.getY()); maxY = Math.max(maxY, pos.getY());
            minZ = Math.min(minZ, pos.getZ()); maxZ = Math.max(maxZ, pos.getZ());
        }
        // Span is max minus min, so positions at x=0 and x=2 span 2 on that axis; only the widest
        // axis has to reach MIN_SPAN.
        return Math.max(maxX - minX, Math.max(maxZ - minZ, maxY - minY)) >= MineDefaults.MIN_SPAN;
    }
}
