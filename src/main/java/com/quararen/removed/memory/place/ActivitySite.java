/*
 * Keeps an immutable tally of what happened at one block position in one dimension: how often each
 * action ran, how many items each action used, and a per-role support score. record returns a new
 * site with one more action added and its role weights from RoomPurpose merged in. contradict
 * returns a new site in which functional roles not named in the incoming set are scaled by a fixed
 * factor.
 */
package com.quararen.removed.memory.place;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/**
 * Aggregated action evidence at one site. Role support saturates at a fixed cap and fades when contradicted by other
 * roles.
 */
public record ActivitySite(ResourceKey<Level> dimension, BlockPos pos, Map<String, Long> actions,
        Map<String, Long> items, Map<String, Double> support, long lastAction) {
    public static final Codec<ActivitySite> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Level.RESOURCE_KEY_CODEC.fieldOf("dimension").forGetter(ActivitySite::dimension),
            BlockPos.CODEC.fieldOf("pos").forGetter(ActivitySite::pos),
            Codec.unboundedMap(Codec.STRING, Codec.LONG).fieldOf("actions").forGetter(ActivitySite::actions),
            Codec.unboundedMap(Codec.STRING, Codec.LONG).fieldOf("items").forGetter(ActivitySite::items),
            Codec.unboundedMap(Codec.STRING, Codec.DOUBLE).fieldOf("support").forGetter(ActivitySite::support),
            Codec.LONG.fieldOf("lastAction").forGetter(ActivitySite::lastAction)
    ).apply(instance, ActivitySite::new));

    /**
     * Positions are made immutable and the maps are copied with Map.copyOf, so the record cannot
     * be changed through the caller's objects, and any null key or value is rejected.
     */
    public ActivitySite {
        pos = pos.immutable();
        actions = Map.copyOf(actions);
        items = Map.copyOf(items);
        support = Map.copyOf(support);
    }

    public static ActivitySite empty(ResourceKey<Level> dimension, BlockPos pos) {
        return new ActivitySite(dimension, pos, Map.of(), Map.of(), Map.of(), 0L);
    }

    public ActivitySite record(String action, String item, int amount, long now) {
        HashMap<String, Long> counts = new HashMap<>(this.actions);
        // Each call adds exactly one to the action's count, whatever the amount is.
        counts.merge(action, 1L, Long::sum);
        HashMap<String, Long> itemCounts = new HashMap<>(this.items);
        // Item totals are keyed as "action:item", for example record("mine", "stone", 3, t) adds 3
        // to "mine:stone"; an empty item or an amount of 0 or less leaves the item totals
        // unchanged.
        if (!item.isEmpty() && amount > 0) {
            itemCounts.merge(action + ":" + item, (long) amount, Long::sum);
        }
        HashMap<String, Double> votes = new HashMap<>(this.support);
        // The cap is applied inside the merge function, so it only acts when a role already has a
        // score; a role's first weight is stored as RoomPurpose returns it.
        RoomPurpose.actionWeights(action, item)
            .forEach((role, value) -> votes.merge(role, value, (a, b) -> Math.min(RoomDefaults.MAX_SITE_SUPPORT, a + b)));
        return new ActivitySite(this.dimension, this.pos, counts, itemCounts, votes, now);
    }

    public ActivitySite contradict(Set<String> incoming) {
        if (incoming.isEmpty()) {
            return this;
        }
        HashMap<String, Double> votes = new HashMap<>(this.support);
        // Roles for which RoomPurpose.functional is false, and roles named in the incoming set,
        // keep their score; lastAction is kept as it was, because this is not a new action.
        votes.replaceAll((role, value) -> RoomPurpose.functional(role) && !incoming.contains(role) ? value * RoomDefaults.CONTRADICTING_ACTION_FACTOR : value);
        return new ActivitySite(this.dimension, this.pos, this.actions, this.items, votes, this.lastAction);
    }
}
