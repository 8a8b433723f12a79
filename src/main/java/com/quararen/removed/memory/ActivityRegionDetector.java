/*
 * Turns a player's nearby heatmap cells into at most MAX_REGIONS classified regions. detect takes
 * the strongest cells within 12 chunks of the player as seeds and joins seeds lying within
 * REGION_CLUSTER_RADIUS chunks of each other into clusters. It then handles the clusters from
 * highest to lowest total score. For each cluster, probeCluster reads a bounded number of blocks
 * from loaded chunks into a ProbeSignals tally. classify maps that tally, the sea level and the
 * cluster's recency to a RegionKind, and only the first home-like cluster in score order becomes
 * HOME.
 */
package com.quararen.removed.memory;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.AbstractChestBlock;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.FarmlandBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Groups top heatmap cells into clusters and classifies each cluster using deterministic
 * probe rules (beds, crafting tables, farmland, bounded yLevel checks).
 */
public final class ActivityRegionDetector {

    private static final int MAX_REGIONS = MemoryDefaults.REGIONS_MAX_PER_PLAYER;
    /**
     * Seeds farther than this many chunks from the player's chunk, in Chebyshev distance, are
     * ignored.
     */
    private static final int NEARBY_CHUNK_RADIUS = 12;
    private static final double SEED_MIN_EFFECTIVE_SCORE = MemoryDefaults.REGION_SEED_MIN_SCORE;
    private static final int MAX_BLOCK_PROBES = MemoryDefaults.REGION_CLASSIFY_BLOCK_BUDGET;
    /**
     * Blocks at or below sea level minus this count as deep samples; with sea level 63 that is y
     * 39.
     */
    private static final int MINE_SEA_LEVEL_DELTA = 24;
    private static final long RECENT_ACTIVITY_TICKS = 6_000L;

    private ActivityRegionDetector() {
    }

    public static List<ActivityRegion> detect(
            ActivityHeatmap heatmap,
            ServerLevel level,
            long gameTime,
            BlockPos playerPos
    ) {
        Objects.requireNonNull(heatmap, "heatmap");
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(playerPos, "playerPos");

        ChunkPos playerChunk = ChunkPos.containing(playerPos);
        List<ActivityHeatmap.Entry> seeds = collectSeeds(heatmap, level, gameTime, playerChunk);
        if (seeds.isEmpty()) {
            return List.of();
        }

        List<Cluster> clusters = clusterSeeds(seeds, gameTime);
        // Clusters are handled in descending summed score, so the strongest home-like cluster
        // claims HOME and the region cap drops the weakest clusters.
        clusters.sort(Comparator.comparingDouble((Cluster cluster) -> cluster.score).reversed());

        List<ActivityRegion> regions = new ArrayList<>(Math.min(clusters.size(), MAX_REGIONS));
        boolean assignedHome = false;
        for (Cluster cluster : clusters) {
            if (regions.size() >= MAX_REGIONS) {
                break;
            }
            ProbeSignals signals = probeCluster(level, cluster);
            ActivityRegion.RegionKind kind = classify(cluster, signals, level.getSeaLevel(), gameTime, assignedHome);
            if (kind == ActivityRegion.RegionKind.HOME) {
                assignedHome = true;
            }
            // Each region is stamped with the detection time, not with the cluster's newest touch.
            regions.add(new ActivityRegion(
                    kind,
                    level.dimension(),
                    cluster.center,
                    cluster.radiusChunks,
                    cluster.score,
                    gameTime
            ));
        }
        return List.copyOf(regions);
    }

    private static List<ActivityHeatmap.Entry> collectSeeds(
            ActivityHeatmap heatmap,
            ServerLevel level,
            long gameTime,
            ChunkPos playerChunk
    ) {
        List<ActivityHeatmap.Entry> seeds = new ArrayList<>();
        // Only the 128 highest-scoring cells of the dimension are read before the distance filter,
        // so strong far cells can take slots from weaker nearby ones.
        for (ActivityHeatmap.Entry entry : heatmap.topEntries(level.dimension(), 128, gameTime)) {
            double score = ActivityHeatmap.effectiveScore(entry, gameTime);
            if (score < SEED_MIN_EFFECTIVE_SCORE) {
                continue;
            }
            if (chebyshev(entry.pos(), playerChunk) > NEARBY_CHUNK_RADIUS) {
                continue;
            }
            seeds.add(entry);
        }
        // Orders seeds strongest first, so each cluster starts from the strongest seed not yet
        // used.
        seeds.sort(Comparator.comparingDouble(entry ->
                -ActivityHeatmap.effectiveScore(entry, gameTime)));
        return seeds;
    }

    /**
     * Single-link grouping: a seed joins a cluster when it is within REGION_CLUSTER_RADIUS chunks
     * of any member, so chains can stretch a cluster past that radius. With a radius of 2, seeds
     * at x 0, 2 and 4 form one cluster. The list acts as a stack; visiting order does not change
     * membership.
     */
    private static List<Cluster> clusterSeeds(List<ActivityHeatmap.Entry> seeds, long gameTime) {
        int n = seeds.size();
        boolean[] used = new boolean[n];
        List<Cluster> clusters = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            if (used[i]) {
                continue;
            }
            List<ActivityHeatmap.Entry> members = new ArrayList<>();
            List<Integer> queue = new ArrayList<>();
            queue.add(i);
            // Marking a seed used when it is queued, not when it is visited, keeps it from being
            // queued twice.
            used[i] = true;
            while (!queue.isEmpty()) {
                int idx = queue.remove(queue.size() - 1);
                ActivityHeatmap.Entry current = seeds.get(idx);
                members.add(current);
                for (int j = 0; j < n; j++) {
                    if (used[j]) {
                        continue;
                    }
                    if (chebyshev(current.pos(), seeds.get(j).pos()) <= MemoryDefaults.REGION_CLUSTER_RADIUS) {
                        used[j] = true;
                        queue.add(j);
                    }
                }
            }
            clusters.add(Cluster.fromMembers(members, gameTime));
        }
        return clusters;
    }

    /**
     * One budget of MAX_BLOCK_PROBES reads is shared by the whole cluster, and chunks nearest the
     * centre go first, so outer chunks of a large cluster may get no samples.
     */
    private static ProbeSignals probeCluster(ServerLevel level, Cluster cluster) {
        ProbeSignals signals = new ProbeSignals();
        int budget = MAX_BLOCK_PROBES;
        int seaLevel = level.getSeaLevel();

        List<ChunkPos> probeChunks = new ArrayList<>(cluster.members);
        probeChunks.sort(Comparator.comparingInt(chunk -> chebyshev(chunk, cluster.center)));

        for (ChunkPos chunk : probeChunks) {
            if (budget <= 0) {
                break;
            }
            // Unloaded chunks are skipped and spend no budget.
            if (!level.hasChunk(chunk.x(), chunk.z())) {
                continue;
            }
            int midX = chunk.getMiddleBlockX();
            int midZ = chunk.getMiddleBlockZ();
            int surfaceY = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, midX, midZ);

            // Surface & shallow (standing/built height first).
            int[] surfaceOffsets = {0, -1, 1, -2};
            for (int dy : surfaceOffsets) {
                if (budget <= 0) {
                    break;
                }
                int y = surfaceY + dy;
                if (y < level.getMinY() || y > level.getMaxY()) {
                    continue;
                }
                budget = sampleBlock(level, midX, y, midZ, signals, budget);
            }

            // Bounded descent toward mine depth (one sample every few blocks).
            int step = Math.max(4, (surfaceY - (seaLevel - MINE_SEA_LEVEL_DELTA)) / 4);
            for (int y = surfaceY - step; y >= level.getMinY() && budget > 0; y -= step) {
                budget = sampleBlock(level, midX, y, midZ, signals, budget);
                // ySamples counts every sample taken for the cluster so far, surface ones
                // included.
                if (y < seaLevel - MINE_SEA_LEVEL_DELTA && signals.ySamples >= 4) {
                    break;
                }
            }

            // Horizontal cardinal neighbours for beds/farmland/placed craft stations.
            int[][] offsets = {{4, 0}, {-4, 0}, {0, 4}, {0, -4}};
            for (int[] off : offsets) {
                if (budget <= 0) {
                    break;
                }
                int x = midX + off[0];
                int z = midZ + off[1];
                // A neighbour in an unloaded chunk is skipped before its surface height is read.
                if (!level.hasChunk(x >> 4, z >> 4)) {
                    continue;
                }
                int sy = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
                budget = sampleBlock(level, x, sy, z, signals, budget);
                if (budget <= 0) {
                    break;
                }
                budget = sampleBlock(level, x, sy - 1, z, signals, budget);
            }
        }
        return signals;
    }

    /**
     * Returns the remaining budget; with no budget left or an unloaded chunk, it reads nothing and
     * returns the budget unchanged. Each read adds its y to the height tally, and to deepSamples
     * when at or below sea level minus 24, even when the block matches no category.
     */
    private static int sampleBlock(ServerLevel level, int x, int y, int z, ProbeSignals signals, int budget) {
        if (budget <= 0) {
            return budget;
        }
        if (!level.hasChunk(x >> 4, z >> 4)) {
            return budget;
        }
        BlockPos pos = new BlockPos(x, y, z);
        BlockState state = level.getBlockState(pos);
        budget--;
        signals.ySum += y;
        signals.ySamples++;
        if (y <= level.getSeaLevel() - MINE_SEA_LEVEL_DELTA) {
            signals.deepSamples++;
        }
        classifyBlock(state, signals);
        return budget;
    }

    /**
     * Checks run in a fixed order and the first match wins, so a block adds to at most one
     * category. Beds, crafting tables, furnaces and chests also add to homeSignals; farmland and
     * crops add only to farmSignals.
     */
    private static void classifyBlock(BlockState state, ProbeSignals signals) {
        if (state.getBlock() instanceof BedBlock || state.is(BlockTags.BEDS)) {
            signals.beds++;
            signals.homeSignals++;
            return;
        }
        if (state.is(Blocks.CRAFTING_TABLE)) {
            signals.craftingTables++;
            signals.homeSignals++;
            return;
        }
        if (state.getBlock() instanceof AbstractFurnaceBlock) {
            signals.furnaces++;
            signals.homeSignals++;
            return;
        }
        if (state.getBlock() instanceof AbstractChestBlock || state.is(Blocks.ENDER_CHEST)) {
            signals.chests++;
            signals.homeSignals++;
            return;
        }
        if (state.getBlock() instanceof FarmlandBlock || state.is(Blocks.FARMLAND)) {
            signals.farmSignals++;
            return;
        }
        if (state.getBlock() instanceof CropBlock || state.is(BlockTags.CROPS)) {
            signals.farmSignals++;
        }
    }

    /**
     * The first rule that holds decides. Take sea level 63 and a cluster with no home or farm
     * blocks: it is MINE with three or more samples at y 39 or lower, or with an average of at
     * most 39 over three or more samples. Otherwise it is CURRENT_EXPLORATION_AREA if recent and
     * scoring at least 1.5 times the seed minimum. Failing that, it is MINE when the average is
     * below 55 (63 - 24 / 3), else UNKNOWN_HIGH_ACTIVITY_REGION. With no samples the average is
     * NaN and the average rules are skipped.
     */
    private static ActivityRegion.RegionKind classify(
            Cluster cluster,
            ProbeSignals signals,
            int seaLevel,
            long gameTime,
            boolean assignedHome
    ) {
        // A single bed is enough, as are two home blocks of any kind.
        boolean homeLike = signals.beds > 0
                || signals.homeSignals >= 2
                || (signals.craftingTables > 0 && (signals.furnaces > 0 || signals.chests > 0));

        if (homeLike) {
            return assignedHome ? ActivityRegion.RegionKind.SECONDARY_BASE : ActivityRegion.RegionKind.HOME;
        }
        if (signals.farmSignals >= 2) {
            return ActivityRegion.RegionKind.FARM;
        }
        double avgY = signals.ySamples > 0
                ? (double) signals.ySum / (double) signals.ySamples
                : Double.NaN;
        boolean lowStructure = signals.homeSignals == 0 && signals.farmSignals == 0;
        if (lowStructure && signals.deepSamples >= 3) {
            return ActivityRegion.RegionKind.MINE;
        }
        if (!Double.isNaN(avgY) && signals.ySamples >= 3 && lowStructure
                && avgY <= seaLevel - MINE_SEA_LEVEL_DELTA) {
            return ActivityRegion.RegionKind.MINE;
        }
        // A newest touch later than gameTime gives a negative difference and still counts as
        // recent.
        boolean recent = (gameTime - cluster.newestTouch) <= RECENT_ACTIVITY_TICKS;
        if (recent && lowStructure && cluster.score >= SEED_MIN_EFFECTIVE_SCORE * 1.5D) {
            return ActivityRegion.RegionKind.CURRENT_EXPLORATION_AREA;
        }
        if (lowStructure && !Double.isNaN(avgY) && avgY < seaLevel - MINE_SEA_LEVEL_DELTA / 3) {
            return ActivityRegion.RegionKind.MINE;
        }
        return ActivityRegion.RegionKind.UNKNOWN_HIGH_ACTIVITY_REGION;
    }

    /**
     * Distance in chunks as the larger of the x and z differences, so diagonal neighbours are 1
     * apart.
     */
    private static int chebyshev(ChunkPos a, ChunkPos b) {
        return Math.max(Math.abs(a.x() - b.x()), Math.abs(a.z() - b.z()));
    }

    private static final class Cluster {
        final ChunkPos center;
        final int radiusChunks;
        final double score;
        final long newestTouch;
        final List<ChunkPos> members;

        private Cluster(ChunkPos center, int radiusChunks, double score, long newestTouch, List<ChunkPos> members) {
            this.center = center;
            this.radiusChunks = radiusChunks;
            this.score = score;
            this.newestTouch = newestTouch;
            this.members = members;
        }

        /**
         * The centre is the member with the highest effective score, with ties keeping the earlier
         * member. The radius is the largest Chebyshev distance from the centre to any member. The
         * score is the sum of the members' effective scores, so many weak cells can outrank one
         * strong cell.
         */
        static Cluster fromMembers(List<ActivityHeatmap.Entry> members, long gameTime) {
            ActivityHeatmap.Entry best = members.get(0);
            double bestScore = ActivityHeatmap.effectiveScore(best, gameTime);
            long newest = best.lastTouchedGameTime();
            double sumScore = 0.0D;
            Set<ChunkPos> positions = new HashSet<>(members.size());
            for (ActivityHeatmap.Entry entry : members) {
                double s = ActivityHeatmap.effectiveScore(entry, gameTime);
                sumScore += s;
                positions.add(entry.pos());
                if (s > bestScore) {
                    bestScore = s;
                    best = entry;
                }
                newest = Math.max(newest, entry.lastTouchedGameTime());
            }
            ChunkPos center = best.pos();
            int radius = 0;
            for (ChunkPos pos : positions) {
                radius = Math.max(radius, chebyshev(center, pos));
            }
            // Positions come from a HashSet, so their order is unspecified; probeCluster sorts
            // them by distance before use.
            return new Cluster(center, Math.max(radius, 0), sumScore, newest, List.copyOf(positions));
        }
    }

    /**
     * Mutable tally filled by sampleBlock and classifyBlock during one probeCluster call and read
     * once by classify.
     */
    private static final class ProbeSignals {
        int beds;
        int craftingTables;
        int furnaces;
        int chests;
        int homeSignals;
        int farmSignals;
        int ySamples;
        int deepSamples;
        long ySum;
    }
}
