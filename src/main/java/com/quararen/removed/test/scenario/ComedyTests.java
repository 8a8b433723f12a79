/*
 * Registers three scenario tests for how the figure behaves. Each test builds an open platform,
 * places a stand point and parks the player facing it. It then spawns a figure and waits on client
 * reports. Spawns and queries are answered asynchronously, so each step continues in then,
 * awaitReport or polling callbacks, and each test succeeds only in its last callback. The tests
 * differ in lighting, in a tree trunk beside the figure, and in whether they check removal,
 * withdrawal or the renderer.
 */
package com.quararen.removed.test.scenario;

import com.quararen.removed.multiplayer.SightingOrchestrator;
import com.quararen.removed.network.payload.TestReportPayload;
import com.quararen.removed.test.ScenarioTest;
import com.quararen.removed.test.TestContext;
import com.quararen.removed.test.TestDefaults;
import com.quararen.removed.test.TestRegistry;

import java.util.List;

import net.minecraft.world.phys.Vec3;

/**
 * Comedy checks: open-daylight cancellation, no in-place pop while watched at
 * timeout, and a no-op client renderer for the pathing entity.
 */
public final class ComedyTests {

    private ComedyTests() {}

    public static void register(List<ScenarioTest> out) {
        out.add(TestRegistry.test("comedy_open_daylight_cancel", "comedy", ComedyTests::openDaylightCancel));
        out.add(TestRegistry.test("comedy_no_timer_pop_onscreen", "comedy", ComedyTests::noTimerPopOnscreen));
        out.add(TestRegistry.test("comedy_pathing_noop_renderer", "comedy", ComedyTests::pathingNoopRenderer));
    }

    /** At noon on open ground, a spawned figure must appear and then be removed. */
    private static void openDaylightCancel(TestContext ctx) {
        ctx.setNoon();
        ctx.skybox().openPlatform(20);
        // The figure stands 16 blocks along z from the player at (8, 2), with nothing built
        // between them on the open platform.
        Vec3 him = ctx.stand(8, 18);
        ctx.parkFacing(8, 2, him);
        float face = ctx.faceYaw(him, ctx.player().position());
        // The empty delay followed by then waits 20 ticks before spawning.
        ctx.delay(20, () -> { });
        ctx.then(() -> {
            int spawn = ctx.clientSpawn(him, face, false, false, -1);
            ctx.awaitReport(spawn, "daylight spawn missing");
            ctx.then(() -> {
                TestReportPayload appeared = ctx.requireReport();
                ctx.assertTrue(appeared.present(), "open daylight figure never appeared to be cancelled");
                // Once the figure is seen present, the client is polled until it is gone; if it is
                // still there after the remove timeout, the test fails.
                ctx.awaitClientReport(report -> !report.present(),
                        TestDefaults.REMOVE_POLL_TIMEOUT_TICKS,
                        "open daylight clear-ground lawn statue was allowed to remain", ctx::succeed);
            });
        });
    }

    /** On timeout while still watched, the figure must withdraw rather than vanish in place. */
    private static void noTimerPopOnscreen(TestContext ctx) {
        ctx.skybox().openPlatform(20);
        ctx.skybox().treeTrunk(9, 18, 3);
        Vec3 him = ctx.stand(8, 18);
        ctx.parkFacing(8, 2, him);
        float face = ctx.faceYaw(him, ctx.player().position());
        ctx.delay(20, () -> { });
        ctx.then(() -> {
            // Uses the short auto-departure time so the timeout hits while the player is still
            // facing the figure.
            int spawn = ctx.clientSpawn(him, face, false, false, TestDefaults.SHORT_AUTO_DEPARTURE_TICKS);
            ctx.awaitReport(spawn, "timer spawn missing");
            // The poll passes on a departing report, or on an absence not flagged as a pop while
            // seen; the context's own popped-while-seen flag must then also be clear.
            ctx.awaitObserved(() -> ctx.awaitClientReport(report -> report.departing()
                            || (!report.present() && !report.poppedWhileSeen()), TestDefaults.DEPART_POLL_TIMEOUT_TICKS,
                    "still watching at timeout — must start withdrawal, not vanish in place", () -> {
                        ctx.assertTrue(!ctx.poppedWhileSeen(),
                                "despawned in place while still on-screen at timeout (timer pop)");
                        ctx.succeed();
                    }));
        });
    }

    /** A dev-spawned pathing entity must have a no-op renderer on the client. */
    private static void pathingNoopRenderer(TestContext ctx) {
        ctx.skybox().openPlatform(12);
        Vec3 him = ctx.stand(6, 8);
        ctx.parkFacing(6, 2, him);
        float yaw = ctx.faceYaw(him, ctx.player().position());
        SightingOrchestrator.Launch launch = SightingOrchestrator.requestDevManifestation(
                ctx.player(), 99, him.x, him.y, him.z, yaw);
        ctx.assertTrue(launch.started(), "dev manifestation refused: " + launch.detail());
        // The renderer query is repeated until the report names an entity in a loaded level
        // instead of no_entity or no_level; the no-op flag is then asserted on that report.
        ctx.awaitReportMatching(ctx::clientQueryRenderer,
                report -> !"no_entity".equals(report.extra()) && !"no_level".equals(report.extra()),
                TestDefaults.REMOVE_POLL_TIMEOUT_TICKS,
                "pathing entity never reached the client to be checked", () -> {
                    TestReportPayload report = ctx.requireReport();
                    ctx.assertTrue(report.rendererNoop(),
                            "pathing entity renderer is visible to vanilla (" + report.extra() + ")");
                    ctx.succeed();
                });
    }
}
