/*
 * Builds small scenes for distant-watching checks, runs them as chained asynchronous steps on the
 * TestContext, and asserts on the client report each step produces. Each scene is set up and given
 * a 20-tick settle. A client dry-run or client spawn is then issued, its report is awaited by
 * sequence number, and require reads the latest report. Two scenes test vantage selection. Four
 * spawn a watcher next to a trunk and check pose, departure and vertical steadiness once it has
 * been observed. nearestTrunk and parseHeadYaw derive values the report does not hold directly.
 */
package com.quararen.removed.test.scenario;

import com.quararen.removed.network.payload.TestReportPayload;
import com.quararen.removed.test.ScenarioTest;
import com.quararen.removed.test.TestContext;
import com.quararen.removed.test.TestDefaults;
import com.quararen.removed.test.TestRegistry;

import java.util.List;

import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

/**
 * Distant watching scenarios: vantage selection through a client dry-run of the probe, pose
 * alignment of a spawned watcher, and how the watcher leaves once observed.
 */
public final class DistantWatchingTests {

    private DistantWatchingTests() {}

    /**
     * Adds the six scenarios, all in the "distant_watching" group, each pairing an id with its
     * method reference; none passes a custom timeout.
     */
    public static void register(List<ScenarioTest> out) {
        out.add(TestRegistry.test("watch_place_abort_open_lawn", "distant_watching",
            DistantWatchingTests::abortOpenLawn));
        out.add(TestRegistry.test("watch_place_cover_deniable", "distant_watching",
            DistantWatchingTests::placeCoverDeniable));
        out.add(TestRegistry.test("watch_faces_player_aligned", "distant_watching",
            DistantWatchingTests::facesPlayerAligned));
        out.add(TestRegistry.test("watch_approach_does_not_wait", "distant_watching",
            DistantWatchingTests::approachDoesNotWait));
        out.add(TestRegistry.test("watch_observed_then_walks", "distant_watching",
            DistantWatchingTests::observedThenWalks));
        out.add(TestRegistry.test("watch_no_bounce_stare", "distant_watching",
            DistantWatchingTests::noBounceStare));
    }

    /**
     * Open lawn straight ahead: no cover anywhere, so nothing deniable exists and the probe must
     * not accept a candidate.
     */
    private static void abortOpenLawn(TestContext ctx) {
        // The player stands at (8,8) on a 72-block platform with nothing else placed, so there is
        // no trunk anywhere. The assert needs both a rejected probe and a zero count in i0, so a
        // rejected probe that still reported candidates also fails.
        ctx.setNoon();
        ctx.skybox().openPlatform(72);
        ctx.park(8, 8, 0, 0);
        settle(ctx);
        ctx.then(() -> {
            // The dry-run returns a sequence number; awaitReport waits for the matching report,
            // and the nested then reads it only after that wait.
            int seq = ctx.clientDryRun();
            ctx.awaitReport(seq, "open-lawn dry-run missing");
            ctx.then(() -> {
                TestReportPayload report = require(ctx);
                ctx.assertTrue(!report.probeAccepted() && report.i0() == 0,
                    "open lawn produced an accepted distant-watch candidate (count="
                        + report.i0() + " extra=" + report.extra() + ")");
                ctx.succeed();
            });
        });
    }

    /**
     * Forest-margin geometry: the probe must accept a pick between 18 and 58 blocks out that
     * stands within 6 blocks of a trunk.
     */
    private static void placeCoverDeniable(TestContext ctx) {
        int size = 72;
        ctx.skybox().openPlatform(size);
        // The player sits at (36,8) and the forest margin spans x 12..44 and z 32..56, so its near
        // edge is 24 blocks ahead, inside the 18-to-58 band that the asserts below check against
        // distance a.
        int px = size / 2;
        int pz = 8;
        ctx.park(px, pz, 0, 0);
        ctx.skybox().forestMargin(px - 24, pz + 24, px + 8, pz + 48);
        settle(ctx);
        ctx.then(() -> {
            int seq = ctx.clientDryRun();
            ctx.awaitReport(seq, "cover dry-run missing");
            ctx.then(() -> {
                TestReportPayload report = require(ctx);
                ctx.assertTrue(report.probeAccepted(),
                    "forest-margin scene aborted \u2014 no deniable covered pick (extra="
                        + report.extra() + ")");
                // Using 17.99 rather than 18 lets a pick that lands a hair under 18 through
                // floating-point rounding of the reported distance still pass.
                ctx.assertTrue(report.a() >= 17.99,
                    "pick was closer than MIN_APPROACH_DISTANCE (" + report.a() + ")");
                ctx.assertTrue(report.a() > 10.0,
                    "pick stood in the open ten-block lawn-statue band (dist=" + report.a() + ")");
                ctx.assertTrue(report.a() <= 58.0,
                    "pick was outside the readable band (" + report.a() + ")");
                // Trunk distance is measured again on the server from the placed blocks, not taken
                // from the report.
                double nearest = nearestTrunk(ctx, report.x(), report.z());
                ctx.assertTrue(nearest <= TestDefaults.WATCH_COVER_NEAR,
                    String.format("pick was %.1f from the nearest trunk \u2014 open lawn, not half behind cover",
                        nearest));
                ctx.succeed();
            });
        });
    }

    /**
     * Full pose alignment: body yaw must line up with head yaw, and the body must face either
     * the player or clearly away from it, never somewhere in between.
     */
    private static void facesPlayerAligned(TestContext ctx) {
        // The figure spawns 26 blocks ahead (player at z 2, figure at z 28) with no auto-departure
        // (-1). Pose is read from a fresh query only after the figure has been observed.
        spawnLookAhead(ctx, 28, -1, () -> ctx.awaitObserved(() -> ctx.queryThen(() -> {
            TestReportPayload report = require(ctx);
            ctx.assertTrue(report.present(), "figure was gone before pose could be read");
            float body = report.b();
            float head = parseHeadYaw(report);
            ctx.assertTrue(!Float.isNaN(head),
                "query did not report head yaw (extra=" + report.extra() + ")");
            // wrapDegrees brings the difference into the -180..180 range, so crossing the seam is
            // not counted as a large split: body 170 and head -170 give -340, which wraps to 20
            // and passes the 64-degree limit.
            float split = Math.abs(Mth.wrapDegrees(head - body));
            ctx.assertTrue(split <= 64.0f,
                String.format("head/body split %.1f \u2014 body must line up with the head "
                    + "(body=%.1f head=%.1f)", split, body, head));
            net.minecraft.world.phys.Vec3 him =
                new net.minecraft.world.phys.Vec3(report.x(), report.y(), report.z());
            net.minecraft.world.phys.Vec3 player = ctx.player().position();
            // Bearing from the figure to the player in the atan2(-dx, dz) form. A body yaw within
            // WATCH_FACE_PLAYER_DEG of it counts as facing the player, and one 50 degrees or more
            // off counts as facing away; anything between fails.
            float towardPlayer = (float) (Mth.atan2(-(player.x - him.x), player.z - him.z)
                * 57.2957763671875);
            float faceOff = Math.abs(Mth.wrapDegrees(body - towardPlayer));
            ctx.assertTrue(faceOff <= TestDefaults.WATCH_FACE_PLAYER_DEG || faceOff >= 50.0f,
                String.format("pose faced neither the player nor unseen space (body=%.1f "
                    + "towardPlayer=%.1f off=%.1f)", body, towardPlayer, faceOff));
            ctx.succeed();
        })));
    }

    /**
     * Continuous approach must end with the watcher departing or gone, never with it waiting
     * for the player to arrive.
     */
    private static void approachDoesNotWait(TestContext ctx) {
        // Same trunk-and-figure layout as spawnLookAhead, but on a 56-block platform with the
        // trunk at z 38, so the player starts 36 blocks from the figure.
        ctx.skybox().openPlatform(56);
        ctx.skybox().treeTrunk(9, 38, 3);
        net.minecraft.world.phys.Vec3 him = ctx.stand(8, 38);
        ctx.parkFacing(8, 2, him);
        float face = ctx.faceYaw(him, ctx.player().position());
        settle(ctx);
        ctx.then(() -> {
            int spawn = ctx.clientSpawn(him, face, false, false, -1);
            ctx.awaitReport(spawn, "approach spawn missing");
            // Once observed, the player walks straight toward the figure.
            ctx.awaitObserved(() -> {
                // The player is moved toward the figure through eachTick and nudgeToward with step
                // 0.9. The wait ends on the first report that shows the figure departing or
                // absent, or fails after DEPART_POLL_TIMEOUT_TICKS.
                ctx.eachTick(20, () -> ctx.nudgeToward(him, 0.9));
                ctx.awaitClientReport(report -> report.departing() || !report.present(), TestDefaults.DEPART_POLL_TIMEOUT_TICKS,
                    "stayed watching while the player walked up", () -> {
                    TestReportPayload report = require(ctx);
                    ctx.assertTrue(!ctx.poppedWhileSeen(),
                        "pop-despawned on-screen instead of walking out of view");
                    // If still present, it must have left before the player got within 10 blocks.
                    if (report.present()) {
                        ctx.assertTrue(report.a() > TestDefaults.WATCH_LEFT_BEFORE_ARRIVAL, String.format(
                            "still there at %.1f blocks \u2014 waited until the player arrived",
                            report.a()));
                    }
                    ctx.succeed();
                });
            });
        });
    }

    /**
     * After being observed, the watcher must start a land withdrawal rather than pop out of
     * existence on-screen.
     */
    private static void observedThenWalks(TestContext ctx) {
        // The spawn passes SHORT_AUTO_DEPARTURE_TICKS as a timer. The wait accepts only a report
        // that is both present and departing, so a figure that vanished on the timer times out
        // here instead of passing.
        spawnLookAhead(ctx, 28, TestDefaults.SHORT_AUTO_DEPARTURE_TICKS, () -> ctx.awaitObserved(() -> ctx.awaitClientReport(
            report -> report.present() && report.departing(), TestDefaults.DEPART_POLL_TIMEOUT_TICKS,
            "never started a land withdrawal — timer-despawned or lingered as a statue", () -> {
            TestReportPayload report = require(ctx);
            ctx.assertTrue(report.extra().startsWith("WITHDRAWING") || report.departing(),
                "departure was not a land walk-away (extra=" + report.extra() + ")");
            ctx.assertTrue(!ctx.poppedWhileSeen(),
                "timer-popped on-screen instead of starting withdrawal");
            ctx.succeed();
        })));
    }

    /**
     * While watching, the figure's Y position must stay within 0.35 blocks across 40 samples.
     */
    private static void noBounceStare(TestContext ctx) {
        // The sampling chain starts with NaN bounds, which mark that no watching sample has been
        // taken yet.
        spawnLookAhead(ctx, 28, -1, () -> ctx.awaitObserved(() -> sampleStareY(ctx, TestDefaults.WATCH_BOUNCE_SAMPLE_TICKS,
            Double.NaN, Double.NaN)));
    }

    /**
     * Takes WATCH_BOUNCE_SAMPLE_TICKS samples, each a query followed by a one-tick delay, and
     * carries the running min and max of Y through the recursion. Samples taken while the figure
     * is absent or departing leave the bounds unchanged; if none qualified, minY is still NaN and
     * the first assert fails. Example: Y readings 64.00, 64.20 and 63.90 give a span of 0.30,
     * which is compared with WATCH_BOUNCE_SPAN.
     */
    private static void sampleStareY(TestContext ctx, int remaining, double minY, double maxY) {
        if (remaining <= 0) {
            ctx.assertTrue(!Double.isNaN(minY), "never stayed watching long enough to measure bounce");
            ctx.assertTrue(maxY - minY <= TestDefaults.WATCH_BOUNCE_SPAN, String.format(
                "bounced in place while staring (y span %.2f from %.2f to %.2f)",
                maxY - minY, minY, maxY));
            ctx.succeed();
            return;
        }
        ctx.queryThen(() -> {
            TestReportPayload report = require(ctx);
            double nextMin = minY;
            double nextMax = maxY;
            if (report.present() && !report.departing()) {
                nextMin = Double.isNaN(minY) ? report.y() : Math.min(minY, report.y());
                nextMax = Double.isNaN(maxY) ? report.y() : Math.max(maxY, report.y());
            }
            // The lambda passed to delay needs effectively final values, hence these copies.
            double capturedMin = nextMin;
            double capturedMax = nextMax;
            ctx.delay(1, () -> sampleStareY(ctx, remaining - 1, capturedMin, capturedMax));
        });
    }

    /** Player parked at (8,2) on a 40-wide platform, facing the figure spot beside a trunk;
        the figure is spawned there and {@code next} runs once the spawn is acknowledged.
        {@code autoDepartureTicks} is passed to the client spawn (-1 for none). */
    private static void spawnLookAhead(TestContext ctx, int trunkZ, int autoDepartureTicks,
                                       Runnable next) {
        ctx.skybox().openPlatform(40);
        ctx.skybox().treeTrunk(9, trunkZ, 3);
        net.minecraft.world.phys.Vec3 him = ctx.stand(8, trunkZ);
        ctx.parkFacing(8, 2, him);
        // The spawn yaw is computed from the figure's spot and the parked player's position, after
        // parkFacing has turned the player toward that spot.
        float face = ctx.faceYaw(him, ctx.player().position());
        settle(ctx);
        ctx.then(() -> {
            int spawn = ctx.clientSpawn(him, face, false, false, autoDepartureTicks);
            ctx.awaitReport(spawn, "spawn ack missing");
            // next runs inside the then body after awaitReport, so the caller's chain starts only
            // after the spawn report has been awaited.
            next.run();
        });
    }

    /**
     * Scans every column of a 72 by 72 area at height 1 for oak logs and returns the smallest
     * horizontal distance from (x,z) to a log's block centre. With no logs it returns positive
     * infinity, which fails any upper bound.
     */
    private static double nearestTrunk(TestContext ctx, double x, double z) {
        double best = Double.POSITIVE_INFINITY;
        int size = 72;
        for (int lx = 0; lx < size; lx++) {
            for (int lz = 0; lz < size; lz++) {
                if (ctx.getBlock(lx, 1, lz).is(Blocks.OAK_LOG)) {
                    net.minecraft.world.phys.Vec3 center = ctx.center(lx, 0, lz);
                    best = Math.min(best, Math.hypot(x - center.x, z - center.z));
                }
            }
        }
        return best;
    }

    /** Pulls the {@code head=<yaw>} field out of the reserved extra string. */
    private static float parseHeadYaw(TestReportPayload report) {
        String extra = report.extra();
        int idx = extra.indexOf("head=");
        if (idx < 0) {
            return Float.NaN;
        }
        // Takes the run of digits, signs and dots after "head=": from "head=-12.5 body=3" it
        // parses -12.5. No such characters, or a run like 1.2.3 that parseFloat rejects, gives
        // NaN, which the caller treats as a missing head yaw.
        String rest = extra.substring(idx + 5).trim();
        int end = 0;
        while (end < rest.length()) {
            char c = rest.charAt(end);
            if ((c >= '0' && c <= '9') || c == '-' || c == '+' || c == '.') {
                end++;
            } else {
                break;
            }
        }
        if (end == 0) {
            return Float.NaN;
        }
        try {
            return Float.parseFloat(rest.substring(0, end));
        } catch (NumberFormatException ignored) {
            return Float.NaN;
        }
    }

    /** Sequencing step: waits 20 ticks before the next chained step. */
    private static void settle(TestContext ctx) {
        // Queues an empty 20-tick delay; the steps that callers chain with ctx.then follow it.
        ctx.delay(20, () -> {});
    }

    /**
     * Reads the most recent client report; when there is none it calls ctx.fail with "no client
     * report" before returning.
     */
    private static TestReportPayload require(TestContext ctx) {
        TestReportPayload report = ctx.lastReport();
        if (report == null) {
            ctx.fail("no client report");
        }
        return report;
    }
}
