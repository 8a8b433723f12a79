package com.quararen.removed.event;

import java.util.Set;

import net.minecraft.core.BlockPos;

/**
 * A beat the director may perform around the player.
 *
 * <p>{@link #execute} returns {@code false} on failed attempts.</p>
 */
public interface HerobrineEvent {

    /** Stable identifier of the beat. */
    String id();

    /** Beat family. */
    BeatFamily family();

    /** Optional sighting tags. */
    default Set<SightingTag> tags() { return Set.of(); }

    /** Evidence rarity; {@code null} by default. */
    default EvidenceRarity rarity() { return null; }

    /**
     * Whether the event can target the context player now.
     */
    boolean canRun(EventContext context);

    /** Selection weight. */
    double weight(EventContext context);

    /**
     * Executes the beat. Returns {@code true} only when it was actually started.
     */
    boolean execute(EventContext context);

    /**
     * A representative position recorded for this beat.
     * Default: the block containing the target player's position.
     */
    default BlockPos historyApproximatePosition(EventContext ctx) {
        // BlockPos.containing floors each coordinate, so negative fractions round down: an X of
        // -0.5 gives block -1, not 0.
        return BlockPos.containing(ctx.target().position());
    }
}
