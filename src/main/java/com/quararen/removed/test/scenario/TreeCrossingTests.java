/*
 * Registers the tree-crossing scenario tests and runs each one against a flat skybox fixture with
 * two single-log oaks, using the client crossing probe's reports as evidence. Each positive case
 * builds the fixture, waits for it to settle, arms the probe, asks the client to place a crossing,
 * then checks the spawn report and polls until the trace marks the walk ended. Abort cases first
 * run a normal crossing on the intact fixture as a control, clear it on the client, change the
 * terrain, and require the next placement to be refused. Every report is parsed by one helper,
 * which also fails the test on any recorded probe failure.
 */
package com.quararen.removed.test.scenario;

import com.quararen.removed.config.SightingConfig;
import com.quararen.removed.entity.HerobrinePathingEntity;
import com.quararen.removed.entity.ManifestationEntityService;
import com.quararen.removed.multiplayer.ManifestationRegistry;
import com.quararen.removed.multiplayer.ManifestationSlot;
import com.quararen.removed.multiplayer.SightingOrchestrator;
import com.quararen.removed.multiplayer.SightingTypes;
import com.quararen.removed.network.payload.TestReportPayload;
import com.quararen.removed.test.ScenarioTest;
import com.quararen.removed.test.TestContext;
import com.quararen.removed.test.TestDefaults;
import com.quararen.removed.test.TestRegistry;
import com.quararen.removed.test.TreeCrossingProbe;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

/** Tree crossing scenarios: a two-tree fixture, positive crossings and abort cases. */
public final class TreeCrossingTests {
    /** Floor size of the skybox fixture. */
    private static final int SIZE = 40;
    /** Canonical source tree. */
    private static final int AX = 10;
    private static final int AZ = 24;
    /** Canonical destination tree. */
    private static final int BX = 28;
    /**
     * Both trees stand on z 24, so they are 18 blocks apart along x, with the column x 19 midway
     * between them.
     */
    private static final int BZ = 24;

    private TreeCrossingTests() {}

    /**
     * Adds 24 scenarios: 18 positive or terrain cases followed by 6 abort or cluster cases.
     * Several ordinary entries take the same viewer, mode and glimpse arguments and differ only in
     * name, for example the four using (19, 5, "normal", true).
     */
    public static void register(List<ScenarioTest> out) {
        add(out, "live_slot_full_crossing", TreeCrossingTests::liveSlot);
        add(out, "behind_boles", ctx -> ordinary(ctx, 10, 4, "normal", false));
        add(out, "spawn_not_seen", ctx -> ordinary(ctx, SIZE / 2 - 1, 5, "normal", false));
        add(out, "walk_a_to_b", ctx -> ordinary(ctx, SIZE / 2 - 1, 5, "normal", true));
        add(out, "vanish_behind_trunk", ctx -> ordinary(ctx, SIZE / 2 - 1, 5, "normal", true));
        add(out, "miss_ok", ctx -> ordinary(ctx, SIZE / 2 - 1, 5, "miss", false));
        add(out, "approach_to_b", ctx -> ordinary(ctx, SIZE / 2 - 1, 5, "approach", false));
        add(out, "no_pathing_during_walk", ctx -> ordinary(ctx, SIZE / 2 - 1, 5, "normal", false));
        add(out, "first_person_walks_across", ctx -> ordinary(ctx, SIZE / 2 - 1, 5, "normal", true));
        add(out, "first_person_vanish_behind_dest", ctx -> ordinary(ctx, SIZE / 2 - 1, 5, "normal", true));
        add(out, "single_log_diagonal_left", ctx -> ordinary(ctx, 4, 6, "normal", false));
        add(out, "single_log_diagonal_right", ctx -> ordinary(ctx, 34, 6, "normal", false));
        add(out, "moving_viewer_original_b", ctx -> ordinary(ctx, SIZE / 2 - 1, 5, "move", false));
        add(out, "destination_viewer_exposes_b", ctx -> ordinary(ctx, SIZE / 2 - 1, 5, "destination", false));
        add(out, "spotted_look_away_removes", ctx -> ordinary(ctx, SIZE / 2 - 1, 5, "destination_away", false));
        add(out, "uneven_ground", TreeCrossingTests::unevenGround);
        add(out, "water_dry_bridge", TreeCrossingTests::waterBridge);
        add(out, "water_no_dry_route_abort", TreeCrossingTests::waterNoRoute);

        add(out, "abort_no_second_tree", TreeCrossingTests::abortNoSecondTree);
        add(out, "abort_lawn_side", TreeCrossingTests::abortLawnSide);
        add(out, "abort_too_far", TreeCrossingTests::abortTooFar);
        add(out, "abort_blocked_path", TreeCrossingTests::abortBlockedPath);
        add(out, "clustered_same_tree_abort", TreeCrossingTests::clusteredSameTreeAbort);
        add(out, "clustered_to_isolated", TreeCrossingTests::clusteredToIsolated);
    }

    /**
     * Every scenario gets the "tree_crossing_" name prefix, the "tree_crossing" group and the same
     * timeout from timeoutTicks.
     */
    private static void add(List<ScenarioTest> out, String suffix, Consumer<TestContext> run) {
        out.add(TestRegistry.test("tree_crossing_" + suffix, "tree_crossing", timeoutTicks(), run));
    }

    /**
     * Runs a crossing through the live sighting orchestrator and checks that no server pathing body
     * appears, the slot goes ACTIVE, the walk ends hidden at B and the slot is released.
     */
    private static void liveSlot(TestContext ctx) {
        fixture(ctx, SIZE / 2 - 1, 5);
        settle(ctx);
        // The request goes through SightingOrchestrator rather than the client placement used by
        // run, so a refused launch fails at once with its detail text.
        ctx.then(() -> {
            TreeCrossingProbe.arm(ctx, "live");
            SightingOrchestrator.Launch launch = SightingOrchestrator.requestSighting(
                    ctx.player(), ManifestationSlot.Source.COMMAND_SIGHTING, SightingTypes.TREE_CROSSING);
            ctx.assertTrue(launch.started() && launch.slot() != null, "live request refused: " + launch.detail());
            int id = launch.slot().sightingId();
            AtomicBoolean active = new AtomicBoolean();
            AtomicBoolean sampled = new AtomicBoolean();
            // The first lambda runs on every poll. It checks that neither the entity service nor a
            // 128-block box around the player holds a pathing body, records whether the slot was
            // ever seen in the ACTIVE phase, and returns the client query to wait on.
            ctx.awaitReportMatching(() -> {
                ctx.assertTrue(ManifestationEntityService.find(id).isEmpty(),
                        "server created a pathing body during crossing");
                ctx.assertTrue(ctx.level().getEntities(ctx.player(), ctx.player().getBoundingBox().inflate(128.0),
                        e -> e instanceof HerobrinePathingEntity).isEmpty(), "unregistered pathing body in live crossing");
                ManifestationRegistry.find(id).ifPresent(slot -> {
                    if (slot.phase() == ManifestationSlot.Phase.ACTIVE) active.set(true);
                });
                return ctx.clientQuery();
            }, report -> {
                // A report without the "|tc1:" trace marker is tolerated only before the first
                // trace sample and only while the slot is still registered. Once a trace has been
                // seen, losing it fails the test.
                if (!report.extra().contains("|tc1:")) {
                    ctx.assertTrue(!sampled.get(), "lost the live crossing trace");
                    ctx.assertTrue(ManifestationRegistry.find(id).isPresent(),
                            "live placement aborted before tracing");
                    return false;
                }
                sampled.set(true);
                TreeCrossingProbe probe = trace(ctx, report);
                assertFixtureTrunks(ctx, probe);
                // Polling stops only when the trace carries ENDED; a trace without ENDED keeps the
                // wait going until walkTicks runs out.
                return probe.has(TreeCrossingProbe.ENDED);
            }, walkTicks(), "live bridge crossing did not finish", () -> {
                TestReportPayload report = require(ctx);
                TreeCrossingProbe end = trace(ctx, report);
                ctx.assertTrue(active.get(), "server never acknowledged placement as ACTIVE");
                // Final checks: the body is gone, it reached B and was hidden there, every
                // waypoint was visited, and the last report lies within 0.025 blocks of the
                // committed endpoint.
                ctx.assertTrue(!report.present() && end.has(TreeCrossingProbe.REACHED) && end.has(TreeCrossingProbe.TERMINAL_HIDDEN),
                        "live crossing lacked a hidden terminal arrival");
                ctx.assertTrue(end.visited() == end.waypoints() && end.waypoints() > 0,
                        "live route incomplete");
                ctx.assertTrue(new Vec3(report.x(), report.y(), report.z()).distanceTo(end.end()) <= 0.025,
                        "live crossing ended away from exact original B");
                ctx.assertTrue(!report.poppedWhileSeen(), "live crossing popped while visible");
                // The slot must leave the registry within 80 ticks after the walk ends. The entity
                // service is checked one step later to catch a body left behind.
                ctx.waitUntil(() -> ManifestationRegistry.find(id).isEmpty(), 80,
                        "ClientSightingBridge did not release its slot");
                ctx.then(() -> {
                    ctx.assertTrue(ManifestationEntityService.find(id).isEmpty(),
                            "live crossing leaked its pathing body");
                    ctx.succeed();
                });
            });
        });
    }

    /**
     * One client-placed crossing on the standard fixture, with mode-specific checks on the final trace.
     */
    private static void ordinary(TestContext ctx, int viewerX, int viewerZ, String mode, boolean glimpse) {
        // Most callers place the viewer at (19, 5): midway between the trunks on x and 19 blocks
        // in front of them on z, facing both stands.
        fixture(ctx, viewerX, viewerZ);
        // Mode checks run only on a trace that has already passed run's shared end checks. A
        // glimpse case must have seen the body, while "miss" must never see it and must have spent
        // at least 16 ticks off-screen in the open middle.
        run(ctx, mode, placed -> assertFixtureTrunks(ctx, placed), trace -> {
            if (glimpse) ctx.assertTrue(trace.has(TreeCrossingProbe.SAW_BODY), "framed gap was never visible");
            if ("miss".equals(mode)) ctx.assertTrue(!trace.has(TreeCrossingProbe.SAW_BODY), "miss scenario accidentally spotted him");
            if ("miss".equals(mode)) {
                ctx.assertTrue(trace.has(TreeCrossingProbe.SCRIPT_DONE), "look-away was never applied");
                ctx.assertTrue(trace.offscreenMiddleTicks() >= 16, "did not survive and keep moving off-screen in the open middle");
            }
            if ("move".equals(mode) || "approach".equals(mode)) {
                ctx.assertTrue(trace.has(TreeCrossingProbe.SCRIPT_DONE), "viewer movement did not complete");
            }
            if ("approach".equals(mode)) {
                ctx.assertTrue(trace.has(TreeCrossingProbe.HURRIED), "approach did not accelerate the original A->B walk");
            }
            if ("destination".equals(mode) || "destination_away".equals(mode)) {
                // A destination case must have left B exposed for at least one tick before the
                // final hidden tuck behind it.
                ctx.assertTrue(trace.exposedTicks() > 0, "viewer shift never exposed B before the verified tuck");
                ctx.assertTrue(trace.has(TreeCrossingProbe.SCRIPT_DONE), "destination-viewer script did not complete");
            }
            ctx.succeed();
        });
    }

    /** Even floor with two canopy oaks; asserts both are single-log trunks with air around them. */
    private static void fixture(TestContext ctx, int viewerX, int viewerZ) {
        ctx.skybox().floor(SIZE, Blocks.GRASS_BLOCK);
        ctx.skybox().canopyOak(AX, AZ);
        ctx.skybox().canopyOak(BX, BZ);
        ctx.parkFacing(viewerX, viewerZ, ctx.stand(AX, AZ), ctx.stand(BX, BZ));
        // The check covers only y 1: the trunk cell must be an oak log and all eight horizontal
        // neighbours must be air. Any extra log or leaf there means the fixture does not hold.
        for (int[] trunk : new int[][] {{AX, AZ}, {BX, BZ}}) {
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    ctx.assertTrue(ctx.getBlock(trunk[0] + dx, 1, trunk[1] + dz)
                                    .is(dx == 0 && dz == 0 ? Blocks.OAK_LOG : Blocks.AIR),
                            "positive fixture is not a single-log tree");
                }
            }
        }
    }

    /** The route's trunks must be the two fixture trees, in either order. */
    private static void assertFixtureTrunks(TestContext ctx, TreeCrossingProbe trace) {
        // Trunks are compared by column only, so the route may run A to B or B to A.
        BlockPos a = ctx.block(AX, 1, AZ);
        BlockPos b = ctx.block(BX, 1, BZ);
        ctx.assertTrue(column(trace.startTrunk(), a) && column(trace.endTrunk(), b)
                        || column(trace.startTrunk(), b) && column(trace.endTrunk(), a),
                "finder selected trunks outside the two fixture trees");
    }

    /**
     * Y is ignored, so any block of the same trunk column matches.
     */
    private static boolean column(BlockPos a, BlockPos b) {
        return a.getX() == b.getX() && a.getZ() == b.getZ();
    }

    private static void run(TestContext ctx, String mode, Consumer<TreeCrossingProbe> atSpawn,
                            Consumer<TreeCrossingProbe> atEnd) {
        // The pause comes before arming, and the first ctx.then queues the placement request after
        // it.
        settle(ctx);
        ctx.then(() -> {
            TreeCrossingProbe.arm(ctx, mode);
            // The returned sequence number ties the placement to its own report, so an earlier
            // report cannot satisfy the wait.
            int seq = ctx.clientTreeCrossingPlace();
            ctx.waitUntil(() -> ctx.hasReport(seq), TestDefaults.TREE_CROSSING_PLACE_TICKS, "placement report missing");
            ctx.then(() -> {
                TestReportPayload placed = require(ctx);
                // At spawn the probe must have accepted the route and the body must be present.
                // The body must also start fully hidden behind A, unseen, and within 0.025 blocks
                // of the fractional start point.
                ctx.assertTrue(placed.probeAccepted() && placed.present(),
                        "crossing aborted: " + placed.extra());
                TreeCrossingProbe start = trace(ctx, placed);
                ctx.assertTrue(start.has(TreeCrossingProbe.START_HIDDEN), "full body was not occluded by A at spawn");
                ctx.assertTrue(!placed.seen(), "visible spawn pop");
                ctx.assertTrue(new Vec3(placed.x(), placed.y(), placed.z())
                                .distanceTo(start.start()) <= 0.025,
                        "spawn missed the exact fractional start");
                // A route shorter than TREE_CROSSING_PATH_MIN counts as a shuffle and fails, even
                // when both endpoints are valid.
                ctx.assertTrue(start.start().distanceTo(start.end()) >= SightingConfig.TREE_CROSSING_PATH_MIN, "route is a shuffle");
                atSpawn.accept(start);
                ctx.awaitClientReport(report -> {
                    TreeCrossingProbe sample = trace(ctx, report);
                    return sample.has(TreeCrossingProbe.ENDED);
                }, walkTicks(), "never completed the original route and vanished behind B", () -> {
                    TestReportPayload report = require(ctx);
                    TreeCrossingProbe end = trace(ctx, report);
                    ctx.assertTrue(!report.present(), "trace ended while the body remained present");
                    // For destination_away the body is expected to be removed mid-crossing after
                    // being spotted. This branch succeeds and returns early, so atEnd and the
                    // REACHED checks below never run for that mode.
                    if ("destination_away".equals(mode)) {
                        ctx.assertTrue(end.has(TreeCrossingProbe.SAW_BODY) && end.has(TreeCrossingProbe.SCRIPT_DONE),
                                "must spot the body before deliberately looking away");
                        ctx.assertTrue(!end.has(TreeCrossingProbe.REACHED) && end.offscreenMiddleTicks() >= 4,
                                "looking away after spotting should remove him during the crossing");
                        ctx.assertTrue(!report.poppedWhileSeen(),
                                "look-away removal happened on screen");
                        ctx.succeed();
                        return;
                    }
                    ctx.assertTrue(end.has(TreeCrossingProbe.REACHED), "removed before reachedDestination");
                    ctx.assertTrue(end.visited() == end.waypoints() && end.waypoints() > 0,
                            "did not traverse every original waypoint");
                    ctx.assertTrue(new Vec3(report.x(), report.y(), report.z())
                                    .distanceTo(end.terminalTarget()) <= 0.025,
                            "terminal feet were not the exact verified endpoint");
                    // The body must have been hidden for at least 4 ticks in a row at the end, and
                    // travelled distance may fall short of the straight start-to-end distance only
                    // by 0.025 blocks.
                    ctx.assertTrue(end.has(TreeCrossingProbe.TERMINAL_HIDDEN) && end.hiddenTicks() >= 4,
                            "removal lacked consecutive current-eye body rays into B");
                    ctx.assertTrue(end.travelled() >= end.start().distanceTo(end.end()) - 0.025,
                            "route distance was not walked");
                    ctx.assertTrue(end.maxStill() <= TreeCrossingProbe.MAX_STILL, "stalled mid-route");
                    ctx.assertTrue(!report.poppedWhileSeen(), "visible removal pop");
                    // Only the destination modes may move the terminal target away from the
                    // committed end; every other mode must finish within 0.025 blocks of it.
                    if (!"destination".equals(mode) && !"destination_away".equals(mode)) {
                        ctx.assertTrue(end.end().distanceTo(end.terminalTarget()) <= 0.025,
                                "normal crossing changed the committed endpoint");
                    }
                    atEnd.accept(end);
                });
            });
        });
    }

    private static TreeCrossingProbe trace(TestContext ctx, TestReportPayload report) {
        TreeCrossingProbe trace;
        // The parse error is reported through ctx.fail and then rethrown, so callers never go on
        // with an unparsed trace.
        try {
            trace = TreeCrossingProbe.read(report);
        } catch (IllegalArgumentException exception) {
            ctx.fail(exception.getMessage());
            throw exception;
        }
        // Any probe failure fails the test, and the message carries the tick, step, rise and
        // route-deviation figures for diagnosis.
        ctx.assertTrue(trace.failures() == 0, "crossing trace: " + trace.failureNames()
                + " tick=" + trace.ticks() + " step=" + trace.maxStep()
                + " rise=" + trace.maxRise() + " route-error=" + trace.maxDeviation());
        return trace;
    }

    /** A one-block raised strip across the route between the trees. */
    private static void unevenGround(TestContext ctx) {
        fixture(ctx, SIZE / 2 - 1, 5);
        // Raises y 1 to grass over x 17 to 21 across the whole z range 0 to 39. Every A-to-B route
        // must therefore climb one block and come back down.
        ctx.fill(SIZE / 2 - 3, 1, 0, SIZE / 2 + 1, 1, SIZE - 1, Blocks.GRASS_BLOCK);
        run(ctx, "normal", start -> assertFixtureTrunks(ctx, start), end -> {
            // The peak must be about one block above the start, and the lowest point must stay
            // within 0.025 blocks of the start height.
            ctx.assertTrue(end.maxY() >= end.start().y + 0.99, "never climbed the compulsory terrace");
            ctx.assertTrue(Math.abs(end.minY() - end.start().y) <= 0.025,
                    "walk left the fixture floor");
            ctx.succeed();
        });
    }

    private static void waterFixture(TestContext ctx) {
        fixture(ctx, SIZE / 2 - 1, 5);
        // A stone bed at y -1 under a water channel at y 0 over x 18 to 20, running the full
        // depth. A three-block grass strip at z 20 to 22 leaves the only dry crossing.
        ctx.fill(SIZE / 2 - 2, -1, 0, SIZE / 2, -1, SIZE - 1, Blocks.STONE);
        ctx.fill(SIZE / 2 - 2, 0, 0, SIZE / 2, 0, SIZE - 1, Blocks.WATER);
        ctx.fill(SIZE / 2 - 2, 0, 20, SIZE / 2, 0, 22, Blocks.GRASS_BLOCK);
    }

    /** Water channel between the trees with a dry strip to cross on. */
    private static void waterBridge(TestContext ctx) {
        waterFixture(ctx);
        run(ctx, "normal", start -> assertFixtureTrunks(ctx, start), end -> ctx.succeed());
    }

    /** Same channel, but the dry strip is flooded afterwards, so placement must abort. */
    private static void waterNoRoute(TestContext ctx) {
        waterFixture(ctx);
        // The control crossing runs with the dry strip in place. Flooding that strip afterwards
        // leaves no dry route, so placement must fail.
        run(ctx, "normal", start -> assertFixtureTrunks(ctx, start), end -> {
            clearThen(ctx, () -> {
                ctx.fill(SIZE / 2 - 2, 0, 20, SIZE / 2, 0, 22, Blocks.WATER);
                assertAborted(ctx, "crossed a water barrier without dry support");
            });
        });
    }

    private static void abortBlockedPath(TestContext ctx) {
        controlThen(ctx, () -> {
            // A stone wall four blocks high over x 18 to 20 across the whole floor cuts every
            // ground route between the trees.
            ctx.fill(SIZE / 2 - 2, 1, 0, SIZE / 2, 4, SIZE - 1, Blocks.STONE);
            assertAborted(ctx, "crossed a solid wall");
        });
    }

    private static void abortNoSecondTree(TestContext ctx) {
        controlThen(ctx, () -> {
            removeTree(ctx, BX, BZ);
            assertAborted(ctx, "crossed with only one tree");
        });
    }

    private static void abortLawnSide(TestContext ctx) {
        controlThen(ctx, () -> {
            // A stone block along one side of both trees.
            ctx.fill(AX - 3, 1, AZ + 1, BX + 3, 4, AZ + 4, Blocks.STONE);
            assertAborted(ctx, "accepted exposed lawn-side endpoints");
        });
    }

    private static void abortTooFar(TestContext ctx) {
        controlThen(ctx, () -> {
            removeTree(ctx, BX, BZ);
            // The new tree is offset 27 on x and 13 on z from A, about 29.97 blocks between trunk
            // columns. The assertion confirms this exceeds TREE_CROSSING_PATH_MAX before abort is
            // tested.
            ctx.skybox().canopyOak(AX + 27, AZ + 13);
            ctx.assertTrue(ctx.stand(AX, AZ).distanceTo(ctx.stand(AX + 27, AZ + 13)) > SightingConfig.TREE_CROSSING_PATH_MAX,
                    "too-far fixture is within allowed span");
            assertAborted(ctx, "crossed beyond maximum span");
        });
    }

    /** A 2x2 trunk cluster is one tree, so with B removed there is nothing to cross to. */
    private static void clusteredSameTreeAbort(TestContext ctx) {
        controlThen(ctx, () -> {
            removeTree(ctx, BX, BZ);
            // Three more 5-tall trunks beside A form a connected 2x2 block covering x 10 to 11 and
            // z 24 to 25.
            ctx.skybox().treeTrunk(AX + 1, AZ, 5);
            ctx.skybox().treeTrunk(AX, AZ + 1, 5);
            ctx.skybox().treeTrunk(AX + 1, AZ + 1, 5);
            assertAborted(ctx, "treated a connected 2x2 bole as two trees");
        });
    }

    /**
     * A 2x2 grove at A and the isolated tree at B: the route must join the grove to the isolated tree.
     */
    private static void clusteredToIsolated(TestContext ctx) {
        // The fixture's single-log check runs before the grove trunks are added, so it still
        // passes.
        fixture(ctx, SIZE / 2 - 1, 5);
        ctx.skybox().treeTrunk(AX + 1, AZ, 5);
        ctx.skybox().treeTrunk(AX, AZ + 1, 5);
        ctx.skybox().treeTrunk(AX + 1, AZ + 1, 5);
        run(ctx, "normal", start -> {
            boolean beginsInGrove = grove(ctx, start.startTrunk());
            boolean endsInGrove = grove(ctx, start.endTrunk());
            // Exactly one end of the route must be in the grove, and the other must be B's column.
            ctx.assertTrue(beginsInGrove != endsInGrove, "route stayed in the connected grove");
            ctx.assertTrue(column(beginsInGrove ? start.endTrunk() : start.startTrunk(),
                    ctx.block(BX, 1, BZ)), "route did not connect the grove to the isolated tree");
        }, end -> ctx.succeed());
    }

    /** Whether the trunk lies within the 2x2 grove at A. */
    private static boolean grove(TestContext ctx, BlockPos trunk) {
        BlockPos a = ctx.block(AX, 1, AZ);
        // The bounds cover x from A to A+1 and z from A to A+1, the cells filled by the three
        // extra trunks.
        return trunk.getX() >= a.getX() && trunk.getX() <= a.getX() + 1
                && trunk.getZ() >= a.getZ() && trunk.getZ() <= a.getZ() + 1;
    }

    private static void controlThen(TestContext ctx, Runnable mutation) {
        fixture(ctx, SIZE / 2 - 1, 5);
        // The control crossing must succeed before the mutation runs, so an abort reflects the
        // changed terrain rather than a broken base fixture.
        run(ctx, "normal", start -> assertFixtureTrunks(ctx, start), end -> clearThen(ctx, mutation));
    }

    private static void clearThen(TestContext ctx, Runnable after) {
        // The client clear must be acknowledged within 80 ticks before the follow-up step is
        // queued.
        int seq = ctx.clientClear();
        ctx.waitUntil(() -> ctx.hasReport(seq), 80, "clear acknowledgement missing");
        ctx.then(after);
    }

    /** Clears a 5x5 column up to y 7 around one tree. */
    private static void removeTree(TestContext ctx, int x, int z) {
        // Covers x±2 and z±2 from y 1 to 7, enough to clear a canopy oak built by the skybox.
        ctx.fill(x - 2, 1, z - 2, x + 2, 7, z + 2, Blocks.AIR);
    }

    private static void assertAborted(TestContext ctx, String failure) {
        settle(ctx);
        ctx.then(() -> {
            TreeCrossingProbe.arm(ctx, "normal");
            int seq = ctx.clientTreeCrossingPlace();
            ctx.waitUntil(() -> ctx.hasReport(seq), TestDefaults.TREE_CROSSING_PLACE_TICKS, "abort report missing");
            ctx.then(() -> {
                TestReportPayload report = require(ctx);
                // The report must show the probe refused the crossing and no body present; either
                // condition alone is not enough.
                ctx.assertTrue(!report.probeAccepted() && !report.present(), failure);
                ctx.succeed();
            });
        });
    }

    private static void settle(TestContext ctx) {
        ctx.delay(TestDefaults.TREE_CROSSING_SETTLE_TICKS, () -> {});
    }

    private static TestReportPayload require(TestContext ctx) {
        // The most recent client report is used; when none has arrived, the failure is "no client
        // report".
        TestReportPayload report = ctx.lastReport();
        if (report == null) ctx.fail("no client report");
        return report;
    }

    /** Walk budget plus settle and grace ticks. */
    private static int walkTicks() {
        // 454 (453.75 rounded up) + 60 + 160 = 674 ticks.
        return (int) Math.ceil(453.75) + 60 + 160;
    }

    private static int timeoutTicks() {
        // 674 + 80 + 400 + 800 = 1954 ticks per scenario.
        return walkTicks() + 80 + 400 + 800;
    }
}
