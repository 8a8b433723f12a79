/*
 * Exercises the bundle runner through EventSelector.forceBundle. The real Dusk Visitation bundle
 * is checked against its tension, game-mode and sky-light gates, and ScriptedBundle, whose steps
 * log their own indices, checks the completion and abort contract. BundleRunner and
 * AmbientCueDispatcher keep session state outside each scenario, so every scenario starts with
 * resetBundle, and those that leave a live session clear it before succeeding. Recording is
 * checked by counting matching ids in the recent event history before and after; step order is
 * checked by comparing ScriptedBundle.ran() with expected index lists. Waits use waitUntil on
 * BundleRunner.isActive and then assert in a chained then step.
 */
package com.quararen.removed.test.scenario;

import com.quararen.removed.director.BundleRunner;
import com.quararen.removed.director.DirectorContext;
import com.quararen.removed.director.EventSelector;
import com.quararen.removed.event.AmbientCueDispatcher;
import com.quararen.removed.event.BeatBundle;
import com.quararen.removed.event.BeatFamily;
import com.quararen.removed.event.EventContext;
import com.quararen.removed.event.bundle.DuskVisitationBundle;
import com.quararen.removed.memory.EventRecord;
import com.quararen.removed.memory.HerobrineWorldState;
import com.quararen.removed.memory.PlayerMemory;
import com.quararen.removed.multiplayer.ManifestationRegistry;
import com.quararen.removed.test.ScenarioTest;
import com.quararen.removed.test.TestContext;
import com.quararen.removed.test.TestDefaults;
import com.quararen.removed.test.TestRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LightLayer;

/**
 * Dusk Visitation bundle tests: the bundle must only be recorded once it has completed and must
 * refuse cleanly on tension, game-mode and sky-light gates. Scripted bundles cover the runner's
 * COMPLETE/ABORT contract.
 */
public final class DuskVisitationTests {

    private static final double BUNDLE_START_TENSION = 0.40;

    private DuskVisitationTests() {}

    /**
     * Registers eight scenarios in the "bundle" group; only the climax-abort one gets a custom
     * timeout.
     */
    public static void register(List<ScenarioTest> out) {
        out.add(TestRegistry.test("dusk_visitation_force_refuses_low_tension", "bundle",
            DuskVisitationTests::forceRefusesLowTension));
        out.add(TestRegistry.test("dusk_visitation_force_refuses_spectator", "bundle",
            DuskVisitationTests::forceRefusesSpectator));
        out.add(TestRegistry.test("dusk_visitation_force_refuses_underground", "bundle",
            DuskVisitationTests::forceRefusesUnderground));
        out.add(TestRegistry.test("dusk_visitation_force_starts_without_record", "bundle",
            DuskVisitationTests::forceStartsWithoutRecord));
        // Longer timeout so the climax step's delay can elapse.
        out.add(TestRegistry.test("dusk_visitation_climax_abort_no_record", "bundle",
            duskClimaxWaitTicks() + TestDefaults.DEFAULT_TIMEOUT_TICKS, DuskVisitationTests::climaxAbortNoRecord));

        // Scripted bundles exercising the runner's real ABORT/COMPLETE contract.
        out.add(TestRegistry.test("bundle_complete_records_once", "bundle",
            DuskVisitationTests::completeRecordsOnce));
        out.add(TestRegistry.test("bundle_abort_cancels_rest", "bundle",
            DuskVisitationTests::abortCancelsRest));
        out.add(TestRegistry.test("bundle_force_refuses_when_active", "bundle",
            DuskVisitationTests::forceRefusesWhenActive));
    }

    /** Reason guard: below the real tension band the bundle must refuse before any step runs. */
    private static void forceRefusesLowTension(TestContext ctx) {
        resetBundle();
        ctx.skybox().openPlatform(16);
        ctx.park(8, 8, 0, 0);
        // Tension 0.0 is written directly into the player's memory. The asserts then require a
        // false result, no active session, and an unchanged dusk_visitation count.
        setTension(ctx, 0.0);
        int before = historyCount(ctx, "dusk_visitation");
        boolean started = EventSelector.forceBundle(worldState(ctx), ctx.player(),
            new DuskVisitationBundle());
        ctx.assertTrue(!started, "dusk_visitation started below the tension band");
        ctx.assertTrue(!BundleRunner.isActive(ctx.player().getUUID()), "refused bundle left a session");
        ctx.assertTrue(historyCount(ctx, "dusk_visitation") == before, "refused bundle recorded a unit");
        ctx.succeed();
    }

    /** Reason guard: a spectator must be refused. */
    private static void forceRefusesSpectator(TestContext ctx) {
        resetBundle();
        ctx.skybox().openPlatform(16);
        ctx.park(8, 8, 0, 0);
        setTension(ctx, 0.50);
        ctx.player().setGameMode(GameType.SPECTATOR);
        boolean started = EventSelector.forceBundle(worldState(ctx), ctx.player(),
            new DuskVisitationBundle());
        ctx.assertTrue(!started, "dusk_visitation started for a spectator");
        ctx.assertTrue(!BundleRunner.isActive(ctx.player().getUUID()), "spectator force left a session");
        // Puts the player back in creative so later scenarios do not inherit spectator mode.
        ctx.player().setGameMode(GameType.CREATIVE);
        ctx.succeed();
    }

    /** Knowability guard: an enclosed room without sky light must be refused. */
    private static void forceRefusesUnderground(TestContext ctx) {
        resetBundle();
        ctx.skybox().room(8, 3, 8);
        ctx.park(4, 4, 0, 0);
        setTension(ctx, 0.50);
        // Lighting gets LIGHT_SETTLE_TICKS before it is read. The first assert requires sky light
        // 0 at the player, so a refusal here is shown to happen in a place with no sky light.
        ctx.delay(TestDefaults.LIGHT_SETTLE_TICKS, () -> {
            ctx.assertTrue(ctx.level().getBrightness(LightLayer.SKY,
                    ctx.player().blockPosition()) == 0,
                "enclosed skybox room still had sky light — underground gate was not exercised");
            boolean started = EventSelector.forceBundle(worldState(ctx), ctx.player(),
                new DuskVisitationBundle());
            ctx.assertTrue(!started, "dusk_visitation started underground");
            ctx.assertTrue(!BundleRunner.isActive(ctx.player().getUUID()), "underground force left a session");
            ctx.succeed();
        });
    }

    /** Start guard: mid-band tension must pass the gate and let the ambient step enter without
     * recording the whole bundle as one beat. */
    private static void forceStartsWithoutRecord(TestContext ctx) {
        resetBundle();
        ctx.skybox().openPlatform(24);
        ctx.park(12, 12, 0, 0);
        // At 0.50 forceBundle must start. Step 0 must not record dusk_visitation or its own
        // ambient_unease unit, and must not claim the manifestation slot.
        setTension(ctx, 0.50);
        int before = historyCount(ctx, "dusk_visitation");
        int ambientBefore = historyCount(ctx, "ambient_unease");
        boolean started = EventSelector.forceBundle(worldState(ctx), ctx.player(),
            new DuskVisitationBundle());
        ctx.assertTrue(started, "dusk_visitation force did not start on the surface at the gate");
        ctx.assertTrue(BundleRunner.isActive(ctx.player().getUUID()), "started bundle was not session-active");
        ctx.assertTrue(historyCount(ctx, "dusk_visitation") == before,
            "dusk_visitation recorded before the climax");
        ctx.assertTrue(historyCount(ctx, "ambient_unease") == ambientBefore,
            "bundle ambient step recorded as its own unit");
        ctx.assertTrue(!ManifestationRegistry.isBusy(), "ambient cue step claimed the manifestation slot");
        // Clears the live session so it does not carry into the next scenario.
        BundleRunner.clearSession();
        ctx.succeed();
    }

    /** Start the bundle in a band where the climax is ineligible; the bundle must abort and
     * nothing may reach the journal. */
    private static void climaxAbortNoRecord(TestContext ctx) {
        resetBundle();
        ctx.skybox().openPlatform(24);
        ctx.park(12, 12, 0, 0);
        // Pre-climax band: the ambient step runs but the climax is not eligible.
        double midBand = 0.45;
        // At 0.45 the ambient step must leave the session active. waitUntil then allows the climax
        // delay plus slack for the session to end, and the chained then confirms that neither id
        // was recorded and no manifestation remains.
        setTension(ctx, midBand);
        int before = historyCount(ctx, "dusk_visitation");
        int ambientBefore = historyCount(ctx, "ambient_unease");
        boolean started = EventSelector.forceBundle(worldState(ctx), ctx.player(),
            new DuskVisitationBundle());
        ctx.assertTrue(started, "dusk_visitation did not start in the pre-climax tension band");
        ctx.assertTrue(BundleRunner.isActive(ctx.player().getUUID()),
            "ambient step aborted immediately; climax abort was not exercised");
        UUID player = ctx.player().getUUID();
        ctx.waitUntil(() -> !BundleRunner.isActive(player), duskClimaxWaitTicks(),
            "dusk_visitation never cancelled after the ineligible climax");
        ctx.then(() -> {
            ctx.assertTrue(historyCount(ctx, "dusk_visitation") == before,
                "ineligible climax recorded dusk_visitation");
            ctx.assertTrue(historyCount(ctx, "ambient_unease") == ambientBefore,
                "aborted bundle recorded the ambient step as its own unit");
            ctx.assertTrue(!ManifestationRegistry.isBusy(), "aborted bundle left a manifestation");
            ctx.succeed();
        });
    }

    /** COMPLETE records the bundle exactly once and a later evaluate tick must not record it again. */
    private static void completeRecordsOnce(TestContext ctx) {
        resetBundle();
        ctx.skybox().openPlatform(12);
        ctx.park(6, 6, 0, 0);
        ScriptedBundle bundle = ScriptedBundle.complete("test_bundle_complete");
        int before = historyCount(ctx, bundle.id());
        ctx.assertTrue(EventSelector.forceBundle(worldState(ctx), ctx.player(), bundle),
            "scripted bundle force did not start");
        // The assert requires zero-delay step 0 to have run by the time forceBundle returns; step
        // 1 waits 1 tick and must run before the session ends.
        ctx.assertTrue(bundle.ran().equals(List.of(0)), "step 0 did not run on force");
        ctx.assertTrue(historyCount(ctx, bundle.id()) == before,
            "bundle recorded before the last step");
        UUID player = ctx.player().getUUID();
        ctx.waitUntil(() -> !BundleRunner.isActive(player), TestDefaults.BUNDLE_STEP_WAIT_TICKS,
            "scripted bundle never completed");
        ctx.then(() -> {
            ctx.assertTrue(bundle.ran().equals(List.of(0, 1)),
                "steps did not run in order: " + bundle.ran());
            // Exactly one new record must follow completion. pokeEvaluate then drives one selector
            // pass, and the count must still be before + 1.
            ctx.assertTrue(historyCount(ctx, bundle.id()) == before + 1,
                "completed bundle did not record exactly once");
            // A later evaluate tick must not record the completed bundle again.
            pokeEvaluate(ctx);
            ctx.assertTrue(historyCount(ctx, bundle.id()) == before + 1,
                "completed bundle recorded a second unit on the next evaluate");
            ctx.succeed();
        });
    }

    /** ABORT at a later step stops the script: the remainder never runs, nothing records. */
    private static void abortCancelsRest(TestContext ctx) {
        resetBundle();
        ctx.skybox().openPlatform(12);
        ctx.park(6, 6, 0, 0);
        ScriptedBundle bundle = ScriptedBundle.abortMid("test_bundle_abort");
        int before = historyCount(ctx, bundle.id());
        ctx.assertTrue(EventSelector.forceBundle(worldState(ctx), ctx.player(), bundle),
            "scripted abort bundle force did not start");
        ctx.assertTrue(bundle.ran().equals(List.of(0)), "step 0 did not run on force");
        UUID player = ctx.player().getUUID();
        // Step 1 runs promptly and aborts; step 2 is 0-delay so it would run on the NEXT tick if
        // the abort failed to cancel it.
        ctx.waitUntil(() -> !BundleRunner.isActive(player), TestDefaults.BUNDLE_STEP_WAIT_TICKS,
            "aborted bundle never left the session");
        ctx.then(() -> {
            // ran must be exactly [0, 1], since step 1 returned ABORT; the contains(2) check gives
            // a separate message if zero-delay step 2 ran anyway. The unchanged count shows that
            // ABORT records nothing.
            ctx.assertTrue(bundle.ran().equals(List.of(0, 1)),
                "abort step did not run; ran=" + bundle.ran());
            ctx.assertTrue(!bundle.ran().contains(2),
                "ABORT ran the remainder: " + bundle.ran());
            ctx.assertTrue(historyCount(ctx, bundle.id()) == before,
                "aborted bundle recorded a unit");
            ctx.succeed();
        });
    }

    /** forceBundle refuses to start a second bundle while one script already holds the session. */
    private static void forceRefusesWhenActive(TestContext ctx) {
        resetBundle();
        ctx.skybox().openPlatform(12);
        ctx.park(6, 6, 0, 0);
        // held's second step waits 10000 ticks, so the session stays active throughout this
        // scenario. The second force must be refused and must not advance held past step 0.
        ScriptedBundle held = ScriptedBundle.held("test_bundle_held");
        ctx.assertTrue(EventSelector.forceBundle(worldState(ctx), ctx.player(), held),
            "holding bundle force did not start");
        ctx.assertTrue(BundleRunner.isActive(ctx.player().getUUID()), "holding bundle was not active");
        boolean second = EventSelector.forceBundle(worldState(ctx), ctx.player(),
            ScriptedBundle.complete("test_bundle_second"));
        ctx.assertTrue(!second, "forceBundle started a second script while one was active");
        ctx.assertTrue(held.ran().equals(List.of(0)), "second force advanced the first script");
        BundleRunner.clearSession();
        ctx.succeed();
    }

    /**
     * Clears both the bundle runner session and the ambient cue session, since a session left by
     * an earlier scenario makes forceBundle refuse (see forceRefusesWhenActive).
     */
    private static void resetBundle() {
        BundleRunner.clearSession();
        AmbientCueDispatcher.clearSession();
    }

    private static void setTension(TestContext ctx, double tension) {
        // Writes tension into the PlayerMemory from getOrCreate, so a player with no memory yet
        // gets one.
        worldState(ctx).getOrCreate(ctx.player().getUUID()).setTension(tension);
    }

    private static HerobrineWorldState worldState(TestContext ctx) {
        // The world state is looked up from the player's server on every call rather than cached.
        return HerobrineWorldState.get(ctx.player().level().getServer());
    }

    /**
     * Linear count of records whose eventId matches. Only entries returned by recent() are seen,
     * so the scenarios rely on before/after differences rather than absolute totals.
     */
    private static int historyCount(TestContext ctx, String eventId) {
        int count = 0;
        for (EventRecord record : worldState(ctx).eventHistory().recent()) {
            if (record.eventId().equals(eventId)) {
                count++;
            }
        }
        return count;
    }

    private static int duskClimaxWaitTicks() {
        // Reads the delay of step index 1 from a fresh bundle, so the bundle must have at least
        // two steps. The long is cast to int before the BUNDLE_STEP_WAIT_TICKS slack is added.
        long delay = new DuskVisitationBundle().steps().get(1).delayTicks();
        return (int) delay + TestDefaults.BUNDLE_STEP_WAIT_TICKS;
    }

    private static void pokeEvaluate(TestContext ctx) {
        ServerPlayer player = ctx.player();
        HerobrineWorldState state = worldState(ctx);
        PlayerMemory memory = state.getOrCreate(player.getUUID());
        // Game time from the overworld of the player's server and the player's memory together
        // build the context for a single EventSelector.evaluate pass.
        long gameTime = player.level().getServer().overworld().getGameTime();
        EventSelector.evaluate(state, DirectorContext.from(player, memory, gameTime));
    }

    /**
     * A scripted {@link BeatBundle}: the runner only ever sees the abstract bundle + step
     * contract, so it proves COMPLETE/ABORT independent of any real bundle's eligibility gates.
     */
    private static final class ScriptedBundle implements BeatBundle {
        /**
         * Bundle id, used both for forceBundle and for counting history records.
         */
        private final String id;
        private final List<StepSpec> specs;
        /**
         * Indices of the steps that have run, in run order; every step object built by steps()
         * appends to this one list.
         */
        private final List<Integer> ran = new ArrayList<>();

        /**
         * Per-step script: the delay reported to the runner and the outcome returned when the step
         * runs.
         */
        private record StepSpec(long delayTicks, StepOutcome outcome) {}

        /**
         * Two CONTINUE steps with delays 0 and 1, for scenarios where the runner must reach the
         * end and record once.
         */
        static ScriptedBundle complete(String id) {
            return new ScriptedBundle(id, List.of(
                new StepSpec(0, StepOutcome.CONTINUE),
                new StepSpec(1, StepOutcome.CONTINUE)));
        }

        /**
         * Three steps: index 1 returns ABORT after a 1-tick delay, and index 2 has zero delay, so
         * it would appear in ran at once if the abort did not stop it.
         */
        static ScriptedBundle abortMid(String id) {
            return new ScriptedBundle(id, List.of(
                new StepSpec(0, StepOutcome.CONTINUE),
                new StepSpec(1, StepOutcome.ABORT),
                new StepSpec(0, StepOutcome.CONTINUE)));
        }

        /**
         * The second step's 10000-tick delay keeps the session open well beyond any wait in these
         * scenarios.
         */
        static ScriptedBundle held(String id) {
            return new ScriptedBundle(id, List.of(
                new StepSpec(0, StepOutcome.CONTINUE),
                new StepSpec(10000, StepOutcome.CONTINUE)));
        }

        private ScriptedBundle(String id, List<StepSpec> specs) {
            this.id = id;
            this.specs = specs;
        }

        List<Integer> ran() {
            // Returns a copy, so callers compare a fixed snapshot with List.of values and cannot
            // change the log.
            return List.copyOf(ran);
        }

        @Override
        public String id() {
            return id;
        }

        @Override
        public BeatFamily recordFamily() {
            return BeatFamily.AMBIENT;
        }

        @Override
        public boolean canRun(EventContext context) {
            // Always eligible, and weight returns a constant 0.01, so forceBundle results in these
            // scenarios depend on the runner rather than on gates.
            return true;
        }

        @Override
        public double weight(EventContext context) {
            return 0.01;
        }

        @Override
        public List<BundleStep> steps() {
            // Builds new step objects on each call. Each captures its own index and spec; run
            // appends to the shared ran list and returns the scripted outcome without using the
            // context.
            List<BundleStep> steps = new ArrayList<>(specs.size());
            for (int i = 0; i < specs.size(); i++) {
                final int index = i;
                final StepSpec spec = specs.get(i);
                steps.add(new BundleStep() {
                    @Override
                    public long delayTicks() {
                        return spec.delayTicks();
                    }

                    @Override
                    public StepOutcome run(EventContext context) {
                        ran.add(index);
                        return spec.outcome();
                    }
                });
            }
            // Returns an unmodifiable copy of the built list.
            return List.copyOf(steps);
        }
    }
}
