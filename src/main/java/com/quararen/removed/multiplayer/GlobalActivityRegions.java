/*
 * Builds and queries group activity regions shared across players. aggregate turns every region of
 * every player into a seed and flood-fills seeds into connected groups, where two seeds connect
 * under canMerge. Each group becomes one GroupActivityRegion; the list is then sorted by
 * GLOBAL_ORDER and capped. The query methods read the list cached in the world state, or a
 * supplied list, and test each region in the same dimension against the chunk with a one-chunk
 * pad.
 */
package com.quararen.removed.multiplayer;

import com.quararen.removed.memory.ActivityRegion;
import com.quararen.removed.memory.GroupActivityRegion;
import com.quararen.removed.memory.HerobrineWorldState;
import com.quararen.removed.memory.PlayerMemory;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

/**
 * Folds per-player activity regions into {@link GroupActivityRegion}s: nearby
 * regions of the <em>same</em> kind and dimension collapse into one group
 * region when their centre distance is within their combined radii plus a
 * merge pad.
 */
public final class GlobalActivityRegions {
    private GlobalActivityRegions() {
    }

    /** Returns the group regions cached in {@code state}. */
    public static List<GroupActivityRegion> current(final HerobrineWorldState state) {
        Objects.requireNonNull(state, "state");
        return state.globalRegions();
    }

    /**
     * Builds a fresh global list from the supplied per-player memories.
     * Bounded to {@link MultiplayerDefaults#GLOBAL_REGIONS_MAX}.
     */
    public static List<GroupActivityRegion> aggregate(final Map<UUID, PlayerMemory> players, final long gameTime) {
        Objects.requireNonNull(players, "players");
        // Each region becomes its own seed, so a player with several regions contributes several
        // seeds that may land in one group.
        final List<Seed> seeds = collectSeeds(players);
        // With no regions there is nothing to merge, so an immutable empty list is returned.
        if (seeds.isEmpty()) return List.of();
        List<GroupActivityRegion> merged = mergeSeeds(seeds, gameTime);
        // Sorting must come before truncation so that the cap keeps the highest-priority groups.
        // For example, with 30 groups only the first 24 in GLOBAL_ORDER survive.
        merged.sort(GLOBAL_ORDER);
        // Bound the list.
        if (merged.size() > MultiplayerDefaults.GLOBAL_REGIONS_MAX) {
            merged = new ArrayList<>(merged.subList(0, MultiplayerDefaults.GLOBAL_REGIONS_MAX));
        }
        // The result is unmodifiable, so callers cannot change the list they are given.
        return List.copyOf(merged);
    }

    /**
     * True iff any global group region of at least {@link
     * MultiplayerDefaults#GROUP_CONGREGATION_MIN_PLAYERS} contributors in
     * {@code dimension} is near {@code chunk} (padded by
     * {@link MultiplayerDefaults#GLOBAL_REGION_NEAR_PAD_CHUNKS}).
     */
    public static boolean isGroupCongregationNear(final HerobrineWorldState state,
                                                  final ResourceKey<Level> dimension,
                                                  final ChunkPos chunk) {
        return isGroupCongregationNear(current(state), dimension, chunk);
    }

    public static boolean isGroupCongregationNear(final List<GroupActivityRegion> regions,
                                                  final ResourceKey<Level> dimension,
                                                  final ChunkPos chunk) {
        Objects.requireNonNull(regions, "regions");
        Objects.requireNonNull(dimension, "dimension");
        Objects.requireNonNull(chunk, "chunk");
        for (final GroupActivityRegion g : regions) {
            if (!g.dimension().equals(dimension)) continue;
            // contributorCount counts distinct players, so a group built from one player's several
            // regions never passes this minimum of two.
            if (g.contributorCount() < MultiplayerDefaults.GROUP_CONGREGATION_MIN_PLAYERS) continue;
            if (g.containsChunk(chunk, MultiplayerDefaults.GLOBAL_REGION_NEAR_PAD_CHUNKS)) return true;
        }
        return false;
    }

    /** Distinct players (max across matching group regions) near the chunk, or 0. */
    public static int groupPlayerCountNear(final HerobrineWorldState state,
                                           final ResourceKey<Level> dimension,
                                           final ChunkPos chunk) {
        return groupPlayerCountNear(current(state), dimension, chunk);
    }

    public static int groupPlayerCountNear(final List<GroupActivityRegion> regions,
                                           final ResourceKey<Level> dimension,
                                           final ChunkPos chunk) {
        Objects.requireNonNull(regions, "regions");
        Objects.requireNonNull(dimension, "dimension");
        Objects.requireNonNull(chunk, "chunk");
        // Unlike isGroupCongregationNear, there is no minimum contributor filter here, so a nearby
        // single-player region yields 1.
        int max = 0;
        for (final GroupActivityRegion g : regions) {
            if (!g.dimension().equals(dimension)) continue;
            if (g.containsChunk(chunk, MultiplayerDefaults.GLOBAL_REGION_NEAR_PAD_CHUNKS)) {
                // The counts are combined with max rather than a sum, because overlapping regions
                // can share the same players and a sum could count them twice.
                max = Math.max(max, g.contributorCount());
            }
        }
        return max;
    }

    // -----------------------------------------------------------------------
    // Merging (same region kind + same dimension + centres within
    // GLOBAL_REGION_MERGE_DISTANCE_CHUNKS + each region's own radius_chunks)
    // -----------------------------------------------------------------------

    private record Seed(UUID playerId, ActivityRegion region) {
        /**
         * The compact constructor rejects null fields before the record is stored.
         */
        Seed {
            Objects.requireNonNull(playerId, "playerId");
            Objects.requireNonNull(region, "region");
        }
    }

    private static List<Seed> collectSeeds(final Map<UUID, PlayerMemory> players) {
        final List<Seed> seeds = new ArrayList<>();
        for (final Map.Entry<UUID, PlayerMemory> e : players.entrySet()) {
            final UUID id = e.getKey();
            for (final ActivityRegion r : e.getValue().regions()) {
                seeds.add(new Seed(id, r));
            }
        }
        return seeds;
    }

    /** Flood fill over seeds: each group holds every seed reachable through a chain of direct merges. */
    private static List<GroupActivityRegion> mergeSeeds(final List<Seed> seeds, final long gameTime) {
        // The flood fill calls canMerge O(n²) times in the worst case.
        final int n = seeds.size();
        final boolean[] used = new boolean[n];
        final List<GroupActivityRegion> out = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            if (used[i]) continue;
            final List<Seed> members = new ArrayList<>();
            final List<Integer> queue = new ArrayList<>();
            queue.add(i);
            // Seeds are marked used when they are queued, not when they are taken out, so each
            // seed enters exactly one queue and one group.
            used[i] = true;
            while (!queue.isEmpty()) {
                // Taking from the end makes this depth-first, but the order does not change which
                // seeds end up in a group.
                final int idx = queue.remove(queue.size() - 1);
                final Seed current = seeds.get(idx);
                members.add(current);
                for (int j = 0; j < n; j++) {
                    if (used[j]) continue;
                    // Merging is tested against the seed being expanded, not the first seed, so
                    // membership is transitive. If A reaches B and B reaches C, C joins even when
                    // it is far from A.
                    if (canMerge(current.region, seeds.get(j).region)) {
                        used[j] = true;
                        queue.add(j);
                    }
                }
            }
            out.add(toGroupRegion(members, gameTime));
        }
        return out;
    }

    private static boolean canMerge(final ActivityRegion a, final ActivityRegion b) {
        if (a.kind() != b.kind() || !a.dimension().equals(b.dimension())) return false;
        // For example, radii 3 and 2 give a limit of 3 + 2 + 2 = 7. Centres (0,0) and (7,-4) merge
        // at distance 7, but (8,0) does not.
        final int limit = a.radiusChunks() + b.radiusChunks() + MultiplayerDefaults.GLOBAL_REGION_MERGE_DISTANCE_CHUNKS;
        return chebyshev(a.center(), b.center()) <= limit;
    }

    private static GroupActivityRegion toGroupRegion(final List<Seed> members, final long gameTime) {
        // Representative centre: the member region with the highest score.
        Seed best = members.get(0);
        double bestScore = best.region.score();
        // The loop revisits the first member, so its score is added exactly once, starting from 0.
        double sumScore = 0.0D;
        long newest = best.region.lastUpdatedGameTime();
        // The set removes duplicate players, so a player with two regions in the group counts as
        // one contributor.
        final Set<UUID> contributors = new HashSet<>(members.size());
        for (final Seed s : members) {
            final ActivityRegion r = s.region;
            sumScore += r.score();
            contributors.add(s.playerId);
            if (r.score() > bestScore) {
                bestScore = r.score();
                best = s;
            }
            newest = Math.max(newest, r.lastUpdatedGameTime());
        }
        final ChunkPos center = best.region.center();
        int radius = 0;
        for (final Seed s : members) {
            final ActivityRegion r = s.region;
            // The radius is measured from the chosen centre so that it covers each member's full
            // extent. For example, a centre at (0,0) and a member at (5,2) with radius 3 give 5 +
            // 3 = 8.
            radius = Math.max(radius, chebyshev(center, r.center()) + r.radiusChunks());
        }
        // Kind and dimension come from the best member, and every member shares them because each
        // merge step requires the same kind and dimension. The score is the sum of member scores,
        // and the timestamp is never earlier than gameTime.
        return new GroupActivityRegion(best.region.kind(), best.region.dimension(), center, radius,
                sumScore, Math.max(newest, gameTime), contributors.size());
    }

    /** More contributors first, then kind priority, then higher score. */
    private static final Comparator<GroupActivityRegion> GLOBAL_ORDER =
            Comparator.comparingInt(GroupActivityRegion::contributorCount).reversed()
                    .thenComparingInt(r -> kindRank(r.kind()))
                    .thenComparing(Comparator.comparingDouble(GroupActivityRegion::score).reversed());

    /**
     * A lower rank sorts earlier, so HOME groups lead among groups with equal contributor counts.
     * The switch has no default, so adding a new RegionKind constant without a case here fails to
     * compile.
     */
    private static int kindRank(final ActivityRegion.RegionKind kind) {
        return switch (kind) {
            case HOME -> 0;
            case SECONDARY_BASE -> 1;
            case FARM -> 2;
            case UNKNOWN_HIGH_ACTIVITY_REGION -> 3;
            case MINE -> 4;
            case CURRENT_EXPLORATION_AREA -> 5;
        };
    }

    /** Chessboard distance between two chunks. */
    private static int chebyshev(final ChunkPos a, final ChunkPos b) {
        // For example, (0,0) and (3,-5) are 5 apart, because the larger of the axis differences
        // wins.
        return Math.max(Math.abs(a.x() - b.x()), Math.abs(a.z() - b.z()));
    }
}
