/*
 * Decides who sees one sighting: the primary player alone, or together with nearby players. choose
 * checks the shared-sightings switch, gathers candidates within range and rolls a scope from three
 * weights. It then either samples a shuffled subset or takes candidates in level order up to a
 * cap. Any path that ends with a single viewer returns a solo selection, so a shared result always
 * has at least two viewers.
 */
package com.quararen.removed.multiplayer;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;

/** Builds the selected viewer set for one ordinary sighting primary. */
public final class ViewerSelection {
    private ViewerSelection() {
    }

    /** Multiplayer visibility scopes. */
    public enum Scope {
        /** Only the primary sees the sighting. */
        SOLO,
        /** The primary plus a random subset of nearby players. */
        NEARBY_SUBSET,
        /** The primary plus nearby players, up to four viewers in total. */
        ALL_NEARBY
    }

    /** Concrete selected audience for one sighting. */
    public record Selection(UUID primary, Scope scope, Set<UUID> viewers) {
        /**
         * Primary and scope must be non-null. Viewers is copied into an unmodifiable set, which
         * throws on a null set or a null element and does not keep the caller's iteration order.
         * Nothing here checks that viewers contains primary.
         */
        public Selection {
            Objects.requireNonNull(primary, "primary");
            Objects.requireNonNull(scope, "scope");
            viewers = Set.copyOf(viewers);
        }

        public int viewerCount() {
            return viewers.size();
        }

        public boolean shared() {
            return viewers.size() > 1;
        }
    }

    /** Rolls a viewer scope and picks the viewers for one sighting. */
    public static Selection choose(ServerPlayer primary, RandomSource random) {
        Objects.requireNonNull(primary, "primary");
        Objects.requireNonNull(random, "random");
        UUID primaryId = primary.getUUID();
        if (!MultiplayerDefaults.sharedSightingsEnabled) {
            return solo(primaryId);
        }

        List<ServerPlayer> candidates = nearbyCandidates(primary);
        if (candidates.isEmpty()) {
            return solo(primaryId);
        }
        Scope scope = rollScope(random);
        if (scope == Scope.SOLO) {
            return solo(primaryId);
        }

        Set<UUID> viewers = new LinkedHashSet<>();
        viewers.add(primaryId);
        if (scope == Scope.NEARBY_SUBSET) {
            // extra ranges from 1 to maxExtra. With 5 candidates, maxExtra is 3 and nextInt(3)
            // gives 0 to 2, so 1 to 3 players join the primary. With one candidate, nextInt(1) is
            // 0 and extra is 1.
            int maxExtra = Math.min(candidates.size(), 3);
            int extra = 1 + random.nextInt(Math.max(1, maxExtra));
            // Shuffling before taking from the front makes the subset random instead of favouring
            // the players the level lists first.
            shuffle(candidates, random);
            for (int i = 0; i < candidates.size() && viewers.size() < 1 + extra; i++) {
                viewers.add(candidates.get(i).getUUID());
            }
        } else {
            for (ServerPlayer candidate : candidates) {
                // The cap counts the primary, so at most MAX_VIEWERS_PER_MANIFESTATION minus one
                // candidates are added, in the order level.players() returned them; a cap of one
                // or less adds none and falls to the solo return below.
                if (viewers.size() >= MultiplayerDefaults.MAX_VIEWERS_PER_MANIFESTATION) {
                    break;
                }
                viewers.add(candidate.getUUID());
            }
        }
        if (viewers.size() <= 1) {
            return solo(primaryId);
        }
        return new Selection(primaryId, scope, viewers);
    }

    /** Creates a selection in which only the primary sees the sighting. */
    public static Selection solo(UUID primary) {
        Objects.requireNonNull(primary, "primary");
        return new Selection(primary, Scope.SOLO, Set.of(primary));
    }

    /** Non-spectator players in the primary's server level within 48 blocks of the primary. */
    public static List<ServerPlayer> nearbyCandidates(ServerPlayer primary) {
        Objects.requireNonNull(primary, "primary");
        if (!(primary.level() instanceof ServerLevel level)) {
            return List.of();
        }
        // 48 squared, so the comparison below works on squared distances without a square root per
        // player.
        double rangeSq = 2304.0;
        // Returns a fresh mutable list because choose shuffles it in place. The immutable empty
        // list above is never shuffled, since choose returns early when there are no candidates.
        List<ServerPlayer> candidates = new ArrayList<>();
        for (ServerPlayer other : level.players()) {
            if (other.isSpectator() || other.getUUID().equals(primary.getUUID())) {
                continue;
            }
            if (other.distanceToSqr(primary.position()) <= rangeSq) {
                candidates.add(other);
            }
        }
        return candidates;
    }

    private static Scope rollScope(RandomSource random) {
        // Negative weights count as zero. With weights 2, 1 and 1 the total is 4 and the roll lies
        // in [0, 4): below 2 gives SOLO, from 2 up to 3 gives NEARBY_SUBSET, and 3 or more gives
        // ALL_NEARBY. If every weight is zero, SOLO is returned without drawing.
        double solo = Math.max(0.0, MultiplayerDefaults.VIEWER_SCOPE_SOLO_WEIGHT);
        double subset = Math.max(0.0, MultiplayerDefaults.VIEWER_SCOPE_SUBSET_WEIGHT);
        double all = Math.max(0.0, MultiplayerDefaults.VIEWER_SCOPE_ALL_NEARBY_WEIGHT);
        double total = solo + subset + all;
        if (total <= 0.0) {
            return Scope.SOLO;
        }
        double roll = random.nextDouble() * total;
        if (roll < solo) {
            return Scope.SOLO;
        }
        if (roll < solo + subset) {
            return Scope.NEARBY_SUBSET;
        }
        return Scope.ALL_NEARBY;
    }

    private static void shuffle(List<ServerPlayer> players, RandomSource random) {
        // Fisher–Yates shuffle: each position, from the end down, swaps with a random index at or
        // before it, drawn from the caller's RandomSource.
        for (int i = players.size() - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            ServerPlayer swap = players.get(i);
            players.set(i, players.get(j));
            players.set(j, swap);
        }
    }
}
