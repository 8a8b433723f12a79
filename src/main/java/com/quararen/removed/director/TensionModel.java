package com.quararen.removed.director;

import com.quararen.removed.QuaraRenRemoved;
import com.quararen.removed.event.BeatFamily;
import com.quararen.removed.memory.PlayerMemory;
import com.quararen.removed.memory.TensionState;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

/**
 * Smooth, time-based escalation curve.
 *
 * <p>Thin Minecraft wiring over the pure rules in {@link PacingMath}: each
 * {@link #tick} feeds player-state stimulus, arms contextual spikes, and relaxes
 * tension toward the assembled target; {@link #eligibilityMultiplier} and
 * {@link #contextWeightFactor} shape candidate scoring.
 */
public final class TensionModel {
    /**
     * These trackers are keyed by player UUID, never drop individual entries, and are emptied only
     * by clearSession.
     */
    private static final Map<UUID, ChunkPos> LAST_CHUNK = new HashMap<>();
    private static final Map<UUID, ResourceKey<Level>> LAST_DIMENSION = new HashMap<>();

    private TensionModel() {
    }

    /**
     * One-off provocation bump (manual button, etc.).
     */
    public static void applyProvocation(PlayerMemory memory, String kind) {
        // This bump is applied directly to tension and caps at 1.0. The next tick then relaxes it
        // back toward the target.
        memory.setTension(Math.min(1.0, memory.tension() + 0.08));
    }

    /**
     * Advances the director by one evaluation window. Tension follows a single
     * assembled target and relaxes toward it.
     */
    public static void tick(DirectorContext ctx) {
        PlayerMemory memory = ctx.memory();
        TensionState t = memory.tensionState();
        long now = ctx.gameTime();
        // Tension is sampled both before and after the relax, and the first sample is taken even
        // when the step below returns early.
        memory.reactions().sampleTension(memory.tension(), isSpikeActive(t),
                ctx.player().level().dimension(), ctx.player().blockPosition(), now);

        long last = t.lastUpdateTick();
        // The first tick after a reset assumes a 60-tick step. A zero or negative delta only
        // resyncs the clock.
        long delta = last < 0 ? DirectorDefaults.EVALUATION_INTERVAL_TICKS : now - last;
        if (delta <= 0) {
            t.setLastUpdateTick(now);
            return;
        }
        // Large gaps advance play time by at most 200 ticks, so a 5,000-tick pause moves the
        // cycle, decay and relax by only 200.
        long clamped = Math.min(delta, DirectorDefaults.TENSION_MAX_PLAY_DELTA_TICKS);
        t.setLastUpdateTick(now);
        t.addPlayTicks(clamped);

        // The phase has to be set before assembleTarget reads it. An unset negative phase is
        // treated as 0 there.
        ensureCyclePhase(ctx.player(), t);

        // Update the player-state stimulus BEFORE computing this step's target so
        // the fresh contribution is felt immediately:
        //   exploration: decays over time; travel and new ground feed it.
        //   progression: newly completed advancements feed it; a burst arms a spike.
        decayCredits(t, clamped);
        accrueExploration(ctx, t);
        pollProgression(ctx, t, now);
        // The spike is armed before the target is built, so it already counts in this step.
        maybeArmContextualSpike(ctx, t);

        double target = PacingMath.assembleTarget(
                t.playTicks(),
                t.cyclePhaseOffsetTicks(),
                t.explorationCredit(),
                t.progressCredit(),
                isSpikeActive(t),
                t.spikeMagnitude(),
                t.calmUntilTick() > 0 && now < t.calmUntilTick(),
                isSpikeRefractory(t));

        // Relax quickly toward the target while a spike is active, slowly otherwise.
        double halfLife = isSpikeActive(t)
                ? DirectorDefaults.TENSION_SPIKE_RELAX_HALF_LIFE_TICKS
                : DirectorDefaults.TENSION_RELAX_HALF_LIFE_TICKS;
        // With a 200-tick step, a 3,600-tick half-life moves about 3.8% of the gap per tick, and a
        // 24,000-tick half-life about 0.58%.
        double next = PacingMath.relaxToward(memory.tension(), target, clamped, halfLife);

        memory.reactions().sampleTension(next, isSpikeActive(t),
                ctx.player().level().dimension(), ctx.player().blockPosition(), now);
        memory.setTension(next);
        // The latch follows the relaxed value, not the target.
        updatePanicLatch(t, next);
    }

    /**
     * The tension target {@link #tick} relaxes toward at {@code gameTime}:
     * the time cycle, the player-state stimulus, any active spike carry, and the
     * calm-window clamp — but not the relax itself. Pure wiring over
     * {@link PacingMath#assembleTarget}, exposed so candidates can be scored against
     * the target rather than the lagged value.
     */
    public static double targetTension(PlayerMemory memory, long gameTime) {
        TensionState t = memory.tensionState();
        return PacingMath.assembleTarget(
                t.playTicks(),
                t.cyclePhaseOffsetTicks(),
                t.explorationCredit(),
                t.progressCredit(),
                isSpikeActive(t),
                t.spikeMagnitude(),
                t.calmUntilTick() > 0 && gameTime < t.calmUntilTick(),
                isSpikeRefractory(t));
    }

    /** Arms an exceptional tension spike of magnitude 0.7, rate-limited to one per 8 hours of play. */
    public static boolean triggerExceptionalSpike(PlayerMemory memory, String reason) {
        return triggerExceptionalSpike(memory, DirectorDefaults.TENSION_SPIKE_MAGNITUDE, reason);
    }

    /**
     * Arms an exceptional tension spike with an explicit magnitude, lasting one hour
     * of play and rate-limited to one start per 8 hours of play.
     * Returns {@code true} if armed.
     */
    public static boolean triggerExceptionalSpike(PlayerMemory memory, double magnitude, String reason) {
        TensionState t = memory.tensionState();
        long play = t.playTicks();
        long lastSpike = t.spikeStartedPlayTicks();
        // The 576,000-tick limit (8 hours at 20 ticks per second) is measured from the previous
        // spike's start, not its end. A negative start means no spike has ever been armed.
        if (lastSpike >= 0 && play - lastSpike < DirectorDefaults.TENSION_SPIKE_MIN_INTERVAL_TICKS) {
            return false;
        }
        // The spike lasts 72,000 play ticks, which is one hour.
        t.beginSpike(magnitude, play, play + DirectorDefaults.TENSION_SPIKE_DURATION_TICKS);
        QuaraRenRemoved.LOGGER.debug(
                "TensionModel: exceptional spike armed (reason={} magnitude={} playTicks={})",
                reason, magnitude, play);
        return true;
    }

    /** True while an exceptional spike is currently active. */
    public static boolean isSpikeActive(PlayerMemory memory) {
        return isSpikeActive(memory.tensionState());
    }

    /** True while tension is latched in the panic band. */
    public static boolean isPanicBandLatched(PlayerMemory memory) {
        return memory.tensionState().panicActive();
    }

    /**
     * Immediate tension drop after an event. Each category has an authored drop
     * plus an optional calm-window clamp; {@link #tick} performs the gradual
     * relax afterwards.
     */
    public static void applyEventDrop(PlayerMemory memory, BeatFamily category, long gameTime) {
        // The drop is 0.35 for a sighting or phenomenon, 0.12 for evidence and 0.03 for ambient,
        // and the result is floored at 0.
        double drop = DirectorDefaults.TENSION_DROP_AFTER_EVENT * categoryDropScale(category);
        double next = clamp(memory.tension() - drop);
        memory.setTension(next);
        TensionState t = memory.tensionState();
        long calmFor = calmWindowFor(category);
        if (calmFor > 0) {
            // Taking the max means a shorter window never cuts an active one short. The calm
            // window caps the target at 0.18 until it ends.
            t.setCalmUntilTick(Math.max(t.calmUntilTick(), gameTime + calmFor));
        }
        // The latch is updated from the dropped value before an on-screen beat clears it outright.
        updatePanicLatch(t, next);
        // Only on-screen manifestations cash out the panic latch and any active spike.
        if (category.usesManifestationSlot()) {
            t.setPanicActive(false);
            // End the active spike now, keeping its magnitude and start time.
            if (isSpikeActive(t)) {
                // Moving the end to now starts the 216,000-tick refractory immediately and leaves
                // the rate limit anchored on the original start.
                t.beginSpike(t.spikeMagnitude(), t.spikeStartedPlayTicks(), t.playTicks());
            }
        }
    }

    public static double clamp(double d) {
        return PacingMath.clamp(d);
    }

    /**
     * Generic eligibility for a bare tension value. Category-aware scoring uses
     * {@link #eligibilityMultiplier(PlayerMemory, BeatFamily)}, which also accounts
     * for {@link PlayerMemory#sightingsOffered()} and the panic latch.
     */
    public static double eligibilityMultiplier(double tension) {
        return PacingMath.genericEligibility(tension);
    }

    public static double eligibilityMultiplier(PlayerMemory memory, BeatFamily category) {
        double t = clamp(memory.tension());
        boolean panic = memory.tensionState().panicActive();
        if (category == BeatFamily.SIGHTING) {
            return PacingMath.introductionSightingEligibility(
                    memory.tensionState().playTicks(),
                    memory.sightingsOffered(),
                    PacingMath.sightingEligibility(t, panic));
        }
        if (category == BeatFamily.PHENOMENON) {
            return PacingMath.phenomenonEligibility(t, panic);
        }
        if (category == BeatFamily.AMBIENT) {
            return PacingMath.ambientEligibility(t, panic);
        }
        return PacingMath.genericEligibility(t);
    }

    /**
     * Context multiplier for a category, read from {@link DirectorContext}: a
     * recent major event and nearby players dampen; isolation, exploration,
     * underground, returning home, night and storm raise selected categories.
     * Never negative.
     */
    public static double contextWeightFactor(DirectorContext ctx, BeatFamily category) {
        // On-screen beats range from 0.15 · 0.35 ≈ 0.053 (a recent major event with players
        // nearby) up to about 1.84 (isolated, exploring, returning home, night and storm).
        double factor = 1.0;
        boolean strongManifestation = category.usesManifestationSlot();

        // A recent major event suppresses everything.
        if (ctx.recentMajorEvent()) {
            factor *= DirectorDefaults.CTX_RECENT_MAJOR_EVENT;
        }

        // Nearby players weight the player-visible beats down.
        if (ctx.nearbyPlayers() > 0 && strongManifestation) {
            factor *= DirectorDefaults.CTX_MULTI_PLAYER_SIGHTING;
        }

        // Isolation favors on-screen manifestations and, less so, ambience.
        if (ctx.isolated()) {
            if (strongManifestation) {
                factor *= DirectorDefaults.CTX_ISOLATED_SIGHTING;
            } else if (category == BeatFamily.AMBIENT) {
                factor *= DirectorDefaults.CTX_ISOLATED_AMBIENT;
            }
        }
        if (ctx.exploring() && strongManifestation) {
            factor *= DirectorDefaults.CTX_EXPLORING_SIGHTING;
        }
        if (ctx.underground() && category == BeatFamily.AMBIENT) {
            factor *= DirectorDefaults.CTX_UNDERGROUND_AMBIENT;
        }
        // Returning home favors evidence, and on-screen beats slightly.
        if (ctx.returningHome()) {
            if (category == BeatFamily.EVIDENCE) {
                factor *= DirectorDefaults.CTX_RETURNING_HOME_EVIDENCE;
            } else if (strongManifestation) {
                factor *= DirectorDefaults.CTX_RETURNING_HOME_SIGHTING;
            }
        }
        if (ctx.night()) {
            if (category == BeatFamily.AMBIENT) {
                factor *= DirectorDefaults.CTX_NIGHT_AMBIENT;
            } else if (strongManifestation) {
                factor *= DirectorDefaults.CTX_NIGHT_SIGHTING;
            }
        }
        if (ctx.storm()) {
            factor *= DirectorDefaults.CTX_STORM;
        }

        return Math.max(0.0, factor);
    }

    /** Clears in-memory per-player trackers. */
    public static void clearSession() {
        LAST_CHUNK.clear();
        LAST_DIMENSION.clear();
    }

    /**
     * Derives a deterministic, well-distributed cycle start-phase from the player's
     * UUID — no RNG — within a 1,080,000-tick band. Only set once.
     */
    private static void ensureCyclePhase(ServerPlayer player, TensionState t) {
        if (t.cyclePhaseOffsetTicks() >= 0) {
            return;
        }
        long band = Math.max(1L, 1080000L);
        // Knuth's multiplicative constant spreads the hash bits. An int hash times this constant
        // stays under about 5.7e18, so the long product cannot overflow. The 1,080,000-tick band
        // is one sixth of the long wave's period.
        t.setCyclePhaseOffsetTicks(Math.floorMod(player.getUUID().hashCode() * 2654435761L, band));
    }

    // --- player-state-driven stimulus ---

    /** Decays both credits with a half-life of 72,000 play ticks — old discoveries fade. */
    private static void decayCredits(TensionState t, long deltaPlayTicks) {
        double expl = t.explorationCredit();
        double prog = t.progressCredit();
        if (expl <= 0 && prog <= 0) {
            return;
        }
        // A 200-tick step multiplies both credits by about 0.998.
        double factor = Math.pow(0.5, deltaPlayTicks / DirectorDefaults.TENSION_STIMULUS_HALF_LIFE_TICKS);
        t.setExplorationCredit(expl * factor);
        t.setProgressCredit(prog * factor);
    }

    /**
     * Feeds exploration credit: a steady small trickle while exploring, and a bigger
     * step when the player enters a chunk the player's memory has no activity
     * recorded for (new ground).
     */
    private static void accrueExploration(DirectorContext ctx, TensionState t) {
        double add = 0.0;
        if (ctx.exploring()) {
            // A trickle of 0.002 per evaluation while exploring, plus 0.05 for each newly found
            // chunk.
            add += DirectorDefaults.TENSION_CREDIT_EXPLORING_PER_EVAL;
        }
        if (isNewGround(ctx)) {
            add += DirectorDefaults.TENSION_CREDIT_NEW_CHUNK;
        }
        if (add > 0.0) {
            t.setExplorationCredit(t.explorationCredit() + add);
        }
    }

    /** True (and advances the per-player last-chunk) when the player has just entered
     * a chunk no activity has ever been recorded in — new ground discovered. */
    private static boolean isNewGround(DirectorContext ctx) {
        ServerPlayer player = ctx.player();
        ChunkPos now = player.chunkPosition();
        // The chunk is always recorded, even when it is not new. On a player's first evaluation
        // the previous chunk is null, so it counts as new ground if no activity is recorded there.
        ChunkPos last = LAST_CHUNK.put(player.getUUID(), now);
        if (now.equals(last)) {
            return false;
        }
        return ctx.memory().activity().get(player.level().dimension(), now) == null;
    }

    /**
     * Polls the completed-advancement count at most every 1200 ticks. Each newly
     * completed advancement adds progression credit; three or more at once arm an
     * exceptional spike.
     */
    private static void pollProgression(DirectorContext ctx, TensionState t, long gameTime) {
        long last = t.lastAdvancementPollTick();
        if (last >= 0 && gameTime - last < DirectorDefaults.TENSION_ADVANCEMENT_POLL_INTERVAL_TICKS) {
            return;
        }
        ServerPlayer player = ctx.player();
        MinecraftServer server = player.level().getServer();
        if (server == null) {
            return;
        }
        // The poll tick is stamped only once a server is available, so polling is retried on every
        // evaluation until then.
        t.setLastAdvancementPollTick(gameTime);
        int count = countCompletedAdvancements(server, player);
        int previous = t.advancementsCounted();
        t.setAdvancementsCounted(count);
        if (previous < 0) {
            // Without this baseline, every advancement a player already had on first observation
            // would count as one burst.
            return; // first observation is a baseline, not a burst
        }
        int gained = count - previous;
        if (gained <= 0) {
            return; // unchanged or lower counts are ignored
        }
        // Each advancement adds 0.4 credit. Three at once add 1.2, which alone gives a stimulus of
        // about 0.18 · 1.2 / 4.2 ≈ 0.051.
        t.setProgressCredit(t.progressCredit() + gained * DirectorDefaults.TENSION_CREDIT_ADVANCEMENT);
        // A burst of 3+ in one poll arms the spike; smaller gains only feed credit.
        if (gained >= DirectorDefaults.TENSION_ADVANCEMENT_BURST_COUNT) {
            triggerExceptionalSpike(ctx.memory(), "advancement_burst");
        }
    }

    private static int countCompletedAdvancements(MinecraftServer server, ServerPlayer player) {
        PlayerAdvancements progress = player.getAdvancements();
        int done = 0;
        for (AdvancementHolder holder : server.getAdvancements().getAllAdvancements()) {
            if (progress.getOrStartProgress(holder).isDone()) {
                done++;
            }
        }
        return done;
    }

    // --- contextual spikes ---

    /**
     * Arms the spike on two cheap mechanical facts — a dimension change, or a deep
     * descent (Y ≤ -32) while isolated underground. Subject to the spike rate limit.
     */
    private static void maybeArmContextualSpike(DirectorContext ctx, TensionState t) {
        ServerPlayer player = ctx.player();
        ResourceKey<Level> dim = player.level().dimension();
        ResourceKey<Level> prev = LAST_DIMENSION.put(player.getUUID(), dim);
        // No spike fires on a player's first observation (prev is null). On a dimension change the
        // descent check is skipped.
        if (prev != null && !prev.equals(dim)) {
            triggerExceptionalSpike(ctx.memory(), "dimension_change");
            return;
        }
        // This condition stays true on every evaluation while the player is deep, but the rate
        // limit lets only one spike through every 8 hours.
        if (ctx.isolated() && ctx.underground() && player.getY() <= DirectorDefaults.TENSION_SPIKE_DEEP_Y) {
            triggerExceptionalSpike(ctx.memory(), "deep_isolated_descent");
        }
    }

    private static boolean isSpikeActive(TensionState t) {
        // A spike end of 0 or less means no spike has been armed.
        return t.spikeEndsPlayTicks() > 0 && t.playTicks() < t.spikeEndsPlayTicks();
    }

    /** True during the 216,000-play-tick cooldown after an exceptional spike ends. */
    private static boolean isSpikeRefractory(TensionState t) {
        long ends = t.spikeEndsPlayTicks();
        if (ends <= 0) {
            return false;
        }
        long play = t.playTicks();
        // The refractory period is 216,000 play ticks (3 hours), during which the target is capped
        // at 0.20.
        return play >= ends && play < ends + DirectorDefaults.TENSION_SPIKE_REFRACTORY_TICKS;
    }

    /**
     * Maintains the panic latch: enter at 0.72 or above, leave only at 0.45 or below.
     */
    private static void updatePanicLatch(TensionState t, double tension) {
        if (t.panicActive()) {
            // The gap between 0.45 and 0.72 keeps the latch from toggling on small swings.
            if (tension <= DirectorDefaults.TENSION_PANIC_EXIT) {
                t.setPanicActive(false);
            }
        } else if (tension >= DirectorDefaults.TENSION_PANIC_ENTER) {
            t.setPanicActive(true);
        }
    }

    // --- shared derivation tables ---

    /**
     * Calm window per just-fired event, in game ticks.
     */
    private static long calmWindowFor(BeatFamily category) {
        return switch (category) {
            // 120,000 ticks is 100 minutes and 24,000 is 20 minutes. As with the other switches
            // here, a new family will not compile until it is listed.
            case SIGHTING, PHENOMENON -> DirectorDefaults.TENSION_CALM_AFTER_SIGHTING_TICKS;
            case EVIDENCE -> DirectorDefaults.TENSION_CALM_AFTER_EVIDENCE_TICKS;
            case AMBIENT -> DirectorDefaults.TENSION_CALM_AFTER_AMBIENT_TICKS;
        };
    }

    /** Per-category multiple of the base tension drop. */
    private static double categoryDropScale(BeatFamily category) {
        return switch (category) {
            case SIGHTING, PHENOMENON -> DirectorDefaults.TENSION_DROP_SCALE_SIGHTING;
            case EVIDENCE -> DirectorDefaults.TENSION_DROP_SCALE_EVIDENCE;
            case AMBIENT -> DirectorDefaults.TENSION_DROP_SCALE_AMBIENT;
        };
    }
}
