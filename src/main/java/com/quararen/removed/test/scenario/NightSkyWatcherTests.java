package com.quararen.removed.test.scenario;

import com.quararen.removed.config.SightingConfig;
import com.quararen.removed.director.EventSelector;
import com.quararen.removed.entity.HerobrinePathingEntity;
import com.quararen.removed.memory.HerobrineWorldState;
import com.quararen.removed.network.payload.TestReportPayload;
import com.quararen.removed.test.ScenarioTest;
import com.quararen.removed.test.TestContext;
import com.quararen.removed.test.TestDefaults;
import com.quararen.removed.test.TestRegistry;
import com.quararen.removed.world.GroundSnap;

import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Integration coverage for the {@code night_sky_watcher} aerial path: placing the watcher high
 * over an open platform at night, the day and under-roof {@code canRun} aborts, and the sky
 * fly-away exit, which must not land and walk away.
 */
public final class NightSkyWatcherTests {
    /**
     * Holds only static scenario methods.
     */
    private NightSkyWatcherTests() {
    }

    public static void register(List<ScenarioTest> out) {
        out.add(TestRegistry.test("sky_place_open_night", "sky", NightSkyWatcherTests::placeOpenNight));
        out.add(TestRegistry.test("sky_place_abort_day", "sky", NightSkyWatcherTests::abortDay));
        out.add(TestRegistry.test("sky_place_abort_roofed", "sky", NightSkyWatcherTests::abortRoofed));
        out.add(TestRegistry.test("sky_fly_not_lawn_statue", "sky", NightSkyWatcherTests::flyNotLawnStatue));
    }

    /**
     * Open platform at night: the placed figure must hover well above the floor and the ground,
     * and no pathing entity may be spawned.
     */
    private static void placeOpenNight(TestContext ctx) {
        ctx.setNight();
        ctx.skybox().openPlatform(20);
        ctx.park(8, 8, 0, 90);
        settle(ctx);
        ctx.then(() -> {
            int seq = ctx.clientSkyPlace();
            ctx.awaitReport(seq, "sky place missing");
            ctx.then(() -> {
                TestReportPayload r = require(ctx);
                ctx.assertTrue(r.probeAccepted() && r.present(),
                        "open night sky was not used (" + r.extra() + ")");
                assertAerial(ctx, r);
                assertNoPathing(ctx);
                ctx.watchThenSucceed();
            });
        });
    }

    /** Day: the forced run refuses and no figure appears. */
    private static void abortDay(TestContext ctx) {
        ctx.setNoon();
        ctx.skybox().openPlatform(16);
        ctx.park(8, 8, 0, 0);
        settle(ctx);
        ctx.then(() -> {
            EventSelector.ForceResult result = EventSelector.force(
                    HerobrineWorldState.get(ctx.level().getServer()), ctx.player(), "night_sky_watcher", true);
            ctx.assertTrue(!result.success(), "night_sky_watcher ran during day: " + result.reasons());
            int seq = ctx.clientQuery();
            ctx.awaitReport(seq, "day abort query missing");
            ctx.then(() -> {
                TestReportPayload r = require(ctx);
                ctx.assertTrue(!r.present(), "a sky watcher appeared after a daytime canRun refuse");
                assertNoPathing(ctx);
                ctx.succeed();
            });
        });
    }

    /**
     * Night under a roof: once the room is confirmed to have no sky light, the forced run refuses
     * and no figure appears.
     */
    private static void abortRoofed(TestContext ctx) {
        ctx.setNight();
        ctx.skybox().openPlatform(16);
        ctx.skybox().house(2, 2, 10, 10, 4);
        ctx.park(6, 6, 0, 0);
        settle(ctx);
        // Light does not update the instant the roof is placed. Forcing earlier could let canRun
        // see stale sky light, so this waits up to 60 for sky light 0 at the player's block.
        ctx.waitUntil(() -> ctx.level().getBrightness(LightLayer.SKY, ctx.player().blockPosition()) == 0, 60,
                "enclosed room never reached sky-light 0");
        ctx.then(() -> {
            EventSelector.ForceResult result = EventSelector.force(
                    HerobrineWorldState.get(ctx.level().getServer()), ctx.player(), "night_sky_watcher", true);
            ctx.assertTrue(!result.success(), "night_sky_watcher ran under a roof: " + result.reasons());
            int seq = ctx.clientQuery();
            ctx.awaitReport(seq, "roofed abort query missing");
            ctx.then(() -> {
                TestReportPayload r = require(ctx);
                ctx.assertTrue(!r.present(), "a sky watcher appeared after a roofed canRun refuse");
                assertNoPathing(ctx);
                ctx.succeed();
            });
        });
    }

    /**
     * The fly-away: while departing the figure must read FLYING_AWAY (not WITHDRAWING), stay
     * aerial without losing altitude, never pop on screen, and leave no pathing entity behind.
     */
    private static void flyNotLawnStatue(TestContext ctx) {
        ctx.setNight();
        ctx.skybox().openPlatform(20);
        // Spawn point 28 blocks above the platform stand.
        Vec3 him = ctx.stand(8, 20).add(0, 28, 0);
        ctx.parkFacing(8, 8, him);
        float face = ctx.faceYaw(him, ctx.player().position());
        settle(ctx);
        ctx.then(() -> {
            int spawn = ctx.clientSpawn(him, face, false, true, TestDefaults.SHORT_AUTO_DEPARTURE_TICKS);
            ctx.awaitReport(spawn, "sky spawn missing");
            ctx.then(() -> {
                TestReportPayload start = require(ctx);
                ctx.assertTrue(start.present(), "sky watcher never appeared");
                assertAerial(ctx, start);
                assertNoPathing(ctx);
                // Baseline for the no-descent check during fly-away.
                double startY = start.y();
                ctx.awaitClientReport(r -> r.departing() || !r.present(), TestDefaults.DEPART_POLL_TIMEOUT_TICKS,
                        "sky watcher stayed a hover statue instead of flying away", () -> {
                            TestReportPayload mid = ctx.requireReport();
                            // If the figure is already gone by this report, the state and altitude
                            // checks are skipped. Only the pop check below still applies.
                            if (mid.present()) {
                                String state = stateToken(mid.extra());
                                ctx.assertTrue(mid.departing() && !"WITHDRAWING".equals(state),
                                        "sky exit used land withdrawal (" + mid.extra() + ") instead of fly-away");
                                ctx.assertTrue("FLYING_AWAY".equals(state),
                                        "expected FLYING_AWAY, got " + mid.extra());
                                assertAerial(ctx, mid);
                                // 0.15 blocks of slack. Any larger drop below the starting height
                                // fails.
                                ctx.assertTrue(mid.y() >= startY - 0.15,
                                        String.format("dropped toward the ground during fly-away (y=%.2f start=%.2f)", mid.y(), startY));
                            }
                            ctx.assertTrue(!ctx.poppedWhileSeen(), "sky watcher popped on-screen instead of flying away");
                            // Look away so the fly-away can finish out of view.
                            ctx.look(180.0f, 0.0f);
                            ctx.awaitClientReport(r -> !r.present(),
                                    SightingConfig.SKY_FLY_MAX_TICKS + TestDefaults.REMOVE_POLL_TIMEOUT_TICKS, "fly-away never completed", () -> {
                                        ctx.assertTrue(!ctx.poppedWhileSeen(), "fly-away ended with an on-screen pop");
                                        assertNoPathing(ctx);
                                        ctx.succeed();
                                    });
                        });
            });
        });
    }

    /** Aerial band: about 18 blocks above the platform floor and clear of the ground below. */
    private static void assertAerial(TestContext ctx, TestReportPayload report) {
        double floorY = ctx.origin().getY() + 1.0; // platform surface top
        // Floor band: a figure standing on the floor reads y ~ floorY.
        ctx.assertTrue(report.y() >= floorY + 18.0 - 1.0,
                String.format("sky watcher is a lawn statue on the floor (y=%.2f floor=%.2f)", report.y(), floorY));
        // Clearance above the ground found below the reported position.
        double snap = GroundSnap.snap(ctx.level(), report.x(), report.y(), report.z(), 4.0, 64.0);
        // If no ground is found below the figure, only the floor-band check applies.
        if (GroundSnap.found(snap)) {
            // The figure must be at least 17 blocks above the ground found below it.
            ctx.assertTrue(report.y() - snap >= AERIAL_MIN_CLEARANCE_CHECK,
                    String.format("hover has no aerial clearance (y=%.2f ground=%.2f)", report.y(), snap));
        }
    }

    /** Minimum height above the snapped ground for a hover to count as aerial. */
    private static final double AERIAL_MIN_CLEARANCE_CHECK = 17.0;

    /** Counts pathing entities near the player; there must be none. */
    private static void assertNoPathing(TestContext ctx) {
        // The search box is the player's bounding box grown by 128 blocks on every side.
        AABB box = ctx.player().getBoundingBox().inflate(128.0);
        int count = 0;
        // The player passed as the first argument is excluded from the search. Only pathing
        // entities are counted.
        for (Entity entity : ctx.level().getEntities(ctx.player(), box,
                e -> e instanceof HerobrinePathingEntity)) {
            count++;
        }
        ctx.assertTrue(count == 0, "pathing entity was spawned for a sky fly-away (count=" + count + ")");
    }

    /**
     * A 20-step wait placed before each scenario's first then step.
     */
    private static void settle(TestContext ctx) {
        ctx.delay(20, () -> {
        });
    }

    /**
     * Returns the latest client report. A missing one fails the test with "no client report".
     */
    private static TestReportPayload require(TestContext ctx) {
        TestReportPayload report = ctx.lastReport();
        if (report == null) {
            ctx.fail("no client report");
        }
        return report;
    }

    /** The state token of a watcher diagnostic extra ("WITHDRAWING|depth=.." -> "WITHDRAWING"). */
    private static String stateToken(String extra) {
        // A null or empty extra gives "", which matches no state name.
        if (extra == null || extra.isEmpty()) {
            return "";
        }
        int pipe = extra.indexOf('|');
        // Without a '|', the whole extra is the token.
        return pipe < 0 ? extra : extra.substring(0, pipe);
    }
}
