/*
 * Scenario tests for the placement engine. Each test builds a small scene through the context's
 * skybox and fill helpers, parks the player, then queues steps with ctx.then. Client-side tests
 * send a probe, dry run or live scan, wait for the report with the returned sequence number, and
 * check its fields: probeAccepted, the i0 count, the a distance, the b score, the x/y/z position
 * and the extra reason string. Hillside and leaf tests instead call the world-side helpers
 * directly on the built terrain. register adds every test to the caller's list under the
 * "placement" category.
 */
package com.quararen.removed.test.scenario;

import com.quararen.removed.network.payload.TestReportPayload;
import com.quararen.removed.test.ScenarioTest;
import com.quararen.removed.test.TestContext;
import com.quararen.removed.test.TestDefaults;
import com.quararen.removed.test.TestRegistry;
import com.quararen.removed.world.GroundSnap;
import com.quararen.removed.world.HillsidePlacementSafety;
import com.quararen.removed.world.SightingClipContext;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

/**
 * Placement engine tests. Every test builds a known platform and asserts on the report returned by a
 * client probe, dry run or live scan, or directly on the world-side safety helpers.
 */
public final class PlacementTests {
    /**
     * The private constructor keeps this holder of static test methods from being instantiated.
     */
    private PlacementTests() {}

    /**
     * Appends each test as an id, the shared "placement" category and a method reference; the ids
     * are the names the registry exposes, so renaming one changes how the test is addressed.
     */
    public static void register(List<ScenarioTest> out) {
        out.add(TestRegistry.test("place_leaves_block_sightlines", "placement", PlacementTests::leavesBlockSightlines));
        out.add(TestRegistry.test("place_reject_trapped_cliff_face", "placement", PlacementTests::trappedCliffFace));
        out.add(TestRegistry.test("place_allow_cliff_side_exit", "placement", PlacementTests::cliffSideExit));
        out.add(TestRegistry.test("place_allow_climbable_slope", "placement", PlacementTests::climbableSlope));
        out.add(TestRegistry.test("place_abort_no_ground", "placement", PlacementTests::abortNoGround));
        out.add(TestRegistry.test("place_reject_open_lawn", "placement", PlacementTests::rejectOpenLawn));
        out.add(TestRegistry.test("place_prefer_partial_occlusion", "placement", PlacementTests::preferPartialOcclusion));
        out.add(TestRegistry.test("place_live_from_accepted", "placement", PlacementTests::liveFromAccepted));
        out.add(TestRegistry.test("place_dry_run_deterministic", "placement", PlacementTests::dryRunDeterministic));
        out.add(TestRegistry.test("place_grounded_not_floating", "placement", PlacementTests::groundedNotFloating));
        out.add(TestRegistry.test("place_edge_not_crosshair", "placement", PlacementTests::edgeNotCrosshair));
        out.add(TestRegistry.test("place_reject_fully_occluded", "placement", PlacementTests::rejectFullyOccluded));
        out.add(TestRegistry.test("place_reject_behind", "placement", PlacementTests::rejectBehind));
        out.add(TestRegistry.test("place_reject_too_close", "placement", PlacementTests::rejectTooClose));
        out.add(TestRegistry.test("place_reject_underwater", "placement", PlacementTests::rejectUnderwater));
        out.add(TestRegistry.test("place_reject_lava", "placement", PlacementTests::rejectLava));
    }

    /** A leaf screen must block the sighting ray, while an open sightline stays clear. */
    private static void leavesBlockSightlines(TestContext ctx) {
        // The platform is 20 wide, and the leaf screen spans x 5 to 7 and y 1 to 4 in a single row
        // at z 8.
        ctx.skybox().openPlatform(20);
        ctx.fill(5, 1, 8, 7, 4, 8, Blocks.OAK_LEAVES);
        ctx.then(() -> {
            // Both ends are raised 1.62 to eye height, so the ray runs above the floor and through
            // the leaf rows rather than along the ground.
            Vec3 from = ctx.stand(6, 3).add(0.0D, 1.62D, 0.0D);
            Vec3 to = ctx.stand(6, 12).add(0.0D, 1.62D, 0.0D);
            ServerLevel level = ctx.player().level();
            // The ray goes from z 3 to z 12 at x 6 and crosses z 8 inside the leaves, so a clip
            // that ignores leaves would return MISS and fail this check.
            BlockHitResult hit = level.clip(new SightingClipContext(from, to, CollisionContext.empty()));
            ctx.assertTrue(hit.getType() == HitResult.Type.BLOCK
                    && level.getBlockState(hit.getBlockPos()).is(BlockTags.LEAVES),
                    "leaf screen did not block a sighting ray");

            // Shifting both ends by 4 moves the ray to x 10, outside the x 5 to 7 screen, so
            // nothing should block it.
            BlockHitResult clear = level.clip(new SightingClipContext(
                    from.add(4.0D, 0.0D, 0.0D), to.add(4.0D, 0.0D, 0.0D), CollisionContext.empty()));
            ctx.assertTrue(clear.getType() == HitResult.Type.MISS,
                    "open sightline incorrectly blocked");
            ctx.succeed();
        });
    }

    /**
     * A stone mass six blocks tall spans z 10 to 14 across the whole 28-wide platform, and the
     * feet point at (12, 9) sits right against its face.
     */
    private static void trappedCliffFace(TestContext ctx) {
        ctx.skybox().openPlatform(28);
        ctx.fill(0, 1, 10, 27, 6, 14, Blocks.STONE);
        Vec3 feet = ctx.stand(12, 9);
        // The player stands at (12, 2), facing the feet point seven blocks ahead, which is the
        // viewpoint the safety helpers judge from.
        ctx.parkFacing(12, 2, feet);
        ctx.then(() -> {
            // Both conditions must hold: the wall counts as unclimbable backing, and with no
            // outcrop nearby there is no natural exit.
            ctx.assertTrue(HillsidePlacementSafety.backedAgainstCliff(
                    ctx.player().level(), ctx.player().position(), feet),
                    "failed to recognize unclimbable backing terrain");
            ctx.assertTrue(!HillsidePlacementSafety.hasNaturalExit(
                    ctx.player().level(), ctx.player(), feet),
                    "accepted an exposed cliff face without a short hide");
            ctx.succeed();
        });
    }

    /**
     * This is the same cliff as trappedCliffFace, so the outcrop added below is the only
     * difference that can turn hasNaturalExit from false to true.
     */
    private static void cliffSideExit(TestContext ctx) {
        ctx.skybox().openPlatform(28);
        ctx.fill(0, 1, 10, 27, 6, 14, Blocks.STONE);
        // An adjacent outcrop creates a nearby sideways exit.
        ctx.fill(14, 1, 6, 15, 3, 7, Blocks.STONE);
        Vec3 feet = ctx.stand(12, 9);
        ctx.parkFacing(12, 2, feet);
        ctx.then(() -> {
            ctx.assertTrue(HillsidePlacementSafety.hasNaturalExit(
                    ctx.player().level(), ctx.player(), feet),
                    "rejected a nearby sideways route behind an outcrop");
            ctx.succeed();
        });
    }

    /**
     * Uses the same feet point and viewpoint as the cliff tests, but the terrain rises in single
     * steps, so backedAgainstCliff must now be false.
     */
    private static void climbableSlope(TestContext ctx) {
        ctx.skybox().openPlatform(28);
        // A short staircase of one-block steps must not count as an unclimbable cliff.
        ctx.fill(0, 1, 10, 27, 1, 14, Blocks.STONE);
        // The second layer starts one row further back, at z 11, so the first stone layer leaves
        // an exposed one-block tread at z 10 in front of it.
        ctx.fill(0, 2, 11, 27, 2, 14, Blocks.STONE);
        Vec3 feet = ctx.stand(12, 9);
        ctx.parkFacing(12, 2, feet);
        ctx.then(() -> {
            ctx.assertTrue(!HillsidePlacementSafety.backedAgainstCliff(
                    ctx.player().level(), ctx.player().position(), feet),
                    "ordinary one-block steps were mistaken for an unclimbable cliff");
            ctx.succeed();
        });
    }

    /** Void / no usable ground: the dry run must end with no accepted candidate. */
    private static void abortNoGround(TestContext ctx) {
        ctx.park(0, 0, 0.0F, 0.0F); // no platform is built, so there is no ground in reach.
        // The dry run returns a sequence number, and awaitReport waits for the report that carries
        // that number.
        int seq = ctx.clientDryRun();
        ctx.awaitReport(seq, "void dry-run missing");
        ctx.then(() -> {
            TestReportPayload report = require(ctx);
            // Both conditions are required: no accepted probe and a zero candidate count in i0, so
            // a scan that counts candidates but accepts none still fails.
            ctx.assertTrue(!report.probeAccepted() && report.i0() == 0,
                    "void / no-ground scene produced an accepted candidate (count=" + report.i0() + ")");
            ctx.succeed();
        });
    }

    /** Open daylit lawn with no cover: the live scan must accept no candidate. */
    private static void rejectOpenLawn(TestContext ctx) {
        // Setting noon gives the open lawn full daylight, which this negative case depends on.
        ctx.setNoon();
        placementFloor(ctx);
        settleClient(ctx);
        ctx.then(() -> {
            // The scan is started only inside the queued step, after the settle delay, and its
            // check is nested one level deeper so it runs after the report has been awaited.
            int seq = ctx.clientLiveScan();
            ctx.awaitReport(seq, "open-lawn live scan missing");
            ctx.then(() -> {
                TestReportPayload report = require(ctx);
                ctx.assertTrue(!report.probeAccepted() && report.i0() == 0,
                        "open daylight lawn produced an accepted candidate (count=" + report.i0()
                                + " extra=" + report.extra() + ")");
                ctx.succeed();
            });
        });
    }

    /**
     * Two probes at the same distance, one beside a cluster of trunks and one in the open. The covered
     * candidate must be accepted and must not score lower than the open one.
     */
    private static void preferPartialOcclusion(TestContext ctx) {
        // With the player at (20, 6) and probes 28 forward and 6 to either side, both probes land
        // at z 34, the covered one at x 14 and the open one at x 26, each 6 blocks off the
        // player's line at equal distance.
        final int size = 72;
        final int px = 20;
        final int pz = 6;
        final int forward = 28;
        final int lateral = 6;
        ctx.skybox().openPlatform(size);
        ctx.park(px, pz, 0.0F, 0.0F);

        final int coveredLx = px - lateral;
        final int openLx = px + lateral;
        final int probeZ = pz + forward;
        // Five trunks, each of height 4, surround the covered spot at (15,33), (15,34), (13,34),
        // (13,35) and (14,36), leaving it partly hidden but not walled in.
        ctx.skybox().treeTrunk(coveredLx + 1, probeZ - 1, 4);
        ctx.skybox().treeTrunk(coveredLx + 1, probeZ, 4);
        ctx.skybox().treeTrunk(coveredLx - 1, probeZ, 4);
        ctx.skybox().treeTrunk(coveredLx - 1, probeZ + 1, 4);
        ctx.skybox().treeTrunk(coveredLx, probeZ + 2, 4);

        // Block corners are converted to world coordinates and offset by 0.5 so each probe targets
        // a block centre; they are computed now and passed into the deferred step.
        final double coveredX = ctx.block(coveredLx, 0, probeZ).getX() + 0.5D;
        final double coveredZ = ctx.block(coveredLx, 0, probeZ).getZ() + 0.5D;
        final double openX = ctx.block(openLx, 0, probeZ).getX() + 0.5D;
        final double openZ = ctx.block(openLx, 0, probeZ).getZ() + 0.5D;

        settleClient(ctx);
        ctx.then(() -> probePartialOcclusion(ctx, coveredX, coveredZ, openX, openZ));
    }

    private static void probePartialOcclusion(TestContext ctx, double coveredX, double coveredZ,
                                              double openX, double openZ) {
        // The probes run one after the other, with the open probe sent only after the covered
        // report is read, because require reads only the most recent report.
        int coveredSeq = ctx.clientProbe(coveredX, coveredZ);
        ctx.awaitReport(coveredSeq, "covered probe missing");
        ctx.then(() -> {
            TestReportPayload covered = require(ctx);
            int openSeq = ctx.clientProbe(openX, openZ);
            ctx.awaitReport(openSeq, "open probe missing");
            ctx.then(() -> {
                TestReportPayload open = require(ctx);

                ctx.assertTrue(covered.probeAccepted(),
                        "covered forest-margin was rejected: " + covered.extra());
                // The scores are compared only when the open probe was also accepted; a rejected
                // open spot already counts as the covered one winning.
                if (open.probeAccepted()) {
                    // Small tolerance so near-equal scores still pass.
                    ctx.assertTrue(covered.b() + 0.02D >= open.b(),
                            String.format("open-field lawn scored higher than the covered candidate "
                                    + "(cover=%.3f open=%.3f)", covered.b(), open.b()));
                }
                ctx.succeed();
            });
        });
    }

    /** Forest margin: the live scan must accept a pick, and the pick must lie in the distance band. */
    private static void liveFromAccepted(TestContext ctx) {
        // forestLookFloor parks the player at (36, 8) with the forest margin spanning 20 to 48
        // blocks ahead, so an accepted pick should fall inside that band.
        forestLookFloor(ctx);
        settleClient(ctx);
        ctx.then(() -> {
            int seq = ctx.clientLiveScan();
            ctx.awaitReport(seq, "live scan missing");
            ctx.then(() -> {
                TestReportPayload report = require(ctx);
                ctx.assertTrue(report.probeAccepted() && report.i0() > 0,
                        "live scan found no legal candidate on a forest floor: " + report.extra());
                // a = the pick's distance from the player.
                ctx.assertTrue(report.a() >= 17.99D, "live pick was closer than MIN_APPROACH_DISTANCE ("
                        + report.a() + ")");
                ctx.assertTrue(report.a() <= 58.0D, "live pick was outside the readable band ("
                        + report.a() + ")");
                ctx.succeed();
            });
        });
    }

    /** The same pose must yield the same candidate on two dry runs in a row. */
    private static void dryRunDeterministic(TestContext ctx) {
        forestLookFloor(ctx);
        settleClient(ctx);
        ctx.then(() -> runDryRunDeterministic(ctx));
    }

    private static void runDryRunDeterministic(TestContext ctx) {
        // Two dry runs from the same unchanged pose are made in turn, and the first report is held
        // in a so that the second require does not overwrite it.
        int first = ctx.clientDryRun();
        ctx.awaitReport(first, "dry-run 1 missing");
        ctx.then(() -> {
            TestReportPayload a = require(ctx);
            int second = ctx.clientDryRun();
            ctx.awaitReport(second, "dry-run 2 missing");
            ctx.then(() -> {
                TestReportPayload b = require(ctx);
                ctx.assertTrue(a.probeAccepted() && b.probeAccepted(),
                        "dry-run found no candidate on a forest floor: a=" + a.extra() + " b=" + b.extra());
                // Positions must agree within 0.05 on both x and z. A pick of (40.00, 50.00)
                // followed by (40.03, 50.04) passes, while one followed by (40.10, 50.00) fails.
                ctx.assertTrue(Math.abs(a.x() - b.x()) < 0.05D && Math.abs(a.z() - b.z()) < 0.05D,
                        String.format("dry-run is not deterministic: (%.2f,%.2f) vs (%.2f,%.2f)",
                                a.x(), a.z(), b.x(), b.z()));
                ctx.succeed();
            });
        });
    }

    /** A selected candidate must rest on real ground (not floating). */
    private static void groundedNotFloating(TestContext ctx) {
        forestLookFloor(ctx);
        settleClient(ctx);
        ctx.then(() -> {
            int seq = ctx.clientDryRun();
            ctx.awaitReport(seq, "grounded dry-run missing");
            ctx.then(() -> {
                TestReportPayload report = require(ctx);
                ctx.assertTrue(report.probeAccepted(),
                        "dry-run found no candidate on a forest floor: " + report.extra());
                // The world's ground is sampled again at the reported x/y/z with the same 2.0 and
                // 8.0 arguments; GroundSnap.found must confirm a surface before the snapped height
                // is compared.
                double snap = GroundSnap.snap(ctx.level(), report.x(), report.y(), report.z(), 2.0D, 8.0D);
                ctx.assertTrue(GroundSnap.found(snap), "selected candidate has no standable surface");
                // The reported height may differ from the snapped ground by at most GROUNDED_SLACK
                // in either direction.
                ctx.assertTrue(Math.abs(report.y() - snap) <= TestDefaults.GROUNDED_SLACK,
                        String.format("selected candidate is floating (y=%.2f snap=%.2f)", report.y(), snap));
                ctx.succeed();
            });
        });
    }

    /**
     * One wooded point straight ahead of the crosshair and one wooded point toward the screen edge. At
     * least one must be accepted, the center must not be accepted while the edge is rejected, and the
     * center must not score better than the edge.
     */
    private static void edgeNotCrosshair(TestContext ctx) {
        // The player is parked at (8, 8) facing yaw 0. The centre spot lies straight ahead at (8,
        // 44), and the edge spot lies 20 blocks to the side at (28, 44).
        placementFloor(ctx);

        final int standZ = 44;
        final int edgeX = 28;
        // The centre gets two trunks just behind it at z 45 and 46, while the edge gets four
        // trunks around it, so the edge has at least as much cover as the centre.
        ctx.skybox().treeTrunk(8, standZ + 1, 4);
        ctx.skybox().treeTrunk(8, standZ + 2, 4);
        ctx.skybox().treeTrunk(edgeX + 1, standZ - 1, 4);
        ctx.skybox().treeTrunk(edgeX + 1, standZ, 4);
        ctx.skybox().treeTrunk(edgeX - 1, standZ, 4);
        ctx.skybox().treeTrunk(edgeX - 1, standZ + 1, 4);

        settleClient(ctx);
        ctx.then(() -> {
            // Both probes share the centre's z, so they differ only in lateral offset from the
            // crosshair.
            double midX = ctx.center(8, 0, standZ).x;
            double edgePx = ctx.center(edgeX, 0, standZ).x;
            double z = ctx.center(8, 0, standZ).z;

            int center = ctx.clientProbe(midX, z);
            ctx.awaitReport(center, "center probe missing");
            ctx.then(() -> {
                TestReportPayload mid = require(ctx);
                int edge = ctx.clientProbe(edgePx, z);
                ctx.awaitReport(edge, "edge probe missing");
                ctx.then(() -> {
                    TestReportPayload side = require(ctx);
                    ctx.assertTrue(mid.probeAccepted() || side.probeAccepted(),
                            "neither probe accepted — scene produced no legal candidates: center="
                                    + mid.extra() + " edge=" + side.extra());
                    // This encodes "centre accepted implies edge accepted": it fails only when the
                    // centre passes and the edge does not.
                    ctx.assertTrue(!mid.probeAccepted() || side.probeAccepted(),
                            "crosshair-center was accepted while the edge was rejected: center="
                                    + mid.extra() + " edge=" + side.extra());
                    if (mid.probeAccepted() && side.probeAccepted()) {
                        // Example: a centre score of 0.500 with an edge score of 0.495 passes
                        // because 0.505 >= 0.500; an edge score of 0.480 fails.
                        ctx.assertTrue(side.b() + 0.01D >= mid.b(),
                                String.format("crosshair-center scored better than edge-of-screen "
                                        + "(center=%.3f edge=%.3f)", mid.b(), side.b()));
                    }
                    ctx.succeed();
                });
            });
        });
    }

    /** A solid wall between candidate and player: the candidate is rejected as fully occluded. */
    private static void rejectFullyOccluded(TestContext ctx) {
        ctx.skybox().openPlatform(48);
        // A wall across the whole field, between the standing spot and the sample point.
        ctx.skybox().wall(0, 20, 47, 20, 4);
        // The player is parked at z 8, so a sample 32 blocks ahead lands around z 40, beyond the
        // wall row at z 20.
        ctx.park(8, 8, 0.0F, 0.0F);

        settleClient(ctx);
        ctx.then(() -> {
            double sampleX = ctx.player().getX();
            double sampleZ = ctx.player().getZ() + 32.0D;
            int seq = ctx.clientProbe(sampleX, sampleZ);
            ctx.awaitReport(seq, "occluded probe missing");
            ctx.then(() -> {
                TestReportPayload report = require(ctx);
                ctx.assertTrue(!report.probeAccepted(),
                        "fully occluded candidate was accepted (" + report.extra() + ")");
                // Rejection alone is not enough here: the reason must be exactly FULLY_OCCLUDED,
                // so a rejection for distance or terrain also fails the test.
                ctx.assertTrue("FULLY_OCCLUDED".equals(report.extra()),
                        "expected FULLY_OCCLUDED, got " + report.extra());
                ctx.succeed();
            });
        });
    }

    /** A candidate squarely behind the player is rejected. */
    private static void rejectBehind(TestContext ctx) {
        placementFloor(ctx);
        // The sample lies 32 blocks behind the player, who was parked facing yaw 0, with no cover
        // on the floor to hide it.
        double sampleX = ctx.player().getX();
        double sampleZ = ctx.player().getZ() - 32.0D;
        int seq = ctx.clientProbe(sampleX, sampleZ);
        ctx.awaitReport(seq, "behind probe missing");
        ctx.then(() -> {
            TestReportPayload report = require(ctx);
            ctx.assertTrue(!report.probeAccepted(),
                    "behind-player candidate with no discovery chance was accepted (" + report.extra() + ")");
            ctx.succeed();
        });
    }

    /** A candidate within MIN_APPROACH_DISTANCE of the player is rejected. */
    private static void rejectTooClose(TestContext ctx) {
        ctx.skybox().openPlatform(24);
        ctx.park(8, 8, 0.0F, 0.0F);
        settleClient(ctx);
        ctx.then(() -> {
            double sampleX = ctx.player().getX();
            // 10 blocks is well under the 17.99 lower bound that liveFromAccepted checks, so the
            // reason must be TOO_CLOSE.
            double sampleZ = ctx.player().getZ() + 10.0D;
            int seq = ctx.clientProbe(sampleX, sampleZ);
            ctx.awaitReport(seq, "too-close probe missing");
            ctx.then(() -> {
                // The report is looked up by its own sequence number instead of using the latest
                // report.
                TestReportPayload report = ctx.requireReport(ctx.report(seq));
                ctx.assertTrue(!report.probeAccepted(),
                        "candidate inside MIN_APPROACH_DISTANCE was accepted");
                ctx.assertTrue("TOO_CLOSE".equals(report.extra()),
                        "expected TOO_CLOSE, got " + report.extra());
                ctx.succeed();
            });
        });
    }

    /** A candidate inside a water pool is rejected. */
    private static void rejectUnderwater(TestContext ctx) {
        ctx.skybox().openPlatform(48);
        // The pool covers x 4 to 12 and z 36 to 44, so the sample at the centre of block (8, 40)
        // falls in its middle.
        ctx.skybox().waterPool(4, 36, 12, 44, 4);
        ctx.park(8, 8, 0.0F, 0.0F);
        double sampleX = ctx.center(8, 0, 40).x;
        double sampleZ = ctx.center(8, 0, 40).z;
        int seq = ctx.clientProbe(sampleX, sampleZ);
        ctx.awaitReport(seq, "underwater probe missing");
        ctx.then(() -> {
            TestReportPayload report = require(ctx);
            ctx.assertTrue(!report.probeAccepted(),
                    "underwater land candidate was accepted (" + report.extra() + ")");
            ctx.succeed();
        });
    }

    /** A candidate on a lava patch is rejected. */
    private static void rejectLava(TestContext ctx) {
        ctx.skybox().openPlatform(48);
        // The lava replaces floor level 0 over the same x 4 to 12 and z 36 to 44 area as the water
        // test, and the sample again sits at block (8, 40).
        ctx.fill(4, 0, 36, 12, 0, 44, Blocks.LAVA);
        ctx.park(8, 8, 0.0F, 0.0F);
        double sampleX = ctx.center(8, 0, 40).x;
        double sampleZ = ctx.center(8, 0, 40).z;
        int seq = ctx.clientProbe(sampleX, sampleZ);
        ctx.awaitReport(seq, "lava probe missing");
        ctx.then(() -> {
            TestReportPayload report = require(ctx);
            ctx.assertTrue(!report.probeAccepted(),
                    "lava candidate was accepted (" + report.extra() + ")");
            ctx.succeed();
        });
    }

    /** A large open deck with no cover anywhere — the standard negative terrain. */
    private static void placementFloor(TestContext ctx) {
        // The floor size comes from TestDefaults.PLACEMENT_FLOOR, and parking at (8, 8) with yaw 0
        // is the viewpoint that rejectBehind and edgeNotCrosshair measure their offsets from.
        ctx.skybox().openPlatform(TestDefaults.PLACEMENT_FLOOR);
        ctx.park(8, 8, 0.0F, 0.0F);
    }

    /** The shared positive scene: an open pad with a forest margin ahead of the player. */
    private static void forestLookFloor(TestContext ctx) {
        final int size = 72;
        ctx.skybox().openPlatform(size);
        // With size 72, the player stands at (36, 8), and the margin spans x 8 to 64 and z 28 to
        // 56, which is 28 blocks to either side and 20 to 48 blocks ahead.
        final int px = size / 2;
        final int pz = 8;
        ctx.park(px, pz, 0.0F, 0.0F);
        ctx.skybox().forestMargin(px - 28, pz + 20, px + 28, pz + 48);
    }

    /**
     * Delays 20 with an empty action so that steps queued afterwards with ctx.then run only after
     * that wait.
     */
    private static void settleClient(TestContext ctx) {
        ctx.delay(20, () -> { });
    }

    private static TestReportPayload require(TestContext ctx) {
        // Returns whatever report arrived most recently, so callers must read it before sending
        // the next request.
        TestReportPayload report = ctx.lastReport();
        if (report == null) {
            // Fails the test with a fixed message when no report has arrived; the value is still
            // returned afterwards.
            ctx.fail("no client report");
        }
        return report;
    }
}
