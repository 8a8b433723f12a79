package com.quararen.removed.client.manifestation.behaviour;

import com.quararen.removed.client.manifestation.ActiveSighting;
import com.quararen.removed.client.manifestation.HerobrineManifestation;
import com.quararen.removed.client.manifestation.Observation;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/**
 * Read-only data handed to a {@link SightingBehaviour} for one client-side sighting tick.
 */
public final class BehaviourContext {
    private final Minecraft minecraft;
    private final LocalPlayer player;
    private final Level level;
    private final HerobrineManifestation manifestation;
    private final @Nullable ActiveSighting sighting;
    private final Observation observation;
    private final double distance;
    private final @Nullable String antiComedyReason;

    /**
     * Stores the references as given; sighting and antiComedyReason are the only arguments
     * declared nullable.
     */
    public BehaviourContext(Minecraft minecraft, LocalPlayer player, Level level, HerobrineManifestation manifestation,
            @Nullable ActiveSighting sighting, Observation observation, double distance,
            @Nullable String antiComedyReason) {
        this.minecraft = minecraft;
        this.player = player;
        this.level = level;
        this.manifestation = manifestation;
        // A null sighting makes tracked() and likelyObserved() return false.
        this.sighting = sighting;
        this.observation = observation;
        this.distance = distance;
        // Null means the current spot gives no reason to leave.
        this.antiComedyReason = antiComedyReason;
    }

    public Minecraft minecraft() {
        return this.minecraft;
    }

    public LocalPlayer player() {
        return this.player;
    }

    public Level level() {
        return this.level;
    }

    public HerobrineManifestation manifestation() {
        return this.manifestation;
    }

    /** The live sighting record, or {@code null} when the sighting is untracked. */
    public @Nullable ActiveSighting sighting() {
        return this.sighting;
    }

    /** Whether a live sighting record exists. */
    public boolean tracked() {
        return this.sighting != null;
    }

    public Observation observation() {
        return this.observation;
    }

    public double distance() {
        return this.distance;
    }

    /** A reason the body must leave this space, otherwise {@code null}. */
    public @Nullable String antiComedyReason() {
        return this.antiComedyReason;
    }

    /** Whether the sighting record marks the body as likely observed. */
    public boolean likelyObserved() {
        // An untracked sighting always reports false, so callers need no separate null check.
        return this.sighting != null && this.sighting.likelyObserved();
    }
}
