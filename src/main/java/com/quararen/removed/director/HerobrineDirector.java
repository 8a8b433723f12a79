package com.quararen.removed.director;

import com.quararen.removed.filming.FilmSession;
import com.quararen.removed.memory.HerobrineWorldState;
import com.quararen.removed.memory.PlayerMemory;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Director entry point.
 *
 * <p>Hooks {@code ServerTickEvents.END_SERVER_TICK}, bails out early during an active film session
 * or with no players online, and only evaluates players once every
 * {@link DirectorDefaults#EVALUATION_INTERVAL_TICKS} ticks.
 */
public final class HerobrineDirector {
	// Far in the past so the first tick after startup evaluates.
	private static long lastEvaluationTick = Long.MIN_VALUE / 2;

	private HerobrineDirector() {
	}

	public static void register() {
		ServerTickEvents.END_SERVER_TICK.register(HerobrineDirector::onEndServerTick);
		// Statics outlive a server in the same process. Resetting on stop lets the next server
		// evaluate on its first tick.
		ServerLifecycleEvents.SERVER_STOPPED.register(server -> clearSession());
	}

	private static void onEndServerTick(MinecraftServer server) {
		// A film session pauses observation and evaluation, but the interval clock keeps running.
		// Evaluation resumes at once afterward if 60 ticks have passed.
		if (FilmSession.isActive()) {
			return;
		}

		if (server.getPlayerList().getPlayers().isEmpty()) {
			return;
		}

		observePlayers(server);

		long gameTime = server.overworld().getGameTime();
		if (!shouldEvaluateEvents(gameTime)) {
			return;
		}
		// There is one stamp per batch: every online player is evaluated on the same tick, and a
		// player who joins mid-interval waits for the next batch.
		lastEvaluationTick = gameTime;

		HerobrineWorldState worldState = HerobrineWorldState.get(server);
		for (ServerPlayer player : server.getPlayerList().getPlayers()) {
			evaluatePlayer(worldState, player, gameTime);
		}
	}

	// Per-tick observation hook; currently does nothing.
	private static void observePlayers(MinecraftServer server) {
	}

	private static boolean shouldEvaluateEvents(long gameTime) {
		// Starting from Long.MIN_VALUE / 2 rather than Long.MIN_VALUE keeps this subtraction from
		// overflowing for non-negative gameTime.
		return gameTime - lastEvaluationTick >= DirectorDefaults.EVALUATION_INTERVAL_TICKS;
	}

	private static void evaluatePlayer(HerobrineWorldState worldState, ServerPlayer player, long gameTime) {
		PlayerMemory memory = worldState.getOrCreate(player.getUUID());
		DirectorContext ctx = DirectorContext.from(player, memory, gameTime);
		// Tension is advanced before selection so this evaluation's weights see the updated value.
		TensionModel.tick(ctx);
		EventSelector.evaluate(worldState, ctx);
	}

	/** Resets the evaluation clock and per-session director state. */
	public static void clearSession() {
		lastEvaluationTick = Long.MIN_VALUE / 2;
		TensionModel.clearSession();
		BundleRunner.clearSession();
	}
}
