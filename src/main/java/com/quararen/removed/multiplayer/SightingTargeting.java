/*
 * Decides whether a target player may receive an ambiguous manifestation and how much weight such
 * events get in selection. allowAmbiguousSighting is the gate: sightingWeightFactor returns zero
 * whenever it refuses, and categoryWeightFactor applies that factor only to beat families that use
 * a manifestation slot. explainAmbiguousRefusal adds one diagnostic line for a refusal, walking
 * similar checks in a similar order.
 */
package com.quararen.removed.multiplayer;

import com.quararen.removed.director.DirectorContext;
import com.quararen.removed.event.BeatFamily;
import com.quararen.removed.event.EventContext;
import com.quararen.removed.memory.HerobrineWorldState;

import java.util.Objects;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;

/**
 * Shared eligibility helper for ambiguous manifestations.
 */
public final class SightingTargeting {

    private SightingTargeting() {}

    /**
     * True only when the target may receive an ambiguous manifestation event.
     * Without shared sightings the isolation tracker decides; with them, at most
     * six potential observers may be nearby.
     */
    public static boolean allowAmbiguousSighting(EventContext context) {
        Objects.requireNonNull(context, "context");
        ServerPlayer target = context.target();
        // The pattern binding supplies the ServerLevel that the observer count below needs.
        if (target.isSpectator() || !(target.level() instanceof ServerLevel level)) {
            return false;
        }
        // Registry capacity is checked before either multiplayer rule, so a busy registry refuses
        // regardless of nearby players.
        if (!ManifestationRegistry.canStartFor(target)) {
            return false;
        }
        if (!MultiplayerDefaults.sharedSightingsEnabled) {
            return !IsolationTracker.shouldSuppressAmbiguousSightingAround(target);
        }

        int observers = IsolationTracker.countPotentialObservers(level, target.position());
        return observers <= MultiplayerDefaults.MAX_OBSERVERS_FOR_SHARED_SIGHTING;
    }

    /** Diagnostics explaining a false {@link #allowAmbiguousSighting}. */
    public static void explainAmbiguousRefusal(EventContext context) {
        Objects.requireNonNull(context, "context");
        ServerPlayer target = context.target();
        // Only the first matching reason is recorded. isBusy is tested before canStartFor so that
        // a running manifestation gets its specific message, and the final branch is reported
        // whenever none of the earlier checks matched.
        if (target.isSpectator()) {
            context.diagnostics().add("target is spectating");
        } else if (!(target.level() instanceof ServerLevel)) {
            context.diagnostics().add("target is not on a server level");
        } else if (ManifestationRegistry.isBusy()) {
            context.diagnostics().add("a manifestation is already active (one Herobrine at a time) — wait for it to end or /herobrine remove");
        } else if (!ManifestationRegistry.canStartFor(target)) {
            context.diagnostics().add("target cannot host a manifestation right now");
        } else {
            context.diagnostics().add("ambiguous sighting suppressed (too many potential observers nearby)");
        }
    }

    /** Optional soft factor for weight-table callers; zero means "do not enter selection". */
    public static double sightingWeightFactor(EventContext context) {
        Objects.requireNonNull(context, "context");
        if (!allowAmbiguousSighting(context)) {
            return 0.0;
        }

        DirectorContext director = context.director();
        // Worked example: an isolated target gives 1.0 × 1.15 = 1.15, and a non-isolated target
        // with two nearby players gives 0.25. A target that is neither isolated nor near anyone
        // keeps 1.0. The group-congregation multiplier then applies on top of any of these.
        double factor = 1.0;
        if (director.isolated()) {
            factor *= 1.15;
        } else if (director.nearbyPlayers() > 0) {
            factor *= 0.25;
        }

        HerobrineWorldState worldState = context.worldState();
        ServerPlayer target = context.target();
        ChunkPos playerChunk = target.chunkPosition();
        if (GlobalActivityRegions.isGroupCongregationNear(
                worldState, target.level().dimension(), playerChunk)) {
            factor *= MultiplayerDefaults.CTX_GROUP_CONGREGATION_SIGHTING;
        }
        // Clamping keeps the result non-negative, so callers can treat zero as the only exclusion
        // value.
        return Math.max(0.0, factor);
    }

    /** Categories that use no manifestation slot are unaffected; others use {@link #sightingWeightFactor}. */
    public static double categoryWeightFactor(EventContext context, BeatFamily category) {
        Objects.requireNonNull(category, "category");
        if (!category.usesManifestationSlot()) {
            return 1.0;
        }
        return sightingWeightFactor(context);
    }
}
