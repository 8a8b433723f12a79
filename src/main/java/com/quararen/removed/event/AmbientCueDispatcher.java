package com.quararen.removed.event;

import com.quararen.removed.QuaraRenRemoved;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.Holder;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Server-side dispatcher for {@link AmbientUneaseEvent}'s cue sounds, including
 * delayed sounds so a multi-sound cue (e.g. trailing footsteps) plays out over
 * time.
 *
 * <p>Sounds are sent directly as {@link ClientboundSoundPacket}s to one specific
 * player; other players do not hear them.
 *
 * <p>This class never decides <em>whether</em> a cue happens, only <em>when</em>
 * each individual sound in an already-decided cue goes out.
 */
public final class AmbientCueDispatcher {

	/**
	 * One queue for all players and dimensions. Entries hold a UUID and dimension rather than the
	 * player, so a departed player's sounds are dropped at play time.
	 */
	private static final List<Queued> QUEUE = new ArrayList<>();
	/**
	 * Guards against registering the hook twice, which would count every queued delay down twice
	 * per tick.
	 */
	private static boolean registered;

	private AmbientCueDispatcher() {
	}

	/**
	 * Registers the server end-tick hook that drains due cues. Idempotent.
	 */
	public static void register() {
		if (registered) {
			return;
		}
		registered = true;
		ServerTickEvents.END_SERVER_TICK.register(AmbientCueDispatcher::onEndServerTick);
		// The queue is static and would otherwise carry sounds into the next server started in the
		// same process.
		ServerLifecycleEvents.SERVER_STOPPED.register(server -> clearSession());
	}

	/**
	 * Plays one sound at {@code at} immediately, via a {@link ClientboundSoundPacket}
	 * sent only to {@code player}.
	 */
	public static void play(
		final ServerPlayer player,
		final Holder<SoundEvent> sound,
		final SoundSource source,
		final Vec3 at,
		final float volume,
		final float pitch
	) {
		Objects.requireNonNull(player, "player");
		Objects.requireNonNull(sound, "sound");
		Objects.requireNonNull(source, "source");
		Objects.requireNonNull(at, "at");
		// A fresh random seed is sent with every sound.
		player.connection.send(new ClientboundSoundPacket(
			sound, source, at.x, at.y, at.z, volume, pitch, player.getRandom().nextLong()
		));
	}

	/**
	 * Schedules one sound to play {@code delayTicks} server ticks from now instead
	 * of immediately; {@code delayTicks <= 0} plays it immediately, no queue
	 * involvement at all. Nothing is queued if the backlog is already at
	 * {@link AmbientCueDefaults#MAX_QUEUED_CUES}.
	 */
	public static void schedule(
		final ServerPlayer player,
		final Holder<SoundEvent> sound,
		final SoundSource source,
		final Vec3 at,
		final float volume,
		final float pitch,
		final int delayTicks
	) {
		Objects.requireNonNull(player, "player");
		if (delayTicks <= 0) {
			play(player, sound, source, at, volume, pitch);
			return;
		}
		// The cap counts entries from all players together.
		if (QUEUE.size() >= AmbientCueDefaults.MAX_QUEUED_CUES) {
			QuaraRenRemoved.LOGGER.debug("AmbientCueDispatcher: queue full, dropping cue sound");
			return;
		}
		// The dimension is captured now, so a sound whose player has since changed dimension is
		// not played at a position from the old one.
		QUEUE.add(new Queued(player.getUUID(), player.level().dimension(), sound, source, at, volume, pitch, delayTicks));
	}

	/** Number of cue sounds currently queued, not yet played. */
	public static int queuedCount() {
		return QUEUE.size();
	}

	/** Drops every queued cue instead of playing it (server stop cleanup). */
	public static void clearSession() {
		QUEUE.clear();
	}

	private static void onEndServerTick(final MinecraftServer server) {
		if (QUEUE.isEmpty()) {
			return;
		}
		final Iterator<Queued> iterator = QUEUE.iterator();
		while (iterator.hasNext()) {
			final Queued queued = iterator.next();
			// Counting down happens before the check. A sound queued with delay N plays on the
			// N-th end-of-tick pass, including the pass of the tick it was queued in.
			if (--queued.remainingTicks > 0) {
				continue;
			}
			// The entry is removed before the player lookup, so a sound whose player is gone is
			// dropped rather than retried.
			iterator.remove();
			final ServerPlayer player = server.getPlayerList().getPlayer(queued.playerId);
			if (player == null || !player.level().dimension().equals(queued.dimension)) {
				continue;
			}
			// play sends directly and never touches QUEUE, so the iterator stays valid.
			play(player, queued.sound, queued.source, queued.at, queued.volume, queued.pitch);
		}
	}

	private static final class Queued {
		private final UUID playerId;
		private final ResourceKey<Level> dimension;
		private final Holder<SoundEvent> sound;
		private final SoundSource source;
		private final Vec3 at;
		private final float volume;
		private final float pitch;
		private int remainingTicks;

		private Queued(
			final UUID playerId,
			final ResourceKey<Level> dimension,
			final Holder<SoundEvent> sound,
			final SoundSource source,
			final Vec3 at,
			final float volume,
			final float pitch,
			final int remainingTicks
		) {
			this.playerId = playerId;
			this.dimension = dimension;
			this.sound = sound;
			this.source = source;
			this.at = at;
			this.volume = volume;
			this.pitch = pitch;
			this.remainingTicks = remainingTicks;
		}
	}
}
