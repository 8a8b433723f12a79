/*
 * Registers the window-sighting scenario tests and implements each one as a chain of world edits
 * and timed steps on a TestContext. Most scenarios build the same boxed house on an open platform
 * through buildHouse, optionally put glass, a pane, bars or air into the south wall, and park the
 * player inside facing north. They then wait through settle, ask the client for a window placement
 * or spawn, and check the returned TestReportPayload. Accepted placements go through
 * assertPlacedOutsideSouth, which bounds the stand against the south wall block and cross-checks
 * it with a fresh server WindowSightings probe; rejections go through assertQuietAbort. Checks sit
 * inside nested then and await callbacks so that each one reads the report its own request
 * produced.
 */
package com.quararen.removed.test.scenario;

import com.quararen.removed.config.SightingConfig;
import com.quararen.removed.multiplayer.ManifestationSlot;
import com.quararen.removed.multiplayer.SightingOrchestrator;
import com.quararen.removed.multiplayer.SightingTypes;
import com.quararen.removed.multiplayer.ViewerSelection;
import com.quararen.removed.network.payload.TestReportPayload;
import com.quararen.removed.test.ScenarioTest;
import com.quararen.removed.test.TestContext;
import com.quararen.removed.test.TestDefaults;
import com.quararen.removed.test.TestRegistry;
import com.quararen.removed.world.WindowFloatExit;
import com.quararen.removed.world.WindowSightings;

import java.util.List;

import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

/**
 * Enclosed-room WINDOW_SIGHTING scenarios: outdoor stand placement, on-screen
 * abort rules, view-sweep spawn, live/unseen watch-waits, the solo viewer
 * policy, and upper-storey vertical LOS breaks.
 */
public final class WindowTests {
    /** Allowance past the 0.82 offset from the glass for a stand pressed against it. */
    private static final double PRESSED_OUTSET_SLACK = 0.75;
    /**
     * Largest X distance allowed between the stand and the centre of the south opening's column.
     * With the opening at wall block X = W, any stand X strictly between W - 0.7 and W + 1.7
     * passes.
     */
    private static final double COLUMN_SLACK = 1.2;
    /** Scenario tolerance for equivalence to a server WindowSightings stand. */
    private static final double PROBE_STAND_SLACK = 0.4;
    /** Minimum X travel after being spotted to count as walking aside. */
    private static final double SIDESTEP_LEAVE_PANE = 0.25;

    /**
     * Holds only static scenario code, so it is never instantiated.
     */
    private WindowTests() {
    }

    /**
     * Appends each window scenario to the caller's list under the "window" group. All but one use
     * the registry's default timeout; unseenMiss gets TestDefaults.LONG_TIMEOUT_TICKS because it
     * waits out an unseen removal poll.
     */
    public static void register(List<ScenarioTest> out) {
        // Runs synchronously with no client round trip. It checks the server probe and the
        // float-exit helpers directly against a room raised off the platform.
        out.add(TestRegistry.test("window_upper_storey_vertical_exit", "window", ctx -> {
            ctx.skybox().openPlatform(16);
            // Solid plank box from y=8 to y=12; the next fill hollows it to an air interior x,z
            // 3..9, y 9..11, so the floor is y=8 and the roof is y=12.
            ctx.fill(2, 8, 2, 10, 12, 10, Blocks.OAK_PLANKS);
            ctx.fill(3, 9, 3, 9, 11, 9, Blocks.AIR);
            // Glass in the +Z wall of the raised room.
            ctx.setBlock(6, 10, 10, Blocks.GLASS);
            // Occupant stands at the centre of the floor block (6,9,6), in the middle of the
            // raised room.
            Vec3 occupant = Vec3.atLowerCornerOf(ctx.block(6, 9, 6)).add(0.5, 0, 0.5);
            WindowSightings.Probe probe = WindowSightings.probe(ctx.level(), occupant);
            // The glass at (6,10,10) is the room's only opening, so getFirst is the stand outside
            // that pane.
            ctx.assertTrue(probe.ready(), "upper room has no opening");
            WindowSightings.Opening opening = probe.openings().getFirst();
            // There is no ground under the stand outside a raised wall, so the helper must report
            // it as floating.
            ctx.assertTrue(WindowFloatExit.floating(ctx.level(), opening.stand()), "upper figure was grounded");

            // 1.62 is the standing player eye height, so the sight line starts where the player's
            // view would.
            Vec3 eye = occupant.add(0, 1.62, 0);
            // The pane must not block sight: the stand has to be visible from the eye through the
            // glass.
            ctx.assertTrue(!WindowFloatExit.hidden(ctx.level(), eye, opening.stand()), "glass counted as cover");
            Vec3 hide = WindowFloatExit.find(ctx.level(), eye, opening.stand());
            // find must return a hiding point, and that point must differ in height from the stand
            // by more than 0.4. A point on the same level does not count as a vertical break in
            // line of sight.
            ctx.assertTrue(hide != null && Math.abs(hide.y - opening.stand().y) > 0.4, "no real vertical LOS break");
            ctx.succeed();
        }));

        out.add(TestRegistry.test("window_place_behind_glass", "window", WindowTests::placeBehindGlass));
        out.add(TestRegistry.test("window_place_abort_open", "window", WindowTests::abortOpen));
        out.add(TestRegistry.test("window_place_skips_in_view", "window", WindowTests::skipsInView));
        out.add(TestRegistry.test("window_place_wall_hole", "window", WindowTests::placeWallHole));
        out.add(TestRegistry.test("window_sidestep_on_spot", "window", WindowTests::sidestepOnSpot));
        out.add(TestRegistry.test("window_sidestep_over_step", "window", WindowTests::sidestepOverStep));
        out.add(TestRegistry.test("window_place_abort_no_opening", "window", WindowTests::abortNoOpening));

        out.add(TestRegistry.test("window_place_abort_in_view", "window", WindowTests::abortInView));
        out.add(TestRegistry.test("window_place_abort_outside", "window", WindowTests::abortOutside));
        out.add(TestRegistry.test("window_place_abort_doorway", "window", WindowTests::abortDoorway));
        out.add(TestRegistry.test("window_place_iron_bars", "window", WindowTests::placeIronBars));
        out.add(TestRegistry.test("window_place_glass_pane", "window", WindowTests::placeGlassPane));
        out.add(TestRegistry.test("window_gaze_through_opening", "window", WindowTests::gazeThroughOpening));
        out.add(TestRegistry.test("window_walk_up_not_statue", "window", WindowTests::walkUpNotStatue));
        out.add(TestRegistry.test("window_solo_not_shared", "window", WindowTests::soloNotShared));
        out.add(TestRegistry.test("window_unseen_miss", "window", TestDefaults.LONG_TIMEOUT_TICKS, WindowTests::unseenMiss));
    }

    /**
     * South glass sits behind a player who faces north (yaw 180), so the only opening is
     * off-screen and must be accepted.
     */
    private static void placeBehindGlass(TestContext ctx) {
        buildHouse(ctx);
        southOpening(ctx, Blocks.GLASS);
        ctx.park(6, 6, 180f, 0f);
        settle(ctx);
        ctx.then(() -> {
            int seq = ctx.clientWindowPlace();
            ctx.awaitReport(seq, "window place missing");
            ctx.then(() -> {
                TestReportPayload report = require(ctx);
                assertPlacedOutsideSouth(ctx, report, "enclosed glass window was not used");
                ctx.watchThenSucceed();
            });
        });
    }

    /**
     * Open platform with no house, player at (8,8) facing south; the probe must find no enclosure
     * and decline.
     */
    private static void abortOpen(TestContext ctx) {
        ctx.skybox().openPlatform(16);
        ctx.park(8, 8, 0f, 0f);
        settle(ctx);
        ctx.then(() -> {
            int seq = ctx.clientWindowPlace();
            ctx.awaitReport(seq, "open-ground window place missing");
            ctx.then(() -> {
                assertQuietAbort(ctx, "placed a window sighting in open ground");
                ctx.succeed();
            });
        });
    }

    /**
     * The player faces north straight at the north pane, so only the south pane is off-screen.
     * Success requires the south one to be chosen.
     */
    private static void skipsInView(TestContext ctx) {
        buildHouse(ctx);
        // North opening in view (-Z wall, looking north from inside)
        ctx.setBlock(6, 2, 2, Blocks.GLASS);
        // South opening behind player (+Z wall) should be chosen
        southOpening(ctx, Blocks.GLASS);
        ctx.park(6, 6, 180f, 0f);
        settle(ctx);
        ctx.then(() -> {
            int seq = ctx.clientWindowPlace();
            ctx.awaitReport(seq, "two-window place missing");
            ctx.then(() -> {
                TestReportPayload report = require(ctx);
                ctx.assertTrue(report.probeAccepted() && report.present(),
                        "had an off-screen window but aborted");
                // Read only to make the failure message show where the rejected north wall lies.
                double northWallZ = ctx.block(6, 2, 2).getZ();
                assertPlacedOutsideSouth(ctx, report,
                        "picked the in-view north window (z=" + report.z() + ") instead of the south one (northWall=" + northWallZ + ")");
                ctx.watchThenSucceed();
            });
        });
    }

    /**
     * An open hole in the south wall must be used as a window.
     */
    private static void placeWallHole(TestContext ctx) {
        // Clears two side-by-side blocks at y=2 and keeps the wall block at y=1 beneath them.
        // abortDoorway instead clears both y=1 and y=2 of one column.
        buildHouse(ctx);
        ctx.setBlock(5, 2, 10, Blocks.AIR);
        ctx.setBlock(6, 2, 10, Blocks.AIR);
        ctx.park(6, 6, 180f, 0f);
        settle(ctx);
        ctx.then(() -> {
            int seq = ctx.clientWindowPlace();
            ctx.awaitReport(seq, "hole-window place missing");
            ctx.then(() -> {
                TestReportPayload report = require(ctx);
                assertPlacedOutsideSouth(ctx, report, "1-block wall hole was not used as a window");
                ctx.watchThenSucceed();
            });
        });
    }

    /**
     * Once spotted, he has to travel along the glass off his spot without an
     * on-screen pop.
     */
    private static void sidestepOnSpot(TestContext ctx) {
        buildHouse(ctx);
        southOpening(ctx, Blocks.GLASS);
        // Spawns him at the stand outside the south pane, and the player is turned to face him, so
        // he is observed at once.
        Vec3 him = outsideSouth(ctx);
        ctx.parkFacing(6, 6, him);
        // Computed from his position toward the player, so the figure faces into the room.
        float face = lookYaw(him, ctx.player().position());
        settle(ctx);
        ctx.then(() -> {
            int spawn = ctx.clientSpawn(him, face, false, false, true, -1);
            ctx.awaitReport(spawn, "window spawn missing");
            ctx.awaitObserved(() -> {
                // X at the first observed report is the reference point for the sidestep.
                double startX = ctx.lastReport().x();
                // First wait: he must start departing or vanish after being seen. After that, any
                // pop while seen fails the test.
                ctx.awaitClientReport(report -> report.departing() || !report.present(), TestDefaults.DEPART_POLL_TIMEOUT_TICKS,
                        "window watcher stayed a statue after being spotted", () -> {
                            ctx.assertTrue(!ctx.poppedWhileSeen(),
                                    "window watcher popped on-screen instead of walking aside");
                            // Second wait: he must vanish or move more than SIDESTEP_LEAVE_PANE
                            // along X. The south wall runs along X, so X travel is movement along
                            // the glass; Z is ignored. The limit is the configured maximum
                            // sidestep time plus the removal poll allowance.
                            ctx.awaitClientReport(report -> !report.present()
                                            || Math.abs(report.x() - startX) > SIDESTEP_LEAVE_PANE,
                                    SightingConfig.WINDOW_SIDESTEP_MAX_TICKS + TestDefaults.REMOVE_POLL_TIMEOUT_TICKS,
                                    "sidestep did not move him along the wall",
                                    () -> {
                                        ctx.assertTrue(!ctx.poppedWhileSeen(),
                                                "sidestep ended with an on-screen pop");
                                        ctx.succeed();
                                    });
                        });
            });
        });
    }

    /**
     * With a one-block rise beside his stand, the sidestep must climb or clear
     * it without an on-screen pop.
     */
    private static void sidestepOverStep(TestContext ctx) {
        buildHouse(ctx);
        southOpening(ctx, Blocks.GLASS);
        // Three-high column at x=5, one-block step at x=7..9
        ctx.setBlock(5, 1, 11, Blocks.STONE);
        ctx.setBlock(5, 2, 11, Blocks.STONE);
        ctx.setBlock(5, 3, 11, Blocks.STONE);
        ctx.setBlock(7, 1, 11, Blocks.STONE);
        ctx.setBlock(8, 1, 11, Blocks.STONE);
        ctx.setBlock(9, 1, 11, Blocks.STONE);
        Vec3 him = outsideSouth(ctx);
        ctx.parkFacing(6, 6, him);
        float face = lookYaw(him, ctx.player().position());
        settle(ctx);
        ctx.then(() -> {
            int spawn = ctx.clientSpawn(him, face, false, false, true, -1);
            ctx.awaitReport(spawn, "window spawn missing");
            ctx.awaitObserved(() -> {
                double startX = ctx.lastReport().x();
                double startY = ctx.lastReport().y();
                ctx.awaitClientReport(report -> report.departing() || !report.present(), TestDefaults.DEPART_POLL_TIMEOUT_TICKS,
                        "window watcher stayed a statue after being spotted", () -> {
                            ctx.assertTrue(!ctx.poppedWhileSeen(),
                                    "sidestep popped on-screen at the step");
                            // Passes once he is gone, has moved more than 0.4 toward +X onto the
                            // step side, or has risen more than 0.7 (a climb). For example, a
                            // start at y=1.0 passes at y=1.71 even with no X change.
                            ctx.awaitClientReport(report -> !report.present()
                                            || report.x() > startX + 0.4
                                            || report.y() > startY + 0.7,
                                    SightingConfig.WINDOW_SIDESTEP_MAX_TICKS + TestDefaults.REMOVE_POLL_TIMEOUT_TICKS,
                                    "sidestep never climbed or cleared the 1-block rise",
                                    () -> {
                                        ctx.assertTrue(!ctx.poppedWhileSeen(),
                                                "sidestep ended with an on-screen pop at the step");
                                        ctx.succeed();
                                    });
                        });
            });
        });
    }

    /**
     * A sealed house with no opening in any wall.
     */
    private static void abortNoOpening(TestContext ctx) {
        buildHouse(ctx);
        ctx.park(6, 6, 180f, 0f);
        settle(ctx);
        ctx.then(() -> {
            // The probe is taken at the player's own position and must see an enclosure that still
            // has no usable opening. This is distinct from the open-ground case, where nothing is
            // enclosed.
            WindowSightings.Probe probe = WindowSightings.probe(ctx.level(), ctx.player().position());
            ctx.assertTrue(probe.enclosed() && !probe.ready(),
                    "sealed room was not treated as enclosed-without-window");
            int seq = ctx.clientWindowPlace();
            ctx.awaitReport(seq, "no-opening window place missing");
            ctx.then(() -> {
                assertQuietAbort(ctx, "placed a window sighting in a room with no opening");
                ctx.succeed();
            });
        });
    }

    /**
     * The pane is the only opening, and it is on-screen, so there is nothing off-screen to use.
     */
    private static void abortInView(TestContext ctx) {
        buildHouse(ctx);
        southOpening(ctx, Blocks.GLASS);
        // Looking south (+Z), straight at the only opening
        ctx.park(6, 6, 0f, 0f);
        settle(ctx);
        ctx.then(() -> {
            int seq = ctx.clientWindowPlace();
            ctx.awaitReport(seq, "in-view window place missing");
            ctx.then(() -> {
                assertQuietAbort(ctx, "placed a window sighting on the pane the player is looking at");
                ctx.succeed();
            });
        });
    }

    /**
     * Player at z=13, outside the south wall at z=10, so the server probe must not treat them as
     * enclosed.
     */
    private static void abortOutside(TestContext ctx) {
        buildHouse(ctx);
        southOpening(ctx, Blocks.GLASS);
        ctx.park(6, 13, 180f, 0f); // already outside, looking toward glass
        settle(ctx);
        ctx.then(() -> {
            WindowSightings.Probe probe = WindowSightings.probe(ctx.level(), ctx.player().position());
            ctx.assertTrue(!probe.ready(), "outdoor viewer was treated as enclosed");
            int seq = ctx.clientWindowPlace();
            ctx.awaitReport(seq, "outdoor window place missing");
            ctx.then(() -> {
                assertQuietAbort(ctx, "placed a window sighting for a player standing outside the house");
                ctx.succeed();
            });
        });
    }

    /**
     * Only the wall column at x=6 is opened, from y=1 to y=2, giving a walkable gap.
     */
    private static void abortDoorway(TestContext ctx) {
        buildHouse(ctx);
        // Carve the south wall into a door so the opening probe must reject doorways
        ctx.setBlock(6, 1, 10, Blocks.AIR);
        ctx.setBlock(6, 2, 10, Blocks.AIR);
        ctx.park(6, 6, 180f, 0f);
        settle(ctx);
        ctx.then(() -> {
            int seq = ctx.clientWindowPlace();
            ctx.awaitReport(seq, "doorway window place missing");
            ctx.then(() -> {
                assertQuietAbort(ctx, "placed a window sighting in an open doorway");
                ctx.succeed();
            });
        });
    }

    /**
     * Same layout as placeBehindGlass with iron bars as the opening material, so bars must be
     * treated as a see-through window.
     */
    private static void placeIronBars(TestContext ctx) {
        buildHouse(ctx);
        southOpening(ctx, Blocks.IRON_BARS);
        ctx.park(6, 6, 180f, 0f);
        settle(ctx);
        ctx.then(() -> {
            int seq = ctx.clientWindowPlace();
            ctx.awaitReport(seq, "iron-bar window place missing");
            ctx.then(() -> {
                assertPlacedOutsideSouth(ctx, require(ctx), "iron bars were not used as a window");
                ctx.watchThenSucceed();
            });
        });
    }

    /**
     * Same layout with a glass pane, so the thin pane block must also count as an opening.
     */
    private static void placeGlassPane(TestContext ctx) {
        buildHouse(ctx);
        southOpening(ctx, Blocks.GLASS_PANE);
        ctx.park(6, 6, 180f, 0f);
        settle(ctx);
        ctx.then(() -> {
            int seq = ctx.clientWindowPlace();
            ctx.awaitReport(seq, "glass-pane window place missing");
            ctx.then(() -> {
                assertPlacedOutsideSouth(ctx, require(ctx), "glass pane was not used as a window");
                ctx.watchThenSucceed();
            });
        });
    }

    /**
     * First the figure is placed behind the player facing north; the player then turns to look
     * through the pane at him.
     */
    private static void gazeThroughOpening(TestContext ctx) {
        buildHouse(ctx);
        southOpening(ctx, Blocks.GLASS);
        ctx.park(6, 6, 180f, 0f);
        settle(ctx);
        ctx.then(() -> {
            int seq = ctx.clientWindowPlace();
            ctx.awaitReport(seq, "gaze window place missing");
            ctx.then(() -> {
                assertPlacedOutsideSouth(ctx, require(ctx), "window place failed before gaze check");
                // Turn south (+Z) to look through the glass
                ctx.look(0, 0);
                ctx.awaitObserved(() -> {
                    TestReportPayload seen = require(ctx);
                    // Once he is observed, the report must show both line of sight through the
                    // glass and an on-screen position, with no pop.
                    ctx.assertTrue(seen.lineOfSight(), "looking through the glass had no LOS to the figure outside");
                    ctx.assertTrue(seen.onScreen(), "figure at the window was not on screen when looking through it");
                    ctx.assertTrue(!ctx.poppedWhileSeen(), "window figure popped while the player looked through the pane");
                    ctx.succeed();
                });
            });
        });
    }

    /** Walking up to the window must make him leave, never freeze as a pane statue. */
    private static void walkUpNotStatue(TestContext ctx) {
        buildHouse(ctx);
        southOpening(ctx, Blocks.GLASS);
        Vec3 him = outsideSouth(ctx);
        ctx.parkFacing(6, 6, him);
        float face = lookYaw(him, ctx.player().position());
        settle(ctx);
        ctx.then(() -> {
            int spawn = ctx.clientSpawn(him, face, false, false, true, -1);
            ctx.awaitReport(spawn, "walk-up window spawn missing");
            ctx.awaitObserved(() -> {
                // The stand's X and Z at the first observation; movement is later measured from
                // here in both horizontal axes.
                double standX = ctx.lastReport().x();
                double standZ = ctx.lastReport().z();
                // Walk the player toward him, up to the glass
                ctx.eachTick(8, () -> ctx.nudgeToward(him, 0.4));
                // He must begin leaving or vanish before the depart poll runs out; holding still
                // as a statue fails the test.
                ctx.awaitClientReport(report -> report.departing() || !report.present(), TestDefaults.DEPART_POLL_TIMEOUT_TICKS,
                        "stayed a window statue while the player walked up to the glass", () -> {
                            TestReportPayload mid = require(ctx);
                            if (mid.present()) {
                                // If he is still present, he must be more than 0.25 from his
                                // original stand in XZ. The hypot allows any direction, so for
                                // example a move of 0.2 in X and 0.2 in Z (about 0.28) passes.
                                boolean leftPane = Math.hypot(mid.x() - standX, mid.z() - standZ) > SIDESTEP_LEAVE_PANE;
                                ctx.assertTrue(leftPane, "still pressed to the same pane after the walk-up");
                            }
                            ctx.assertTrue(!ctx.poppedWhileSeen(),
                                    "window watcher popped on-screen as the player walked up");
                            ctx.succeed();
                        });
            });
        });
    }

    /**
     * The window sighting is solo-only: a requested launch must produce a SOLO
     * slot of the window type whose only viewer is the target player.
     */
    private static void soloNotShared(TestContext ctx) {
        // Runs without settle or a client place: the orchestrator request is made directly for the
        // parked player.
        buildHouse(ctx);
        southOpening(ctx, Blocks.GLASS);
        ctx.park(6, 6, 180f, 0f);
        // (a) declaration: window_sighting is solo-only
        ctx.assertTrue(SightingTypes.WINDOW_SIGHTING.soloOnly(),
                "WINDOW_SIGHTING lost its solo viewer policy");
        // (b) runtime: a command launch yields a solo slot
        SightingOrchestrator.Launch launch = SightingOrchestrator.requestSighting(
                ctx.player(),
                ManifestationSlot.Source.COMMAND_SIGHTING,
                SightingTypes.WINDOW_SIGHTING);
        // Refusal fails at once, with the orchestrator's own detail text in the message.
        ctx.assertTrue(launch.started(), "window sighting was refused: " + launch.detail());
        ManifestationSlot slot = launch.slot();
        ctx.assertTrue(slot != null, "window launch started without a slot");
        // The slot must be SOLO and have exactly one viewer, that viewer being the target, and it
        // must carry the window type id.
        ctx.assertTrue(slot.scope() == ViewerSelection.Scope.SOLO,
                "window sighting scope was " + slot.scope() + " (must be SOLO)");
        ctx.assertTrue(slot.viewerCount() == 1,
                "window sighting was shared with extra viewers (" + slot.viewerCount() + ")");
        ctx.assertTrue(slot.viewers().contains(ctx.player().getUUID()),
                "window slot viewers did not include the target");
        ctx.assertTrue(SightingTypes.WINDOW_SIGHTING.id().equals(slot.typeId()),
                "window slot type was " + slot.typeId());
        ctx.succeed();
    }

    /** A window figure that is never seen must be removed quietly. */
    private static void unseenMiss(TestContext ctx) {
        // The figure is planted behind a player who faces north and never turns, so it is never
        // seen.
        buildHouse(ctx);
        southOpening(ctx, Blocks.GLASS);
        ctx.park(6, 6, 180f, 0f);
        settle(ctx);
        ctx.then(() -> {
            int seq = ctx.clientWindowPlace();
            ctx.awaitReport(seq, "unseen window place missing");
            ctx.then(() -> {
                assertPlacedOutsideSouth(ctx, require(ctx),
                        "unseen window never planted behind the player");
                // He stays behind the player; wait for his removal without any on-screen pop.
                ctx.awaitClientReport(report -> !report.present(), TestDefaults.UNSEEN_POLL_TIMEOUT_TICKS,
                        "unseen window miss did not quietly remove him", () -> {
                            ctx.assertTrue(!ctx.poppedWhileSeen(),
                                    "unseen window removal registered an on-screen pop");
                            ctx.succeed();
                        });
            });
        });
    }

    /**
     * House footprint corners are (2,2) and (10,10), so the south wall is at z=10 and the north
     * wall at z=2; the openings and insideHouse use these bounds.
     */
    private static void buildHouse(TestContext ctx) {
        ctx.skybox().openPlatform(16);
        ctx.skybox().house(2, 2, 10, 10, 4);
    }

    private static void southOpening(TestContext ctx, Block material) {
        // Replaces one wall block at x=6, y=2, which leaves wall below it, so the gap reads as a
        // window and not a doorway.
        ctx.setBlock(6, 2, 10, material); // south (+Z) wall
    }

    private static Vec3 outsideSouth(TestContext ctx) {
        // Position at relative block (6,11), directly outside the south opening.
        return ctx.stand(6, 11); // just outside the south (+Z) wall at z=10
    }

    /**
     * An empty 20-tick callback (one second at 20 ticks per second) that gives the built blocks
     * and parked player a pause. Following steps are queued behind it with then.
     */
    private static void settle(TestContext ctx) {
        ctx.delay(20, () -> {
        });
    }

    private static TestReportPayload require(TestContext ctx) {
        // Returns the latest client report through the context; failure handling on a missing
        // report is left to the context.
        return ctx.requireReport();
    }

    /**
     * An abort is quiet only if the probe was rejected and no figure is present; either one alone
     * fails with the caller's message.
     */
    private static void assertQuietAbort(TestContext ctx, String placedMessage) {
        TestReportPayload report = require(ctx);
        ctx.assertTrue(!report.probeAccepted() && !report.present(), placedMessage);
    }

    /**
     * Window stand must be outside the room, at the chosen south opening's column,
     * pressed against the glass, and on a server WindowSightings stand.
     */
    private static void assertPlacedOutsideSouth(TestContext ctx, TestReportPayload report, String missing) {
        // Checks are ordered from coarse to fine: accepted and present, then outside the interior,
        // then the Z band against the wall, then the X column, and finally a match with a server
        // stand.
        ctx.assertTrue(report.probeAccepted() && report.present(), missing);
        ctx.assertTrue(!insideHouse(ctx, report.x(), report.z()),
                "planted inside the room instead of outside the window");
        // Lower-corner coordinates of the south opening block; its centre is at +0.5 on each axis.
        double wallZ = ctx.block(6, 2, 10).getZ(); // south wall block
        double wallX = ctx.block(6, 2, 10).getX();
        // Just outside the glass face, never clipped into the glass plane
        ctx.assertTrue(report.z() > wallZ + 0.6,
                "expected him outside the south window, z=" + report.z() + " wall=" + wallZ);
        // Pressed against the glass, not out on the open lawn
        double maxZ = wallZ + 0.5 + SightingConfig.WINDOW_STAND_OUTSET + PRESSED_OUTSET_SLACK;
        ctx.assertTrue(report.z() < maxZ,
                "stand was a lawn statue in the open, not pressed against the window (z="
                        + report.z() + " max=" + maxZ + ")");
        ctx.assertTrue(Math.abs(report.x() - (wallX + 0.5)) < COLUMN_SLACK,
                "stand was not pressed against the window column");
        assertMatchesProbeStand(ctx, report);
    }

    private static void assertMatchesProbeStand(TestContext ctx, TestReportPayload report) {
        // The probe is taken again from the player's current position, so the client's stand is
        // compared with the server's own opening stands.
        WindowSightings.Probe probe = WindowSightings.probe(ctx.level(), ctx.player().position());
        ctx.assertTrue(probe.ready(), "server window probe was not ready after a client place");
        boolean match = false;
        for (WindowSightings.Opening opening : probe.openings()) {
            Vec3 stand = opening.stand();
            // Compares only X and Z, so a stand at a different height can still match. Any opening
            // within 0.4 counts, and the loop stops at the first match.
            if (Math.hypot(report.x() - stand.x, report.z() - stand.z) < PROBE_STAND_SLACK) {
                match = true;
                break;
            }
        }
        ctx.assertTrue(match,
                "placed at " + report.x() + "," + report.z()
                        + " which is not a WindowSightings stand");
    }

    /** True if the XZ point is strictly inside the buildHouse interior (2..10). */
    private static boolean insideHouse(TestContext ctx, double x, double z) {
        // Interior bounds run from one past the west and north wall blocks up to the lower corner
        // of the east and south wall blocks. Points inside a wall block are therefore outside, and
        // the test is strict on every edge.
        double minX = ctx.block(2, 0, 2).getX() + 1.0;
        double maxX = ctx.block(10, 0, 10).getX();
        double minZ = ctx.block(2, 0, 2).getZ() + 1.0;
        double maxZ = ctx.block(10, 0, 10).getZ();
        return x > minX && x < maxX && z > minZ && z < maxZ;
    }

    /** Yaw that faces from {@code from} toward {@code to} (dx=-sin yaw, dz=cos yaw). */
    private static float lookYaw(Vec3 from, Vec3 to) {
        // atan2 of (-dx, dz) inverts the dx = -sin, dz = cos mapping, and 57.295776 converts
        // radians to degrees. A target 3 blocks toward +X with dz = 0 gives atan2(-3, 0) = -π/2,
        // which is -90°.
        return (float) (Mth.atan2(-(to.x - from.x), to.z - from.z) * 57.295776F);
    }
}
