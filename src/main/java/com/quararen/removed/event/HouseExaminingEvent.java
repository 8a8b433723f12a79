/*
 * Phenomenon beat in which a figure examines the player's build from outside. canRun keeps the
 * player out of indoor mapped rooms, then accepts either a selectable BUILT place or a HOME
 * activity region the player stands near but outside of. homeProximity classifies the player
 * against each HOME region by Chebyshev chunk distance. execute asks homeCenterHint for an anchor
 * with a similar preference (BUILT place, then near-outside HOME, then the best-scoring HOME
 * anywhere in the dimension). It hands that anchor to SightingOrchestrator and records it for
 * event history.
 */
package com.quararen.removed.event;

import com.quararen.removed.QuaraRenRemoved;
import com.quararen.removed.config.SightingConfig;
import com.quararen.removed.debug.DirectorNotifications;
import com.quararen.removed.memory.ActivityRegion;
import com.quararen.removed.memory.place.MappedRoom;
import com.quararen.removed.memory.place.PlaceLandmark;
import com.quararen.removed.memory.place.PlaceTargeting;
import com.quararen.removed.multiplayer.ManifestationSlot;
import com.quararen.removed.multiplayer.SightingOrchestrator;
import com.quararen.removed.multiplayer.SightingTargeting;
import com.quararen.removed.multiplayer.SightingTypes;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;

/**
 * Build-anchored sighting beat: a figure examining the player's built place or HOME region.
 *
 * <p>Drives the {@code HOUSE_EXAMINING} recipe through the shared {@link SightingOrchestrator}.
 */
public final class HouseExaminingEvent implements HerobrineEvent {

    public static final String ID = "house_examining";

    private static final double BASE_WEIGHT = 0.3;
    /**
     * Block of the last chosen anchor, or the player's block when no anchor was found;
     * historyApproximatePosition reports it.
     */
    private BlockPos lastAnchor;

    @Override
    public String id() {
        return ID;
    }

    @Override
    public BeatFamily family() {
        return BeatFamily.PHENOMENON;
    }

    @Override
    public boolean canRun(EventContext ctx) {
        ServerPlayer player = ctx.target();
        if (player.isSpectator() || player.isSleeping()) {
            ctx.diagnostics().add("target is spectating or asleep");
            return false;
        }
        if (!SightingTargeting.allowAmbiguousSighting(ctx)) {
            SightingTargeting.explainAmbiguousRefusal(ctx);
            return false;
        }
        // The player must be outside: not in an indoor mapped room, and either a BUILT place is
        // selectable or the player is near but outside a HOME region.
        HomeProximity proximity = homeProximity(ctx);
        boolean insideRoom = ctx.memory().places().rooms()
                .at(player.level().dimension(), player.blockPosition())
                .stream().anyMatch(MappedRoom::indoor);
        if (insideRoom) {
            ctx.diagnostics().add("inside a mapped room — house examining needs an outside approach");
            return false;
        }
        // A selectable BUILT place is enough on its own; the HOME checks below apply only without
        // one.
        if (PlaceTargeting.select(ctx, PlaceTargeting.BUILT) != null) {
            return true;
        }
        if (proximity == HomeProximity.NONE) {
            ctx.diagnostics().add("target has no HOME activity region in this dimension");
            return false;
        }
        if (proximity == HomeProximity.INSIDE) {
            ctx.diagnostics().add("target is inside the HOME footprint (need near-but-outside)");
            return false;
        }
        if (proximity == HomeProximity.TOO_FAR) {
            ctx.diagnostics().add("target is too far from HOME for a build-anchored beat");
            return false;
        }
        // Only NEAR_OUTSIDE reaches this point, since the other three kinds have already returned.
        return true;
    }

    private enum HomeProximity { NONE, INSIDE, NEAR_OUTSIDE, TOO_FAR }

    @Override
    public double weight(EventContext ctx) {
        return BASE_WEIGHT;
    }

    @Override
    public boolean execute(EventContext ctx) {
        ServerPlayer player = ctx.target();
        // Null when there is neither a BUILT place nor a HOME region in this dimension. The null
        // is still passed to the orchestrator, and lastAnchor falls back to the player's block.
        Vec3 anchor = homeCenterHint(ctx);
        lastAnchor = anchor != null
                ? BlockPos.containing(anchor)
                : player.blockPosition();
        if (anchor != null) {
            DirectorNotifications.announce(player,
                    id(),
                    "selected build anchor at " + lastAnchor.toShortString()
                            + (ctx.director().returningHome() ? " during home approach:" : ":"));
        }
        SightingOrchestrator.Launch launch = SightingOrchestrator.requestSighting(player,
                ManifestationSlot.Source.DIRECTOR, SightingTypes.HOUSE_EXAMINING, anchor);
        if (!launch.started()) {
            ctx.diagnostics().add("orchestrator refused: %s", launch.detail());
            return false;
        }
        QuaraRenRemoved.LOGGER.debug("HouseExaminingEvent: request sent to {} ({})",
                player.getScoreboardName(), launch.detail());
        return true;
    }

    /**
     * The point to anchor the sighting at: a selectable BUILT place, else the center of the best
     * HOME region (preferring one the player is near but outside). Returns null when there is none.
     */
    static Vec3 homeCenterHint(EventContext ctx) {
        PlaceLandmark place =
                PlaceTargeting.select(ctx, PlaceTargeting.BUILT);
        if (place != null) return PlaceTargeting.point(place);

        ActivityRegion region = bestNearOutsideHome(ctx);
        if (region == null) {
            // Takes the highest-scoring HOME in this dimension regardless of distance, so a player
            // inside or far from home still gets an anchor.
            region = bestHomeAny(ctx);
        }
        if (region == null) return null;
        ChunkPos c = region.center();
        // Finds the block center of the region's center chunk: for chunk x=2, min 32 and max 47
        // give (32 + 47) * 0.5 = 39.5. Y uses the player's height because a ChunkPos carries no
        // height.
        double centerX = (c.getMinBlockX() + c.getMaxBlockX()) * 0.5;
        double centerZ = (c.getMinBlockZ() + c.getMaxBlockZ()) * 0.5;
        double centerY = ctx.target().getY();
        return new Vec3(centerX, centerY, centerZ);
    }

    @Override
    public BlockPos historyApproximatePosition(EventContext ctx) {
        return lastAnchor != null ? lastAnchor : ctx.target().blockPosition();
    }

    private static ActivityRegion bestHomeAny(EventContext ctx) {
        ActivityRegion best = null;
        var dim = ctx.target().level().dimension();
        for (ActivityRegion r : ctx.memory().regions()) {
            if (r.kind() != ActivityRegion.RegionKind.HOME) continue;
            if (!r.dimension().equals(dim)) continue;
            if (best == null || r.score() > best.score()) best = r;
        }
        return best;
    }

    private static HomeProximity homeProximity(EventContext ctx) {
        ActivityRegion best = null;
        HomeProximity bestKind = HomeProximity.NONE;
        ChunkPos playerChunk = ctx.target().chunkPosition();
        var dim = ctx.target().level().dimension();
        for (ActivityRegion r : ctx.memory().regions()) {
            if (r.kind() != ActivityRegion.RegionKind.HOME) continue;
            if (!r.dimension().equals(dim)) continue;
            int cheb = chebyshev(r.center(), playerChunk);
            int homeRadius = r.radiusChunks();
            int nearOutsideMax = homeRadius + SightingConfig.HOUSE_EXAMINING_OUTER_PAD_CHUNKS;
            HomeProximity kind;
            if (cheb <= homeRadius) {
                kind = HomeProximity.INSIDE;
            } else if (cheb <= nearOutsideMax) {
                kind = HomeProximity.NEAR_OUTSIDE;
            } else {
                kind = HomeProximity.TOO_FAR;
            }
            // The first HOME region always replaces the initial null. After that, a better-ranked
            // kind wins, and a tie in kind goes to the higher score. Example with radius 2 and a
            // pad of 2: distance 2 is INSIDE, 3 or 4 is NEAR_OUTSIDE and 5 is TOO_FAR, so one
            // near-outside region beats any number of inside ones.
            if (best == null || prefer(kind, bestKind)
                    || (kind == bestKind && r.score() > best.score())) {
                best = r;
                bestKind = kind;
            }
        }
        // Only the winning region's kind is returned; NONE means no HOME region exists in this
        // dimension.
        return bestKind;
    }

    private static ActivityRegion bestNearOutsideHome(EventContext ctx) {
        ActivityRegion best = null;
        ChunkPos playerChunk = ctx.target().chunkPosition();
        var dim = ctx.target().level().dimension();
        for (ActivityRegion r : ctx.memory().regions()) {
            if (r.kind() != ActivityRegion.RegionKind.HOME) continue;
            if (!r.dimension().equals(dim)) continue;
            int cheb = chebyshev(r.center(), playerChunk);
            int homeRadius = r.radiusChunks();
            int nearOutsideMax = homeRadius + SightingConfig.HOUSE_EXAMINING_OUTER_PAD_CHUNKS;
            // Keeps exactly the NEAR_OUTSIDE band used by homeProximity, so the two agree on which
            // regions count as near but outside.
            if (cheb <= homeRadius || cheb > nearOutsideMax) continue;
            if (best == null || r.score() > best.score()) best = r;
        }
        return best;
    }

    private static boolean prefer(HomeProximity candidate, HomeProximity current) {
        return rank(candidate) < rank(current);
    }

    /**
     * Lower is better. NONE ranks last as the starting state; the loop never assigns it.
     */
    private static int rank(HomeProximity proximity) {
        return switch (proximity) {
            case NEAR_OUTSIDE -> 0;
            case INSIDE -> 1;
            case TOO_FAR -> 2;
            case NONE -> 3;
        };
    }

    private static int chebyshev(ChunkPos a, ChunkPos b) {
        // Distance in chunks along the larger axis, so equal distances form square rings: chunks
        // (0,0) and (3,-5) are 5 apart.
        return Math.max(Math.abs(a.x() - b.x()), Math.abs(a.z() - b.z()));
    }
}
