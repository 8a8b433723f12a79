/*
 * Bundles what one beat needs to decide and run for a single player at one moment: target,
 * memories, director snapshot, server, time, randomness and a diagnostics sink. Callers normally
 * build it through from, which takes the player, memory and game time from the DirectorContext so
 * they agree with that snapshot. The canonical constructor then rejects any null component.
 */
package com.quararen.removed.event;

import com.quararen.removed.director.DirectorContext;
import com.quararen.removed.memory.HerobrineWorldState;
import com.quararen.removed.memory.PlayerMemory;

import java.util.Objects;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;

/** Immutable inputs for one event selection/execution moment. */
public record EventContext(
        ServerPlayer target,
        PlayerMemory memory,
        HerobrineWorldState worldState,
        DirectorContext director,
        MinecraftServer server,
        long gameTime,
        RandomSource random,
        EventDiagnostics diagnostics) {

    /**
     * gameTime is a primitive long, so only the seven reference components are checked; a null
     * fails at once with the component name as the message.
     */
    public EventContext {
        Objects.requireNonNull(target, "target");
        Objects.requireNonNull(memory, "memory");
        Objects.requireNonNull(worldState, "worldState");
        Objects.requireNonNull(director, "director");
        Objects.requireNonNull(server, "server");
        Objects.requireNonNull(random, "random");
        Objects.requireNonNull(diagnostics, "diagnostics");
    }

    public static EventContext from(
            HerobrineWorldState worldState,
            DirectorContext director) {
        // Uses the shared disabled diagnostics, so refusals from this context are never explained.
        return from(worldState, director, EventDiagnostics.disabled());
    }

    public static EventContext from(
            HerobrineWorldState worldState,
            DirectorContext director,
            EventDiagnostics diagnostics) {
        Objects.requireNonNull(worldState, "worldState");
        Objects.requireNonNull(director, "director");
        Objects.requireNonNull(diagnostics, "diagnostics");
        // The server and the random source are both taken from this player, so a beat's randomness
        // comes from the target's own RandomSource.
        ServerPlayer player = director.player();
        return new EventContext(
                player,
                director.memory(),
                worldState,
                director,
                player.level().getServer(),
                director.gameTime(),
                player.getRandom(),
                diagnostics);
    }

    /** Whether this context is collecting refusal detail. */
    public boolean explaining() {
        return diagnostics.enabled();
    }
}
