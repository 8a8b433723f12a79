package com.quararen.removed.director;

import com.quararen.removed.debug.DirectorNotifications;
import com.quararen.removed.event.BeatBundle;
import com.quararen.removed.event.BeatFamily;
import com.quararen.removed.event.EventContext;
import com.quararen.removed.event.EventDiagnostics;
import com.quararen.removed.event.HerobrineEvent;
import com.quararen.removed.memory.EventRecord;
import com.quararen.removed.memory.HerobrineWorldState;
import com.quararen.removed.memory.PlayerMemory;
import com.quararen.removed.multiplayer.SightingTargeting;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;

/**
 * Chooses which (if any) registered {@link HerobrineEvent} or {@link BeatBundle} fires for a given
 * player right now.
 *
 * <p>Each event's weight is built up in order:
 * <ol>
 *   <li>Hard {@link HerobrineEvent#canRun(com.quararen.removed.event.EventContext)} gate.</li>
 *   <li>Baseline weight, scaled by {@link SuppressionModel#familyWeight}.</li>
 *   <li>Tension eligibility multiplier ({@link TensionModel#eligibilityMultiplier}).</li>
 *   <li>Director adjustment ({@link TensionModel#contextWeightFactor}).</li>
 *   <li>Per-category multiplier ({@link com.quararen.removed.multiplayer.SightingTargeting}).</li>
 *   <li>Repetition penalty ({@link RepetitionPenalty}).</li>
 *   <li>Suppression factor ({@link SuppressionModel#factor}) and rarity scale.</li>
 *   <li>Sampled against the no-event weight, then weighted random among the rest.</li>
 * </ol>
 */
public final class EventSelector {
    private EventSelector() {
    }

    /**
     * Runs one director evaluation for the player in {@code directorCtx}.
     *
     * @return the id of the event or bundle that started, or empty if nothing fired this evaluation.
     */
    public static Optional<String> evaluate(HerobrineWorldState worldState, DirectorContext directorCtx) {
        Objects.requireNonNull(worldState, "worldState");
        Objects.requireNonNull(directorCtx, "directorCtx");

        EventContext ctx = EventContext.from(worldState, directorCtx);
        PlayerMemory memory = ctx.memory();
        long gameTime = ctx.gameTime();
        RandomSource random = ctx.random();

        // An active bundle consumes this evaluation.
        if (BundleRunner.advance(ctx)) {
            return Optional.empty();
        }

        // The cooldown is checked after the bundle step, so a running bundle still advances during
        // an event cooldown.
        if (!CooldownTracker.isAnyEventReady(memory, gameTime)) {
            return Optional.empty();
        }

        List<Candidate> eligible = new ArrayList<>();
        double sumWeights = 0.0;
        for (HerobrineEvent event : EventCatalogue.all()) {
            if (!event.canRun(ctx)) {
                continue;
            }
            double weight = computeWeight(event, ctx);
            // Non-positive weights are dropped so they take no slice of the roll and cannot skew
            // the cumulative walk.
            if (weight <= 0.0) {
                continue;
            }
            eligible.add(Candidate.beat(event, weight));
            sumWeights += weight;
        }
        for (BeatBundle bundle : BundleCatalogue.all()) {
            if (!bundle.canRun(ctx)) {
                continue;
            }
            double weight = computeBundleWeight(bundle, ctx);
            if (weight <= 0.0) {
                continue;
            }
            eligible.add(Candidate.bundle(bundle, weight));
            sumWeights += weight;
        }

        // With no candidates, this returns before the roll, so no random number is drawn.
        if (eligible.isEmpty()) {
            return Optional.empty();
        }

        // The "no event" option competes with the candidates in the same roll.
        double noEventWeight = DirectorDefaults.NO_EVENT_BASE_WEIGHT * calmNoneMultiplier(ctx, gameTime);
        double total = sumWeights + noEventWeight;
        double roll = random.nextDouble() * total;
        if (roll < noEventWeight) {
            return Optional.empty();
        }

        // Candidate slices start where the no-event slice ends. Events come first in catalogue
        // order, then bundles.
        double cursor = noEventWeight;
        Candidate chosen = null;
        for (Candidate entry : eligible) {
            cursor += entry.weight();
            if (roll < cursor) {
                chosen = entry;
                break;
            }
        }
        // Rounding can leave the roll past the last cumulative boundary.
        if (chosen == null) {
            chosen = eligible.get(eligible.size() - 1);
        }

        // Starting a bundle records no history and applies no tension drop here; recordBundleUnit
        // does both for each completed unit.
        if (chosen.bundle() != null) {
            BundleRunner.start(ctx, chosen.bundle());
            return Optional.of(chosen.bundle().id());
        }
        return executeAndRecord(ctx, chosen.event());
    }

    /** Computes one eligible bundle's final weight. */
    static double computeBundleWeight(BeatBundle bundle, EventContext ctx) {
        // Unlike computeWeight, bundles get no repetition penalty and no rarity scale.
        BeatFamily family = bundle.recordFamily();
        double weight = bundle.weight(ctx);
        weight *= SuppressionModel.familyWeight(family);
        weight *= TensionModel.eligibilityMultiplier(ctx.memory(), family);
        weight *= TensionModel.contextWeightFactor(ctx.director(), family);
        weight *= SightingTargeting.categoryWeightFactor(ctx, family);
        weight *= SuppressionModel.factor(ctx, family);
        return weight;
    }

    /** One weighted entry in the selection roll: exactly one of {@code event} or {@code bundle} is set. */
    private record Candidate(HerobrineEvent event, BeatBundle bundle, double weight) {
        static Candidate beat(HerobrineEvent event, double weight) {
            return new Candidate(event, null, weight);
        }

        static Candidate bundle(BeatBundle bundle, double weight) {
            return new Candidate(null, bundle, weight);
        }
    }

    /** Starts {@code bundle} for {@code player} if no bundle is active and the bundle can run. */
    public static boolean forceBundle(HerobrineWorldState worldState, ServerPlayer player, BeatBundle bundle) {
        Objects.requireNonNull(worldState, "worldState");
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(bundle, "bundle");
        // Only one bundle runs per player at a time. This check returns before player memory is
        // created.
        if (BundleRunner.isActive(player.getUUID())) {
            return false;
        }
        PlayerMemory memory = worldState.getOrCreate(player.getUUID());
        MinecraftServer server = player.level().getServer();
        // Reads the overworld clock, as HerobrineDirector does, so cooldowns and calm windows
        // compare on one clock. The player's own level is only a fallback when there is no server.
        long gameTime = server != null ? server.overworld().getGameTime() : player.level().getGameTime();
        DirectorContext directorCtx = DirectorContext.from(player, memory, gameTime);
        EventContext ctx = EventContext.from(worldState, directorCtx, EventDiagnostics.collecting());
        if (!bundle.canRun(ctx)) {
            return false;
        }
        BundleRunner.start(ctx, bundle);
        return true;
    }

    public static boolean tryForce(HerobrineWorldState worldState, ServerPlayer player, String eventId) {
        return tryForce(worldState, player, eventId, true);
    }

    /**
     * With requireCanRun false, canRun is skipped. Cooldowns, weights and the no-event roll never
     * apply to forcing, but execute can still abort.
     */
    public static boolean tryForce(HerobrineWorldState worldState, ServerPlayer player, String eventId,
            boolean requireCanRun) {
        return force(worldState, player, eventId, requireCanRun).success();
    }

    /** Runs the event with {@code eventId} for {@code player}, collecting the reasons it did or did not run. */
    public static ForceResult force(HerobrineWorldState worldState, ServerPlayer player, String eventId,
            boolean requireCanRun) {
        Objects.requireNonNull(worldState, "worldState");
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(eventId, "eventId");
        Optional<HerobrineEvent> found = EventCatalogue.findById(eventId);
        if (found.isEmpty()) {
            return new ForceResult(false, List.of("unknown event id '" + eventId + "'"));
        }
        HerobrineEvent event = found.get();
        PlayerMemory memory = worldState.getOrCreate(player.getUUID());
        MinecraftServer server = player.level().getServer();
        long gameTime = server != null ? server.overworld().getGameTime() : player.level().getGameTime();
        DirectorContext directorCtx = DirectorContext.from(player, memory, gameTime);
        EventDiagnostics diagnostics = EventDiagnostics.collecting();
        EventContext ctx = EventContext.from(worldState, directorCtx, diagnostics);
        if (requireCanRun && !event.canRun(ctx)) {
            // Guarantees that a refusal always carries at least one reason.
            if (diagnostics.isEmpty()) {
                diagnostics.add("canRun refused and gave no reason");
            }
            return new ForceResult(false, diagnostics.lines());
        }
        // A quiet abort in execute reports failure and records nothing.
        boolean ran = executeAndRecord(ctx, event).isPresent();
        return new ForceResult(ran, diagnostics.lines());
    }

    /** Computes one eligible event's final weight, applying every weighting factor listed above. */
    static double computeWeight(HerobrineEvent event, EventContext ctx) {
        BeatFamily family = event.family();
        double weight = event.weight(ctx);
        weight *= SuppressionModel.familyWeight(family);
        weight *= TensionModel.eligibilityMultiplier(ctx.memory(), family);
        weight *= TensionModel.contextWeightFactor(ctx.director(), family);
        weight *= SightingTargeting.categoryWeightFactor(ctx, family);
        weight *= RepetitionPenalty.factor(ctx, event);
        weight *= SuppressionModel.factor(ctx, family);
        if (event.rarity() != null) {
            weight *= event.rarity().weightScale();
        }
        return weight;
    }

    /** Boosts the no-event weight while a calm window is open or after a recent major event. */
    private static double calmNoneMultiplier(EventContext ctx, long gameTime) {
        // The comparison is strict: when gameTime equals calmUntilTick, the window counts as
        // closed.
        boolean calmWindowOpen = ctx.memory().tensionState().calmUntilTick() > gameTime;
        if (!calmWindowOpen && !ctx.director().recentMajorEvent()) {
            return 1.0;
        }
        return DirectorDefaults.CALM_NONE_WEIGHT_MULTIPLIER;
    }

    public record ForceResult(boolean success, List<String> reasons) {
        public ForceResult {
            // List.copyOf makes the reasons immutable and throws on a null list or a null entry.
            reasons = List.copyOf(reasons);
        }
    }

    private static Optional<String> executeAndRecord(EventContext ctx, HerobrineEvent event) {
        DirectorNotifications.announce(ctx.target(), event.id(), "attempting");
        // Only a successful execute records history and lowers tension.
        if (!event.execute(ctx)) {
            DirectorNotifications.announce(ctx.target(), event.id(), "quiet abort:");
            return Optional.empty();
        }
        ServerPlayer target = ctx.target();
        EventRecord record = new EventRecord(event.family(), event.id(), target.getUUID(), ctx.gameTime(),
                target.level().dimension().identifier(), event.historyApproximatePosition(ctx));
        ctx.worldState().recordEvent(record);
        TensionModel.applyEventDrop(ctx.memory(), event.family(), ctx.gameTime());
        return Optional.of(event.id());
    }

    /** Records one completed bundle unit at the target's current position and applies its tension drop. */
    static void recordBundleUnit(EventContext ctx, BeatBundle bundle) {
        ServerPlayer target = ctx.target();
        EventRecord record = new EventRecord(bundle.recordFamily(), bundle.id(), target.getUUID(), ctx.gameTime(),
                target.level().dimension().identifier(), BlockPos.containing(target.position()));
        ctx.worldState().recordEvent(record);
        TensionModel.applyEventDrop(ctx.memory(), bundle.recordFamily(), ctx.gameTime());
    }
}
