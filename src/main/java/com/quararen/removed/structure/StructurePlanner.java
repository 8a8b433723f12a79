/*
 * Chooses where a piece of evidence of a given type may be placed near a player. Remembered
 * activity regions are filtered and ranked, chunks on square rings just outside each region are
 * sampled, and each loaded chunk is probed at several heights and facings. Every probe passes the
 * gates in evaluate, and survivors are scored and offered to a BestSites holder that keeps the top
 * underground and top surface candidate. One StructurePlanReport is passed through all calls; its
 * probe count is the shared budget that ends every loop at MAX_CANDIDATE_SAMPLES, and the search
 * also ends once the preferred candidate reaches GOOD_ENOUGH_SCORE.
 */
package com.quararen.removed.structure;

import com.quararen.removed.memory.ActivityRegion;
import com.quararen.removed.memory.HerobrineWorldState;
import com.quararen.removed.memory.PlayerMemory;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * Planner for Herobrine-authored structures.
 *
 * <p>Positions are chosen around the player's remembered regions, then candidate footprints are
 * accepted or rejected by world safety checks.
 */
public final class StructurePlanner {
    private StructurePlanner() {
    }

    /**
     * Overloads without a type plan tunnel evidence, and memory overloads only unwrap the regions,
     * so every path ends in the four-argument planWithReport.
     */
    public static Optional<StructureCandidate> plan(ServerLevel level, ServerPlayer target, PlayerMemory memory) {
        return plan(level, target, memory, TunnelEvidence.INSTANCE);
    }

    public static Optional<StructureCandidate> plan(
            ServerLevel level, ServerPlayer target, PlayerMemory memory, EvidenceType type) {
        // Checked here because memory.regions() is called before the main null checks run.
        Objects.requireNonNull(memory, "memory");
        return plan(level, target, memory.regions(), type);
    }

    public static Optional<StructureCandidate> plan(
            ServerLevel level, ServerPlayer target, List<ActivityRegion> regions) {
        return plan(level, target, regions, TunnelEvidence.INSTANCE);
    }

    public static Optional<StructureCandidate> plan(
            ServerLevel level, ServerPlayer target, List<ActivityRegion> regions, EvidenceType type) {
        // Discards the report and keeps only the chosen candidate.
        return planWithReport(level, target, regions, type).candidate();
    }

    public static StructurePlanReport planWithReport(ServerLevel level, ServerPlayer target, PlayerMemory memory) {
        return planWithReport(level, target, memory, TunnelEvidence.INSTANCE);
    }

    public static StructurePlanReport planWithReport(
            ServerLevel level, ServerPlayer target, PlayerMemory memory, EvidenceType type) {
        Objects.requireNonNull(memory, "memory");
        return planWithReport(level, target, memory.regions(), type);
    }

    public static StructurePlanReport planWithReport(
            ServerLevel level, ServerPlayer target, List<ActivityRegion> regions) {
        return planWithReport(level, target, regions, TunnelEvidence.INSTANCE);
    }

    public static StructurePlanReport planWithReport(
            ServerLevel level, ServerPlayer target, List<ActivityRegion> regions, EvidenceType type) {
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(target, "target");
        Objects.requireNonNull(regions, "regions");
        Objects.requireNonNull(type, "type");

        StructurePlanReport report = new StructurePlanReport();
        // Recorded before any rejection so that even a failed report shows how many regions were
        // available.
        report.setRegionsAvailable(regions.size());
        // A target in another dimension stops planning before any region is examined.
        if (!target.level().dimension().equals(level.dimension())) {
            report.reject(StructureRejection.WRONG_DIMENSION);
            return report;
        }
        List<ActivityRegion> candidates = filterRegions(regions, level);
        report.setRegionsConsidered(candidates.size());
        if (candidates.isEmpty()) {
            report.reject(StructureRejection.NO_PLANNABLE_REGION);
            return report;
        }
        RandomSource random = level.getRandom();
        // One extent is rolled per plan and shared by every probe, so candidates differ in
        // position and facing but not in length.
        int length = type.rollExtent(random);
        BestSites best = new BestSites(type.habitat());
        for (ActivityRegion region : candidates) {
            // The budget and settled checks run both per region and per chunk, so neither a spent
            // budget nor a settled best lets another ring be sampled.
            if (report.sitesProbed() >= StructureDefaults.MAX_CANDIDATE_SAMPLES || best.settled()) {
                break;
            }
            List<ChunkPos> ring = sampleAdjacencyChunks(region, random, type);
            report.addChunksSampled(ring.size());
            for (ChunkPos chunk : ring) {
                if (report.sitesProbed() >= StructureDefaults.MAX_CANDIDATE_SAMPLES || best.settled()) {
                    break;
                }
                // Unloaded chunks are skipped, not loaded; each adds a rejection but uses no probe
                // budget.
                if (!level.hasChunk(chunk.x(), chunk.z())) {
                    report.reject(StructureRejection.CHUNK_NOT_LOADED);
                    continue;
                }
                report.noteChunkInspected();
                probeChunk(level, target, region, chunk, type, length, random, report, best);
            }
        }
        // Only the probe count marks exhaustion; stopping because the best is settled is not
        // reported as budget use.
        if (report.sitesProbed() >= StructureDefaults.MAX_CANDIDATE_SAMPLES) {
            report.noteBudgetExhausted();
        }
        StructureCandidate chosen;
        // Surface-only types take only the surface slot; other types prefer underground and fall
        // back to the best surface site, noting the fallback (underground null, surface present →
        // surface chosen).
        if (type.habitat() == EvidenceHabitat.SURFACE_ONLY) {
            chosen = best.surface;
        } else {
            chosen = best.underground;
            if (chosen == null) {
                chosen = best.surface;
                if (chosen != null) {
                    report.noteSurfaceFallback();
                }
            }
        }
        // chosen is null when no probe passed every gate.
        report.setCandidate(chosen);
        return report;
    }

    /** Straight-tunnel cells from {@code origin} along {@code facing}. */
    public static List<BlockPos> tunnelPositions(BlockPos origin, Direction facing, int length) {
        return TunnelShape.straight(origin, facing, length).carveCells();
    }

    private static void probeChunk(
            ServerLevel level, ServerPlayer target, ActivityRegion region, ChunkPos chunk,
            EvidenceType type, int length, RandomSource random, StructurePlanReport report, BestSites best) {
        int midX = chunk.getMiddleBlockX();
        int midZ = chunk.getMiddleBlockZ();
        // Surface height is read once at the chunk middle and reused for every probe in this
        // chunk, even though the origin is jittered.
        int surfaceY = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, midX, midZ);
        // nextInt(9) - 4 gives an offset of -4..+4 blocks; from the middle block this stays inside
        // the chunk, e.g. a chunk spanning x 0..15 yields x 4..12.
        int ox = midX + random.nextInt(9) - 4;
        int oz = midZ + random.nextInt(9) - 4;
        int anchorY = anchorDepth(level, target, region, surfaceY);
        // A ceiling, not a floor: underground y levels are clamped down to it so they never sit
        // nearer the surface.
        int deepestAllowed = surfaceY - StructureDefaults.UNDERGROUND_MIN_DEPTH_BELOW_SURFACE;

        if (type.habitat() == EvidenceHabitat.SURFACE_ONLY) {
            // Surface types get exactly one y, chosen by the type from the surface height, and one
            // probeSite call per chunk.
            int y = type.surfaceOriginY(surfaceY);
            if (!inWorld(level, y)) {
                report.reject(StructureRejection.Y_OUT_OF_RANGE);
                return;
            }
            probeSite(level, target, region, new BlockPos(ox, y, oz), type, length, false,
                    surfaceY, anchorY, random, report, best);
            return;
        }

        // Underground first: depth probes around the anchor, clamped to stay at least
        // 8 blocks below the surface.
        List<Integer> yLevels = new ArrayList<>(StructureDefaults.DEPTH_PROBE_OFFSETS.length);
        // Clamping can map several offsets to the same y: anchor 40 with deepestAllowed 50 turns
        // offsets 12 and 16 both into 50, and the contains check keeps it once.
        for (int offset : StructureDefaults.DEPTH_PROBE_OFFSETS) {
            int y = Math.min(anchorY + offset, deepestAllowed);
            if (!yLevels.contains(y)) {
                yLevels.add(y);
            }
        }
        // Shuffled so the Y_LEVELS_PER_SITE limit picks a random subset rather than always the
        // first offsets.
        shuffleInts(yLevels, random);
        int yTried = 0;
        for (int y : yLevels) {
            if (yTried >= StructureDefaults.Y_LEVELS_PER_SITE
                    || report.sitesProbed() >= StructureDefaults.MAX_CANDIDATE_SAMPLES) {
                break;
            }
            // Out-of-world levels are rejected without counting toward Y_LEVELS_PER_SITE.
            if (!inWorld(level, y)) {
                report.reject(StructureRejection.Y_OUT_OF_RANGE);
                continue;
            }
            yTried++;
            // Returns only once the best is settled; an accepted but unsettled site does not stop
            // the remaining levels.
            if (probeSite(level, target, region, new BlockPos(ox, y, oz), type, length, true,
                    surfaceY, anchorY, random, report, best)) {
                return;
            }
        }
        // With no surface site yet, occasionally (20%) try a shallow one just below the surface.
        if (best.surface == null && random.nextFloat() < StructureDefaults.SURFACE_PROBE_CHANCE) {
            int shallowY = surfaceY - 1;
            if (!inWorld(level, shallowY)) {
                report.reject(StructureRejection.Y_OUT_OF_RANGE);
                return;
            }
            // Flagged as not underground, so it competes only for the surface slot used as the
            // fallback.
            probeSite(level, target, region, new BlockPos(ox, shallowY, oz), type, length, false,
                    surfaceY, anchorY, random, report, best);
        }
    }

    /** Scores one origin across up to two facings; returns true once the best site is settled. */
    private static boolean probeSite(
            ServerLevel level, ServerPlayer target, ActivityRegion region, BlockPos base,
            EvidenceType type, int length, boolean underground, int surfaceY, int anchorY,
            RandomSource random, StructurePlanReport report, BestSites best) {
        int facingsTried = 0;
        // Types without facing are evaluated once, with NORTH as their direction.
        List<Direction> facings = type.usesFacing()
                ? horizontalsShuffled(random) : List.of(Direction.NORTH);
        int facingLimit = type.usesFacing() ? StructureDefaults.FACINGS_PER_SITE : 1;
        for (Direction facing : facings) {
            if (facingsTried >= facingLimit
                    || report.sitesProbed() >= StructureDefaults.MAX_CANDIDATE_SAMPLES) {
                break;
            }
            facingsTried++;
            // Every evaluation counts as one probe against the shared budget, whether it passes or
            // is rejected.
            report.noteProbe();
            StructureCandidate scored = evaluate(level, target, region, base, facing, type,
                    length, underground, surfaceY, anchorY, random, report);
            // A rejected, null result is ignored by offer.
            if (best.offer(scored)) {
                return true;
            }
        }
        return false;
    }

    private static boolean inWorld(ServerLevel level, int y) {
        // Keeps a two-block margin from both height limits; with a minimum of -64 the lowest
        // allowed y is -62.
        return y >= level.getMinY() + 2 && y <= level.getMaxY() - 2;
    }

    /**
     * Depth to probe around: the target's own depth when well underground, otherwise below sea
     * level for mine regions or below the local surface for the rest.
     */
    private static int anchorDepth(ServerLevel level, ServerPlayer target, ActivityRegion region, int surfaceY) {
        // Surface is measured in the target's own column, not at the probed chunk, so the
        // underground test reflects where the target stands.
        int targetSurface = level.getHeight(
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, target.getBlockX(), target.getBlockZ());
        int y = target.getBlockY();
        // Eight or more blocks under its own surface counts as underground, and probes then centre
        // on the target's depth.
        if (y <= targetSurface - 8) {
            return y;
        }
        if (region.kind() == ActivityRegion.RegionKind.MINE) {
            // Mine regions anchor relative to sea level regardless of the local terrain.
            return level.getSeaLevel() - StructureDefaults.MINE_ANCHOR_BELOW_SEA_LEVEL;
        }
        return surfaceY - StructureDefaults.DEFAULT_ANCHOR_BELOW_SURFACE;
    }

    private static List<ActivityRegion> filterRegions(List<ActivityRegion> regions, ServerLevel level) {
        List<ActivityRegion> filtered = new ArrayList<>();
        for (ActivityRegion region : regions) {
            // Regions from other dimensions are dropped, since their chunk coordinates do not
            // refer to this level.
            if (!region.dimension().equals(level.dimension())) {
                continue;
            }
            if (!isPlannable(region.kind())) {
                continue;
            }
            filtered.add(region);
        }
        // Strongest regions first, weighted by kind.
        filtered.sort(Comparator.comparingDouble(
                (ActivityRegion r) -> r.score() * kindWeight(r.kind())).reversed());
        // Example ranking: a MINE with score 10 weighs 16 and precedes a HOME with score 15 at
        // 13.5. Only the top MAX_REGIONS_TO_CONSIDER are kept, returned as an unmodifiable copy.
        if (filtered.size() > StructureDefaults.MAX_REGIONS_TO_CONSIDER) {
            return List.copyOf(filtered.subList(0, StructureDefaults.MAX_REGIONS_TO_CONSIDER));
        }
        return List.copyOf(filtered);
    }

    /** Kinds whose character says "someone did real work here" — worth planning around. */
    public static boolean isMeaningful(ActivityRegion.RegionKind kind) {
        // Five kinds; CURRENT_EXPLORATION_AREA is not among them.
        return kind == ActivityRegion.RegionKind.HOME
                || kind == ActivityRegion.RegionKind.MINE
                || kind == ActivityRegion.RegionKind.SECONDARY_BASE
                || kind == ActivityRegion.RegionKind.FARM
                || kind == ActivityRegion.RegionKind.UNKNOWN_HIGH_ACTIVITY_REGION;
    }

    /** Regions worth planning around: the meaningful kinds plus the current exploration area. */
    public static boolean isPlannable(ActivityRegion.RegionKind kind) {
        if (isMeaningful(kind)) {
            return true;
        }
        return kind == ActivityRegion.RegionKind.CURRENT_EXPLORATION_AREA;
    }

    /**
     * Adjacency ring: for each pad from the type's minimum to its maximum, samples four evenly
     * spaced points on the ring at region radius + pad, then shuffles all samples.
     */
    private static List<ChunkPos> sampleAdjacencyChunks(ActivityRegion region, RandomSource random, EvidenceType type) {
        List<ChunkPos> samples = new ArrayList<>();
        ChunkPos center = region.center();
        int r = region.radiusChunks();
        // Pads run inclusively, so a minimum of 1 and maximum of 3 give three rings at radius+1,
        // +2 and +3.
        for (int pad = type.adjacencyPadChunksMin(); pad <= type.adjacencyPadChunksMax(); pad++) {
            int dist = r + pad;
            // A distance of 0 is a single point and would make the modulo below divide by zero, so
            // such pads are skipped.
            if (dist <= 0) {
                continue;
            }
            int perRing = StructureDefaults.SAMPLES_PER_ADJACENCY_RING;
            // A random phase rotates each ring so samples do not always start at the north-west
            // corner, where t = 0 lands.
            int phase = random.nextInt(Math.max(1, dist * 8));
            for (int i = 0; i < perRing; i++) {
                // Spreads samples evenly along the 8*dist perimeter; with four samples and dist 2
                // the offsets from phase are 0, 4, 8 and 12, wrapped modulo 16.
                int t = (phase + i * (dist * 8) / perRing) % (dist * 8);
                samples.add(ringPoint(center, dist, t));
            }
        }
        // Shuffled across all rings so near and far rings interleave instead of being probed inner
        // ring first.
        shuffleChunks(samples, random);
        return samples;
    }

    /** Point at parameter t on the square ring of Chebyshev distance dist around center. */
    private static ChunkPos ringPoint(ChunkPos center, int dist, int t) {
        int side = dist * 2;      // ring perimeter = 8 * dist
        int perimeter = side * 4;
        // floorMod keeps any t on the ring. Example: dist 1, t 5 gives u 5 on the bottom edge,
        // offset (0, +1), the chunk directly south.
        int u = Math.floorMod(t, perimeter);
        int dx;
        int dz;
        if (u < side) {                 // top edge, west to east
            dx = -dist + u;
            dz = -dist;
        } else if (u < side * 2) {      // right edge, north to south
            dx = dist;
            dz = -dist + (u - side);
        } else if (u < side * 3) {      // bottom edge, east to west
            dx = dist - (u - side * 2);
            dz = dist;
        } else {                        // left edge, south to north
            dx = -dist;
            dz = dist - (u - side * 3);
        }
        return new ChunkPos(center.x() + dx, center.z() + dz);
    }

    /**
     * Validates and scores one concrete site via {@link EvidenceType#layout} footprint cells.
     * Returns {@code null} (with the rejection recorded in the report) when it fails any gate.
     */
    private static StructureCandidate evaluate(
            ServerLevel level, ServerPlayer target, ActivityRegion region,
            BlockPos origin, Direction facing, EvidenceType type, int length,
            boolean underground, int surfaceY, int anchorY,
            RandomSource random, StructurePlanReport report) {
        ChunkPos originChunk = ChunkPos.containing(origin);
        // The band is measured in chunks by Chebyshev distance, the same metric as the square
        // rings that produced the chunk.
        int cheb = chebyshev(region.center(), originChunk);
        int minAdj = region.radiusChunks() + type.adjacencyPadChunksMin();
        int maxAdj = region.radiusChunks() + type.adjacencyPadChunksMax();
        if (cheb < minAdj || cheb > maxAdj) {
            report.reject(StructureRejection.OUTSIDE_ADJACENCY_BAND);
            return null;
        }
        // Every non-spectator player in the level counts, the target included.
        if (!farFromPlayers(level, origin)) {
            report.reject(StructureRejection.TOO_CLOSE_TO_PLAYER);
            return null;
        }
        if (inTargetViewCone(target, origin)) {
            report.reject(StructureRejection.IN_TARGET_VIEW);
            return null;
        }
        // Spacing from earlier evidence of the same type id is checked only when the type asks for
        // a positive spacing, using the tracker kept in world state.
        int spacing = type.minSpacingBlocks();
        if (spacing > 0) {
            EvidenceSiteTracker sites = HerobrineWorldState.get(level.getServer()).evidenceSites();
            if (sites.tooClose(level.dimension(), type.id(), origin, spacing)) {
                report.reject(StructureRejection.TOO_CLOSE_TO_EXISTING);
                return null;
            }
        }

        // Geometry is built only after the positional gates pass, and every footprint cell must be
        // loaded before StructureSafety reads its blocks.
        EvidenceGeometry geometry = type.layout(origin, facing, length, random);
        List<BlockPos> footprint = geometry.carveCells();
        for (BlockPos pos : footprint) {
            if (!level.isLoaded(pos)) {
                report.reject(StructureRejection.FOOTPRINT_NOT_LOADED);
                return null;
            }
        }
        if (!StructureSafety.mayCarveFootprint(level, footprint)) {
            report.reject(StructureRejection.UNSAFE_BLOCKS);
            return null;
        }

        // Type-specific rules run last; the type's own rejection reason is recorded unchanged.
        StructureRejection extra = type.extraReject(level, geometry, underground);
        if (extra != null) {
            report.reject(extra);
            return null;
        }

        // Forest margin applies only to surface sites, looking for leaves around the origin and
        // one block above it.
        boolean forestMargin = !underground
                && (nearbyLeaves(level, origin) || nearbyLeaves(level, origin.above()));
        // Positive below the chunk-middle surface, e.g. surface 70 and origin 52 give depth 18.
        int depth = surfaceY - origin.getY();
        // The score starts from the same weighted region strength used for ranking, then adds the
        // type's own site score.
        double score = region.score() * kindWeight(region.kind());
        score += type.scoreSite(level, geometry, region, underground, depth, anchorY, forestMargin);

        String reason = type.describeSite(geometry, region.kind(), underground, depth, forestMargin);
        return new StructureCandidate(type, geometry, underground, score, reason, region);
    }

    private static double kindWeight(ActivityRegion.RegionKind kind) {
        // MINE weighs 1.6 against HOME's 0.9, so a mine outranks a home unless the home's score is
        // more than about 1.78 times larger.
        return switch (kind) {
            case MINE -> 1.6D;
            case HOME -> 0.9D;
            case SECONDARY_BASE -> 0.85D;
            case FARM -> 0.7D;
            case UNKNOWN_HIGH_ACTIVITY_REGION -> 0.55D;
            case CURRENT_EXPLORATION_AREA -> 0.3D;
        };
    }

    private static boolean farFromPlayers(ServerLevel level, BlockPos origin) {
        // Squared distance: any non-spectator player within 48 blocks of the site's centre rejects
        // it.
        double minSq = 2304.0D;
        Vec3 center = Vec3.atCenterOf(origin);
        for (ServerPlayer player : level.players()) {
            if (player.isSpectator()) {
                continue;
            }
            if (player.distanceToSqr(center) < minSq) {
                return false;
            }
        }
        return true;
    }

    /** True when the site sits inside the target's view cone at planning time. */
    private static boolean inTargetViewCone(ServerPlayer target, BlockPos origin) {
        Vec3 eye = target.getEyePosition();
        Vec3 toSite = Vec3.atCenterOf(origin).subtract(eye);
        double lenSq = toSite.lengthSqr();
        // A site at the eye position cannot be normalised, so it is treated as in view.
        if (lenSq < 1.0E-6D) {
            return true;
        }
        // 9216 is 96 squared; sites farther than 96 blocks count as out of view at any angle.
        double maxSq = 9216.0D;
        if (lenSq > maxSq) {
            return false;
        }
        Vec3 dir = toSite.scale(1.0D / Math.sqrt(lenSq));
        // Both vectors are unit length, so the dot product is the cosine of the angle between the
        // look direction and the site.
        return target.getLookAngle().dot(dir) >= StructureDefaults.VIEW_CONE_DOT_MIN;
    }

    private static boolean nearbyLeaves(ServerLevel level, BlockPos pos) {
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        // Scans a 5 by 4 by 5 box from one block below to two above, skipping unloaded positions
        // rather than loading them, and stops at the first leaf block.
        for (int dx = -2; dx <= 2; dx++) {
            for (int dy = -1; dy <= 2; dy++) {
                for (int dz = -2; dz <= 2; dz++) {
                    cursor.set(pos.getX() + dx, pos.getY() + dy, pos.getZ() + dz);
                    if (level.isLoaded(cursor) && level.getBlockState(cursor).is(BlockTags.LEAVES)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static List<Direction> horizontalsShuffled(RandomSource random) {
        List<Direction> facings = new ArrayList<>(4);
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            facings.add(direction);
        }
        // Fisher–Yates shuffle driven by the level's RandomSource; the two helpers below repeat it
        // for other element types.
        for (int i = facings.size() - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            Direction swap = facings.get(i);
            facings.set(i, facings.get(j));
            facings.set(j, swap);
        }
        return facings;
    }

    private static void shuffleInts(List<Integer> values, RandomSource random) {
        // Same Fisher–Yates shuffle, over depth levels.
        for (int i = values.size() - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int swap = values.get(i);
            values.set(i, values.get(j));
            values.set(j, swap);
        }
    }

    private static void shuffleChunks(List<ChunkPos> values, RandomSource random) {
        // Same Fisher–Yates shuffle, over sampled chunks.
        for (int i = values.size() - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            ChunkPos swap = values.get(i);
            values.set(i, values.get(j));
            values.set(j, swap);
        }
    }

    private static int chebyshev(ChunkPos a, ChunkPos b) {
        // Distance in chunk units as the largest axis difference, matching the square rings from
        // ringPoint.
        return Math.max(Math.abs(a.x() - b.x()), Math.abs(a.z() - b.z()));
    }

    /**
     * Running best across chunks: keeps the top scorer per habitat and signals once the preferred
     * one is good enough to stop probing.
     */
    private static final class BestSites {
        private final EvidenceHabitat habitat;
        /**
         * Both slots fill regardless of habitat, and either may stay null, so underground types
         * still have a surface fallback.
         */
        private StructureCandidate underground;
        private StructureCandidate surface;

        private BestSites(EvidenceHabitat habitat) {
            this.habitat = habitat;
        }

        boolean offer(StructureCandidate candidate) {
            if (candidate == null) {
                return false;
            }
            if (candidate.underground()) {
                // Strictly greater: on a tie the earlier candidate stays.
                if (underground == null || candidate.score() > underground.score()) {
                    underground = candidate;
                }
            } else if (surface == null || candidate.score() > surface.score()) {
                surface = candidate;
            }
            return settled();
        }

        boolean settled() {
            // Only the habitat's preferred slot can settle the search; for other types a
            // high-scoring surface site never stops probing.
            StructureCandidate preferred = habitat == EvidenceHabitat.SURFACE_ONLY ? surface : underground;
            return preferred != null && preferred.score() >= StructureDefaults.GOOD_ENOUGH_SCORE;
        }
    }
}
