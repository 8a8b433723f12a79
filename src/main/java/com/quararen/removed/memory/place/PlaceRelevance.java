/*
 * Static helpers that weigh activity sites and positions. localSites narrows sites to the room
 * zone holding a feature, relevantActions totals the logged actions that match a landmark kind,
 * roleBias multiplies in boosts for room fit and arrival, and repetition damps positions near
 * recent events for the same player.
 */
package com.quararen.removed.memory.place;

import com.quararen.removed.memory.EventRecord;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;

public final class PlaceRelevance {
    private PlaceRelevance() {
    }

    public static List<ActivitySite> localSites(BlockPos feature,
                                                Collection<ActivitySite> sites,
                                                List<RoomZones.Zone> zones) {
        // The zone is the first one that has a fixture at exactly feature; with no such zone,
        // every site is returned unfiltered.
        Optional<RoomZones.Zone> zone = zones.stream()
                .filter(z -> z.fixtures().stream().anyMatch(f -> f.pos().equals(feature)))
                .findFirst();
        if (zone.isEmpty()) {
            return List.copyOf(sites);
        }
        Set<BlockPos> floor = Set.copyOf(zone.get().floor());
        HashSet<BlockPos> fixtures = new HashSet<>();
        zone.get().fixtures().forEach(f -> fixtures.add(f.pos()));
        // A site is kept if it is on the zone floor, directly below a floor position, or at a
        // fixture.
        return sites.stream()
                .filter(s -> floor.contains(s.pos())
                        || floor.contains(s.pos().above())
                        || fixtures.contains(s.pos()))
                .toList();
    }

    public static long relevantActions(ActivitySite site, String kind) {
        // Kinds outside the switch give an empty set and so a total of 0; storage with 3 deposits
        // and 2 withdrawals gives 5.
        Set<String> actions = switch (kind) {
            case "bed", "window" -> Set.of("sleep");
            case "storage" -> Set.of("deposit", "withdraw");
            case "workshop" -> Set.of("craft", "furnace_input", "furnace_fuel",
                    "smelt_collect");
            case "farm" -> Set.of("plant", "till", "farming");
            case "mine" -> Set.of("mining");
            case "door" -> Set.of("door_open", "door_close");
            default -> Set.of();
        };
        return actions.stream().mapToLong(a -> site.actions().getOrDefault(a, 0L)).sum();
    }

    public static double roleBias(String kind, RoomUnderstanding.Description room,
                                  boolean arriving) {
        boolean aligned = switch (kind) {
            case "bed", "window" -> room.purposes().contains("bedroom");
            case "storage" -> room.purposes().contains("storage");
            case "workshop" -> room.purposes().contains("crafting");
            case "farm" -> room.purposes().contains("farm");
            default -> false;
        };
        // The two factors multiply: a bed in a bedroom while arriving scores 1.25 * 1.3 = 1.625,
        // while a door has no room match and tops out at 1.3.
        return (aligned ? PlaceDefaults.PLACE_ROLE_BIAS : 1.0)
                * (arriving && Set.of("door", "window", "bed").contains(kind)
                ? PlaceDefaults.PLACE_ARRIVAL_BIAS : 1.0);
    }

    public static double repetition(BlockPos pos, UUID player, Identifier dimension,
                                    long now, Collection<EventRecord> history) {
        double factor = 1.0;
        for (EventRecord event : history) {
            if (!event.targetPlayer().equals(player) || !event.dimension().equals(dimension)) {
                continue;
            }
            long age = now - event.gameTime();
            // Only events for this player and dimension count, and only if they are no older than
            // 48,000 ticks, not in the future, and within 12 blocks (distSqr up to 144).
            if (age < 0 || age >= PlaceDefaults.PLACE_REPEAT_RECOVERY
                    || pos.distSqr(event.approximatePosition()) > PlaceDefaults.PLACE_REPEAT_RADIUS
                    * PlaceDefaults.PLACE_REPEAT_RADIUS) {
                continue;
            }
            // Each matching event gives 0.3 + 0.7 * age / 48000, and the smallest one wins: an
            // event at age 12,000 gives 0.475, one at age 0 gives 0.3, and with no matching events
            // the factor stays 1.0.
            factor = Math.min(factor, PlaceDefaults.PLACE_REPEAT_FLOOR
                    + (1 - PlaceDefaults.PLACE_REPEAT_FLOOR) * age
                    / PlaceDefaults.PLACE_REPEAT_RECOVERY);
        }
        return factor;
    }
}
