/*
 * Registers three scenario tests for the ambient unease event and the cue dispatcher; each test
 * first clears dispatcher session state and builds an open platform around the player. The first
 * two force the event through EventSelector. They compare the event history count, the queue size
 * and the manifestation slot against values taken before the call. The third plays and schedules a
 * cue directly and checks the queue after the delay. Checks that wait on the client or on later
 * ticks run in callbacks, so succeed is called only inside them.
 */
package com.quararen.removed.test.scenario;

import com.quararen.removed.director.EventSelector;
import com.quararen.removed.entity.HerobrinePathingEntity;
import com.quararen.removed.event.AmbientCueDispatcher;
import com.quararen.removed.memory.EventRecord;
import com.quararen.removed.memory.HerobrineWorldState;
import com.quararen.removed.multiplayer.ManifestationRegistry;
import com.quararen.removed.network.payload.TestReportPayload;
import com.quararen.removed.test.ScenarioTest;
import com.quararen.removed.test.TestContext;
import com.quararen.removed.test.TestRegistry;

import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.AABB;

/**
 * Ambient-unease checks: spectators abort the event, the cue spawns no body and
 * holds no manifestation slot, and scheduled cues are delivered by the dispatcher.
 */
public final class AmbientUneaseTests {

    /**
     * The delivery check runs at this delay plus 2, six ticks after scheduling, so the queue is
     * inspected only after the cue's delay has passed.
     */
    private static final int SCHEDULED_CUE_DELAY_TICKS = 4;

    private AmbientUneaseTests() {}

    /**
     * Each test is registered under the "ambient" category with its id, and each calls
     * resetAmbient itself.
     */
    public static void register(List<ScenarioTest> out) {
        out.add(TestRegistry.test("ambient_unease_spectator_abort", "ambient", AmbientUneaseTests::spectatorAbort));
        out.add(TestRegistry.test("ambient_unease_no_body", "ambient", AmbientUneaseTests::noBody));
        out.add(TestRegistry.test("ambient_cue_schedule_delivers", "ambient", AmbientUneaseTests::scheduleDelivers));
    }

    /** A spectator must abort the event before anything enters the shared queue. */
    private static void spectatorAbort(TestContext ctx) {
        resetAmbient();
        ctx.skybox().openPlatform(16);
        ctx.park(8, 8, 0f, 0f);
        // The baseline counts are read after the switch to spectator, so only the forced attempt
        // can change them.
        ctx.player().setGameMode(GameType.SPECTATOR);
        HerobrineWorldState state = worldState(ctx);
        int before = historyCount(state, "ambient_unease");
        int queuedBefore = AmbientCueDispatcher.queuedCount();

        EventSelector.ForceResult result = EventSelector.force(state, ctx.player(), "ambient_unease", true);
        ctx.assertTrue(!result.success(), "ambient_unease ran for a spectator");
        ctx.assertTrue(AmbientCueDispatcher.queuedCount() == queuedBefore,
                "spectator abort queued a cue");
        ctx.assertTrue(historyCount(state, "ambient_unease") == before,
                "spectator abort recorded ambient_unease");
        ctx.assertTrue(!ManifestationRegistry.isBusy(),
                "spectator abort took the manifestation slot");
        // The player is set back to creative before succeeding so later tests do not start in
        // spectator mode.
        ctx.player().setGameMode(GameType.CREATIVE);
        ctx.succeed();
    }

    /**
     * Forced ambient_unease on open ground must succeed, be recorded exactly once,
     * hold no manifestation slot, spawn no pathing body and leave no client figure.
     */
    private static void noBody(TestContext ctx) {
        resetAmbient();
        ctx.skybox().openPlatform(24);
        ctx.park(12, 12, 0f, 0f);
        HerobrineWorldState state = worldState(ctx);
        int before = historyCount(state, "ambient_unease");

        EventSelector.ForceResult result = EventSelector.force(state, ctx.player(), "ambient_unease", true);
        // The history count must rise by exactly one, so a missing record and a duplicate both
        // fail.
        ctx.assertTrue(result.success(), "ambient_unease quiet-aborted on solid ground: " + result.reasons());
        ctx.assertTrue(historyCount(state, "ambient_unease") == before + 1,
                "forced ambient_unease did not record exactly once");
        ctx.assertTrue(!ManifestationRegistry.isBusy(), "ambient_unease claimed the manifestation slot");
        ctx.assertTrue(!pathingNearby(ctx), "ambient_unease spawned a pathing body");

        // The client check for a leftover figure needs a query round trip, so the slot is checked
        // again there, after the cue has had time to act.
        ctx.queryThen(() -> {
            TestReportPayload report = ctx.requireReport();
            ctx.assertTrue(!report.present(), "ambient_unease left a client manifestation");
            ctx.assertTrue(!ManifestationRegistry.isBusy(), "slot became busy after the cue");
            ctx.succeed();
        });
    }

    /** Immediate play bypasses the queue; a scheduled cue is queued and delivered after its delay. */
    private static void scheduleDelivers(TestContext ctx) {
        resetAmbient();
        ctx.skybox().openPlatform(12);
        ctx.park(6, 6, 0f, 0f);
        int queuedBefore = AmbientCueDispatcher.queuedCount();

        // Immediate play must not leave anything queued.
        AmbientCueDispatcher.play(ctx.player(), SoundEvents.AMBIENT_CAVE, SoundSource.AMBIENT,
                ctx.player().position(), 0.7f, 1.0f);
        ctx.assertTrue(AmbientCueDispatcher.queuedCount() == queuedBefore,
                "immediate play held a cue on the shared queue");

        AmbientCueDispatcher.schedule(ctx.player(), SoundEvents.AMBIENT_CAVE, SoundSource.AMBIENT,
                ctx.player().position(), 0.7f, 1.0f, SCHEDULED_CUE_DELAY_TICKS);
        // Measured against queuedBefore rather than zero, so cues already on the shared queue do
        // not affect the check.
        ctx.assertTrue(AmbientCueDispatcher.queuedCount() == queuedBefore + 1,
                "scheduled cue was not queued for the target");
        ctx.delay(SCHEDULED_CUE_DELAY_TICKS + 2, () -> {
            ctx.assertTrue(AmbientCueDispatcher.queuedCount() == queuedBefore,
                    "scheduled cue was not delivered (queue still held it)");
            ctx.assertTrue(!ManifestationRegistry.isBusy(), "dispatcher delivery claimed a slot");
            ctx.succeed();
        });
    }

    private static void resetAmbient() {
        // Clear dispatcher session state left over from earlier tests.
        AmbientCueDispatcher.clearSession();
    }

    private static HerobrineWorldState worldState(TestContext ctx) {
        return HerobrineWorldState.get(ctx.player().level().getServer());
    }

    /**
     * Counts matching ids among the recent records only; the tests use it as a before/after
     * difference, not as an absolute total.
     */
    private static int historyCount(HerobrineWorldState state, String eventId) {
        int count = 0;
        for (EventRecord record : state.eventHistory().recent()) {
            if (record.eventId().equals(eventId)) {
                count++;
            }
        }
        return count;
    }

    private static boolean pathingNearby(TestContext ctx) {
        // Searches 48 blocks around the player, excluding the player, and skips bodies that are
        // dead or removed so a despawned one does not count.
        AABB box = ctx.player().getBoundingBox().inflate(48.0);
        for (Entity entity : ctx.level()
                .getEntities(ctx.player(), box, e -> e instanceof HerobrinePathingEntity)) {
            if (entity.isAlive() && !entity.isRemoved()) {
                return true;
            }
        }
        return false;
    }
}
