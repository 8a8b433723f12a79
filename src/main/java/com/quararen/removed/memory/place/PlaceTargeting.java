/*
 * Chooses one remembered landmark for an event by scoring every nearby candidate of the requested
 * kinds and keeping the highest. Familiarity samples and relevance come from the landmark's exact
 * site, local sites of rooms containing it, and nearby place cells. The score is then discounted
 * by age and distance and multiplied by door and window weight, room role fit and repetition.
 * Candidates below the familiarity minimum or failing a live survey are skipped, and that survey
 * updates the map as it goes.
 */
package com.quararen.removed.memory.place;

import com.quararen.removed.debug.DirectorNotifications;
import com.quararen.removed.event.EventContext;

import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.world.phys.Vec3;

// Converts remembered states into a familiarity-weighted, ordinary-area-biased choice.
public final class PlaceTargeting {
    public static final Set<String> BUILT = Set.of("bed", "window", "door", "storage", "workshop", "farm");
    public static final Set<String> NATURE = Set.of("tree", "river", "water");
    public static final Set<String> ALL = Set.of("bed", "window", "door", "storage", "workshop", "farm", "tree", "river", "water", "mine");
    public static final Set<String> GROUND = Set.of("door", "farm", "tree", "river", "water");

    private PlaceTargeting() {
    }

    public static PlaceLandmark select(EventContext ctx, Set<String> kinds) {
        return select(ctx, kinds, place -> true);
    }

    // When the player stands in mapped rooms, only beds and windows of those rooms qualify.
    public static PlaceLandmark selectWindow(EventContext ctx) {
        var rooms = ctx.memory().places().rooms();
        var interior = rooms.at(ctx.target().level().dimension(), ctx.target().blockPosition());
        // With no mapped room at the player, every bed and window qualifies. A landmark otherwise
        // belongs to a room if it or one of the two blocks below lies inside, matching how
        // roomsFor places windows.
        return select(ctx, Set.of("bed", "window"), place -> interior.isEmpty() || interior.stream()
                .anyMatch(room -> rooms.contains(room, place.pos())
                        || rooms.contains(room, place.pos().below())
                        || rooms.contains(room, place.pos().below(2))));
    }

    /**
     * Returns null when no candidate passes. Otherwise it returns the first landmark reaching the
     * highest score, since ties keep the earlier one.
     */
    private static PlaceLandmark select(EventContext ctx, Set<String> kinds,
                                        Predicate<PlaceLandmark> suitable) {
        var map = ctx.memory().places();
        var player = ctx.target();
        PlaceLandmark best = null;
        double bestScore = -1;
        for (var place : map.nearby(player.level().dimension(), player.blockPosition(), PlaceDefaults.TARGET_RADIUS, PlaceDefaults.MAX_TARGET_CANDIDATES, kinds)) {
            if (!suitable.test(place)) continue;
            long samples = 0;
            long last = 0;
            double relevance = 0;
            // The quarter of the day from 0 to 3; a clock time of 13000 gives bucket 2.
            int timeBucket = Math.floorMod(player.level().getDefaultClockTime(), 24000) / 6000;
            var exact = map.rooms().site(place.dimension(), place.pos());
            if (exact != null) {
                long observations = exact.actions().values().stream().mapToLong(Long::longValue).sum();
                // Actions at the exact site weigh twelve times as much as those at other sites.
                samples += observations * 12;
                last = exact.lastAction();
                relevance += Math.log1p(observations) * 12.0;
            }
            var rooms = roomsFor(map, place);
            for (var room : rooms) {
                for (var site : PlaceRelevance.localSites(place.pos(), map.rooms().sitesFor(room), map.rooms().zones(room))) {
                    if (site == exact) continue; // already counted above
                    long observations = PlaceRelevance.relevantActions(site, place.kind());
                    samples += observations;
                    if (observations > 0) last = Math.max(last, site.lastAction());
                }
                relevance += RoomUnderstanding.describe(room).confidence() * 12.0;
            }
            for (var cell : map.nearbyCells(place.dimension(), place.pos(), 12)) {
                samples += cell.samples();
                last = Math.max(last, cell.lastSeen());
                // Room-role boosts inside routineRelevance apply only when the landmark has no
                // mapped room, because rooms add their own role fit below.
                relevance += routineRelevance(cell, place.kind(), timeBucket, rooms.isEmpty());
            }
            // Skip landmarks that are too unfamiliar or no longer present.
            if (samples < PlaceDefaults.MIN_FAMILIAR_SAMPLES || !PlaceSurvey.validate(player.level(), map, place, ctx.gameTime())) continue;
            double age = Math.max(0, ctx.gameTime() - last);
            // Familiarity halves every 336000 ticks without use, down to a quarter.
            double score = Math.log1p(samples + relevance) * (0.25 + 0.75 * Math.pow(0.5, age / PlaceDefaults.RECENT_HALF_LIFE));
            if (place.kind().equals("door") || place.kind().equals("window")) score *= 1.3;
            // Nearby options should win naturally without forming a hard radius cliff.
            score /= 1.0 + Math.sqrt(place.pos().distSqr(player.blockPosition())) / 64.0;
            // Starting at 1.0 means a room bias below 1 cannot lower the score, and the
            // best-fitting room decides.
            double roleFit = 1.0;
            for (var room : rooms)
                roleFit = Math.max(roleFit, PlaceRelevance.roleBias(place.kind(), RoomUnderstanding.describe(room),
                        ctx.director().returningHome()));
            score *= roleFit * PlaceRelevance.repetition(place.pos(), player.getUUID(),
                    player.level().dimension().identifier(), ctx.gameTime(), ctx.worldState().eventHistory().recent());
            if (score > bestScore) {
                bestScore = score;
                best = place;
            }
        }
        return best;
    }

    public static Vec3 point(PlaceLandmark place) {
        return place == null ? null : Vec3.atCenterOf(place.pos());
    }

    /**
     * A window not inside a mapped room is tried one and then two blocks lower, stopping at the
     * first hit.
     */
    private static List<MappedRoom> roomsFor(PlaceMap map, PlaceLandmark place) {
        var rooms = map.rooms().at(place.dimension(), place.pos());
        if (rooms.isEmpty() && place.kind().equals("window")) {
            for (int drop = 1; drop <= 2 && rooms.isEmpty(); drop++)
                rooms = map.rooms().at(place.dimension(), place.pos().below(drop));
        }
        return rooms;
    }

    public static void explain(EventContext ctx, String event, PlaceLandmark place) {
        if (place == null) return;
        var rooms = roomsFor(ctx.memory().places(), place);
        // With several rooms, only the first one describes the subject.
        String subject = rooms.isEmpty() ? place.kind() : RoomUnderstanding.describe(rooms.getFirst()).text();
        DirectorNotifications.announce(ctx.target(), event, "selected " + subject + " / " + place.kind()
                + " at " + place.pos().toShortString() + (ctx.director().returningHome() ? " during home approach:" : ":"));
    }

    /**
     * This overload always allows the bedroom and entrance boosts.
     */
    static double routineRelevance(PlaceCell place, String kind, int timeBucket) {
        return routineRelevance(place, kind, timeBucket, true);
    }

    private static double routineRelevance(PlaceCell place, String kind, int timeBucket, boolean roleFitAvailable) {
        // Kinds map to logged action names; a door becomes "use_door", the same action
        // classifyRoom counts for routine doors.
        String action = switch (kind) {
            case "bed", "window" -> "sleep";
            case "farm" -> "farming";
            case "mine" -> "mining";
            default -> "use_" + kind;
        };
        double actions = place.actions().getOrDefault(action, 0L);
        double observedHour = place.times().getOrDefault(Integer.toString(timeBucket), 0L);
        // Action counts weigh far more than matches of the current quarter of the day.
        double relevance = Math.log1p(actions) * 12.0 + observedHour * 0.25;
        if (roleFitAvailable && (kind.equals("bed") || kind.equals("window")) && place.role().equals("bedroom")) relevance *= 1.5;
        if (roleFitAvailable && kind.equals("door") && place.role().equals("entrance")) relevance *= 1.5;
        return relevance;
    }
}
