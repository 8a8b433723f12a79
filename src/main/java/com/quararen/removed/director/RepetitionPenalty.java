package com.quararen.removed.director;

import com.quararen.removed.event.EventContext;
import com.quararen.removed.event.HerobrineEvent;
import com.quararen.removed.memory.EventRecord;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;

/**
 * <b>Anti-repetition layer</b>: a multiplicative penalty against having just
 * used the same thing — the same event, the same place, the same target player,
 * or another on-screen manifestation within the current cluster.
 *
 * <p>Factors multiply (independent signals, so they compound); every returned
 * value is clamped to a floor so no candidate is ever hard-blocked — only made
 * improbable.
 */
public final class RepetitionPenalty {
    private RepetitionPenalty() {
    }

    /** Exact the same event id fired again. */
    static final double SAME_EVENT = DirectorDefaults.REPETITION_SAME_EVENT_FACTOR;
    /** Same dimension, approximate position, within the distance threshold. */
    static final double SAME_LOCATION = DirectorDefaults.REPETITION_SAME_LOCATION_FACTOR;
    /** Same target player, any category. */
    static final double SAME_PLAYER = DirectorDefaults.REPETITION_SAME_PLAYER_FACTOR;
    /** Already manifesting physically inside the current cluster. */
    static final double SAME_SESSION_CLUSTER = DirectorDefaults.REPETITION_SIGHTING_CLUSTER_FACTOR;
    /** Event/location window: 15 minutes. */
    static final long EVENT_LOCATION_WINDOW_TICKS = DirectorDefaults.REPETITION_WINDOW_TICKS;
    /** Player window: 5 minutes. */
    static final long PLAYER_WINDOW_TICKS = DirectorDefaults.REPETITION_PLAYER_WINDOW_TICKS;
    /** Cluster window: 6 minutes. */
    static final long CLUSTER_WINDOW_TICKS = DirectorDefaults.SHORT_SIGHTING_CLUSTER_TICKS;
    /** ~32 blocks — "approximate position", not the exact tile. */
    static final double LOCATION_DISTANCE_SQ = 32.0 * 32.0;
    /**
     * Floor — soft penalty only, never a hard block: every candidate stays
     * possible, however many repetition signals stack up.
     */
    static final double FACTOR_FLOOR = DirectorDefaults.REPETITION_MIN_FACTOR;

    /**
     * If every signal fires, the product is 0.3 · 0.5 · 0.7 · 0.2 = 0.021, which is raised to the
     * 0.05 floor. An empty history leaves the factor at 1.0.
     */
    public static double factor(EventContext ctx, HerobrineEvent event) {
        Objects.requireNonNull(ctx, "context");
        Objects.requireNonNull(event, "event");
        List<EventRecord> recent = ctx.worldState().eventHistory().recent();
        if (recent.isEmpty()) {
            return 1.0;
        }
        long now = ctx.gameTime();
        UUID targetId = ctx.target().getUUID();
        BlockPos playerPos = BlockPos.containing(ctx.target().position());
        Identifier dimension =
                ctx.target().level().dimension().identifier();

        long eventLocationCutoff = now - EVENT_LOCATION_WINDOW_TICKS;
        long playerCutoff = now - PLAYER_WINDOW_TICKS;
        long clusterCutoff = now - CLUSTER_WINDOW_TICKS;

        boolean sameEventRecent = false;
        boolean sameLocationRecent = false;
        boolean samePlayerRecent = false;
        int sightingsInSameCluster = 0;

        for (EventRecord record : recent) {
            long recordedAt = record.gameTime();
            // Records exactly at the cutoff count, and so do records stamped later than now.
            if (recordedAt >= eventLocationCutoff) {
                if (record.eventId().equals(event.id())) {
                    sameEventRecent = true;
                }
                if (record.dimension().equals(dimension)
                        && record.approximatePosition().distSqr(playerPos) <= LOCATION_DISTANCE_SQ) {
                    sameLocationRecent = true;
                }
            }
            if (recordedAt >= playerCutoff && record.targetPlayer().equals(targetId)) {
                samePlayerRecent = true;
            }
            // Only whether the count is at least one matters below, so a second on-screen record
            // adds no further penalty.
            if (recordedAt >= clusterCutoff && record.category().usesManifestationSlot()) {
                sightingsInSameCluster++;
            }
        }

        double factor = 1.0;
        if (sameEventRecent) {
            factor *= SAME_EVENT;
        }
        if (sameLocationRecent) {
            factor *= SAME_LOCATION;
        }
        if (samePlayerRecent) {
            factor *= SAME_PLAYER;
        }
        // This penalty applies only when both the candidate and the recent record use the
        // manifestation slot.
        if (event.family().usesManifestationSlot() && sightingsInSameCluster >= DirectorDefaults.REPETITION_SIGHTING_CLUSTER_THRESHOLD) {
            factor *= SAME_SESSION_CLUSTER;
        }
        return Math.max(factor, FACTOR_FLOOR);
    }
}
