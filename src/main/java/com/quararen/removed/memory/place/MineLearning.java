/*
 * Decides each sample whether a player stands in excavated space and then updates that player's
 * trip state. MineSurvey scans the space around the feet through a level-backed view, and
 * convincing excavation adds a "mine" landmark unless a validated one already covers the spot.
 * Nearby validated mine landmarks also count as being in a mine, and a validated bed where someone
 * has slept becomes the home target. Both go into a per-player MineJourney and HomeApproach held
 * in a static session map, which phase and returningHome read back.
 */
package com.quararen.removed.memory.place;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** Learns mine markers from excavated space and tracks each player's trip away from a mine toward home. */
public final class MineLearning {
    private MineLearning() {}

    private record Session(ResourceKey<Level> dimension, MineJourney journey, HomeApproach approach) {}

    /**
     * Plain HashMap keyed by player UUID; entries stay until forget or clear is called, or are
     * replaced on a dimension change.
     */
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();
    private static final Set<Block> ORES = Set.of(
            Blocks.COAL_ORE, Blocks.DEEPSLATE_COAL_ORE, Blocks.IRON_ORE, Blocks.DEEPSLATE_IRON_ORE,
            Blocks.COPPER_ORE, Blocks.DEEPSLATE_COPPER_ORE, Blocks.GOLD_ORE, Blocks.DEEPSLATE_GOLD_ORE,
            Blocks.REDSTONE_ORE, Blocks.DEEPSLATE_REDSTONE_ORE, Blocks.LAPIS_ORE, Blocks.DEEPSLATE_LAPIS_ORE,
            Blocks.DIAMOND_ORE, Blocks.DEEPSLATE_DIAMOND_ORE, Blocks.EMERALD_ORE, Blocks.DEEPSLATE_EMERALD_ORE,
            Blocks.NETHER_GOLD_ORE, Blocks.NETHER_QUARTZ_ORE, Blocks.ANCIENT_DEBRIS);

    /**
     * A block counts as excavated material only if it is not known to be player-placed and is
     * overworld or nether base stone or one of the listed ores.
     */
    public static boolean excavationBlock(BlockState state, boolean knownPlaced) {
        return !knownPlaced && (state.is(BlockTags.BASE_STONE_OVERWORLD) || state.is(BlockTags.BASE_STONE_NETHER)
                || ORES.contains(state.getBlock()));
    }

    public static void clear() { SESSIONS.clear(); }

    public static void forget(UUID player) { SESSIONS.remove(player); }

    public static MineJourney.Phase phase(ServerPlayer player) {
        Session s = SESSIONS.get(player.getUUID());
        // A session left in another dimension reports NONE instead of its stale phase.
        return s != null && (s.dimension().equals(player.level().dimension()))
            ? s.journey().phase() : MineJourney.Phase.NONE;
    }

    public static boolean returningHome(ServerPlayer player, long now) {
        Session s = SESSIONS.get(player.getUUID());
        return s != null && s.dimension().equals(player.level().dimension())
            && (s.approach().active(now) || s.journey().phase() == MineJourney.Phase.TOWARD_HOME);
    }

    public static void sample(ServerPlayer player, PlaceMap map, long now) {
        ServerLevel level = player.level();
        BlockPos feet = player.blockPosition();
        // Reuses the session only in the same dimension; otherwise a new journey and approach
        // start from scratch.
        Session session = SESSIONS.compute(player.getUUID(), (id, old) -> old != null
            && old.dimension().equals(level.dimension()) ? old : new Session(level.dimension(), new MineJourney(), new HomeApproach()));
        MineSurvey.Result chamber = MineSurvey.scan(feet, view(level));
        List<BlockPos> candidates = MineSurvey.excavation(chamber,
                map.rooms().sitesNear(level.dimension(), feet, MineDefaults.RADIUS + 1));
        boolean mine = MineSurvey.convincing(candidates);
        if (mine) {
            double cx = candidates.stream().mapToInt(Vec3i::getX).average().orElse(feet.getX());
            double cy = candidates.stream().mapToInt(Vec3i::getY).average().orElse(feet.getY());
            double cz = candidates.stream().mapToInt(Vec3i::getZ).average().orElse(feet.getZ());
            // Picks the floor cell closest in 3D to the candidates' centroid, where that cell or
            // the one above it is itself a candidate; ties go to BlockPos.asLong order, and with
            // no match the feet are used.
            BlockPos floorPos = chamber.floor().stream().filter(pos -> candidates.contains(pos) || candidates.contains(pos.above()))
                    .min(Comparator.comparingDouble((BlockPos pos) -> Math.pow(pos.getX() - cx, 2) + Math.pow(pos.getY() - cy, 2) + Math.pow(pos.getZ() - cz, 2))
                        .thenComparingLong(BlockPos::asLong)).orElse(feet);
            // The marker is placed on the block below the chosen floor cell, and its block
            // registry id is recorded with it.
            BlockPos anchor = floorPos.below();
            // An existing mine landmark within MARKER_SPACING counts only if its standing cell is
            // in the current scan and PlaceSurvey.validate accepts it, which prevents a second
            // marker right next to it.
            boolean covered = map.nearby(level.dimension(), anchor, MineDefaults.MARKER_SPACING, 8, Set.of("mine"))
                    .stream().anyMatch(mark -> chamber.floor().contains(mark.pos().above()) && PlaceSurvey.validate(level, map, mark, now));
            if (!covered) map.observe(level.dimension(), anchor, "mine",
                    BuiltInRegistries.BLOCK.getKey(level.getBlockState(anchor).getBlock()).toString(), now);
        }
        boolean nearby = mine;
        // Known mine landmarks whose standing cell lies in this scan's floor also mark the player
        // as in a mine, even when the current excavation is not convincing.
        for (PlaceLandmark mark : map.nearby(level.dimension(), feet, MineDefaults.RADIUS + 1, 32, Set.of("mine"))) {
            if (chamber.floor().contains(mark.pos().above()) && PlaceSurvey.validate(level, map, mark, now)) nearby = true;
        }
        // Home is the first bed landmark in range whose activity site records at least one "sleep"
        // action and that still validates; otherwise null.
        BlockPos home = map.nearby(level.dimension(), feet, MineDefaults.HOME_RADIUS, 16, Set.of("bed")).stream().filter(mark -> {
            ActivitySite site = map.rooms().site(mark.dimension(), mark.pos());
            return site != null && site.actions().getOrDefault("sleep", 0L) > 0L;
        }).filter(mark -> PlaceSurvey.validate(level, map, mark, now)).findFirst().map(PlaceLandmark::pos).orElse(null);
        // A scan is conclusive when it has no unknown cells and is either not limited or has sky
        // visible above the player's head.
        boolean conclusive = !chamber.unknown() && (!chamber.limited() || level.canSeeSky(feet.above()));
        session.journey().sample(feet, now, nearby, conclusive, home);
        // While the player counts as in a mine, or the scan is unknown, the approach gets a null
        // destination, which makes HomeApproach start over.
        session.approach().sample(feet, !nearby && !chamber.unknown() ? home : null, now);
    }

    public static MineSurvey.View view(ServerLevel level) {
        return new MineSurvey.View() {
            @Override public MineSurvey.Space clear(BlockPos p) {
                // Unloaded positions report UNKNOWN instead of loading chunks; open means no fluid
                // and an empty collision shape.
                if (!level.isLoaded(p)) return MineSurvey.Space.UNKNOWN;
                BlockState s = level.getBlockState(p);
                return s.getFluidState().isEmpty() && s.getCollisionShape(level, p).isEmpty()
                    ? MineSurvey.Space.OPEN : MineSurvey.Space.BLOCKED;
            }
            @Override public MineSurvey.Space floor(BlockPos p) {
                // A standing spot needs a motion-blocking block below and two open cells, at p and
                // above it; if any of the three is unloaded the result is UNKNOWN.
                if (!level.isLoaded(p.below()) || !level.isLoaded(p) || !level.isLoaded(p.above())) return MineSurvey.Space.UNKNOWN;
                return level.getBlockState(p.below()).blocksMotion() && clear(p) == MineSurvey.Space.OPEN
                    && clear(p.above()) == MineSurvey.Space.OPEN ? MineSurvey.Space.OPEN : MineSurvey.Space.BLOCKED;
            }
        };
    }
}
