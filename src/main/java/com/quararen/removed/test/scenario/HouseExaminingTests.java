package com.quararen.removed.test.scenario;

import com.quararen.removed.config.SightingConfig;
import com.quararen.removed.multiplayer.SightingTypes;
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
 * Integration coverage for {@code house_examining}: placing the watcher beside a player build,
 * aborting with no valid site, the ten-block-lawn statue rule, the withdrawal, and the examining
 * pose looking at the house rather than at the player.
 */
public final class HouseExaminingTests {
    /**
     * Holds only static scenario methods.
     */
    private HouseExaminingTests() {
    }

    public static void register(List<ScenarioTest> out) {
        out.add(TestRegistry.test("house_place_near_build", "house", HouseExaminingTests::placeNearBuild));
        out.add(TestRegistry.test("house_place_abort_empty", "house", HouseExaminingTests::placeAbortEmpty));
        out.add(TestRegistry.test("house_place_abort_stone", "house", HouseExaminingTests::placeAbortStone));
        out.add(TestRegistry.test("house_reject_ten_block", "house", HouseExaminingTests::rejectTenBlock));
        out.add(TestRegistry.test("house_examine_pose", "house", HouseExaminingTests::examinePose));
        out.add(TestRegistry.test("house_spawn_abort_no_focus", "house", HouseExaminingTests::spawnAbortNoFocus));
        out.add(TestRegistry.test("house_withdraw_no_pop", "house", HouseExaminingTests::withdrawNoPop));
    }

    /**
     * A cobble house stands beyond the player; the placement must put the figure near that house,
     * not on the lawn right in front of the player.
     */
    private static void placeNearBuild(TestContext ctx) {
        // The player stands at (16, 6). The house spans x 12 to 22 and z 28 to 44, so its near
        // wall is 22 blocks ahead.
        int px = 16, pz = 6;
        int hx0 = 12, hz0 = 28, hx1 = 22, hz1 = 44;
        ctx.skybox().openPlatform(56);
        buildCobbleHouse(ctx, hx0, hz0, hx1, hz1, 4);
        // Integer midpoint of the footprint: ((12+22)/2, (28+44)/2) = (17, 36), two blocks up.
        Vec3 hint = ctx.center((hx0 + hx1) / 2, 2, (hz0 + hz1) / 2);
        ctx.parkFacing(px, pz, hint);
        settle(ctx);
        ctx.then(() -> {
            int seq = ctx.clientHousePlace(hint);
            ctx.awaitReport(seq, "house place missing");
            ctx.then(() -> {
                TestReportPayload r = require(ctx);
                ctx.assertTrue(r.probeAccepted() && r.present(), "cobble house was not used for house_examining (extra=" + r.extra() + ")");
                ctx.assertTrue(r.extra().contains(SightingTypes.HOUSE_EXAMINING.id()), "placed recipe was not house_examining (extra=" + r.extra() + ")");
                // The 0.01 slack absorbs rounding in the reported distance.
                ctx.assertTrue(r.a() + 0.01 >= SightingConfig.BUILD_ANCHORED_DISTANCE.softMin(),
                        "placed closer than the build-anchored band (" + r.a() + ")");
                // Not a ten-block statue on the lawn between the player and the house.
                ctx.assertTrue(r.a() > 12.0, "planted as a ten-block statue in front of the player (dist=" + r.a() + ")");
                // The stand must lie within 11 blocks horizontally of the house footprint.
                double near = nearestFootprint(ctx, r.x(), r.z(), hx0, hz0, hx1, hz1);
                // The 11-block allowance is measured from the footprint's edge, not its centre. A
                // stand inside the footprint reads 0.
                ctx.assertTrue(near <= 11.0, "stand was not anchored to the house (horiz=" + near + " pos=" + r.x() + "," + r.z() + ")");
                ctx.watchThenSucceed();
            });
        });
    }

    /** Empty open platform: the placement refuses and nothing spawns. */
    private static void placeAbortEmpty(TestContext ctx) {
        ctx.skybox().openPlatform(56);
        ctx.park(16, 6, 0, 0);
        settle(ctx);
        ctx.then(() -> {
            // No hint is passed. On an empty platform there is no build for the placement to find.
            int seq = ctx.clientHousePlace();
            ctx.awaitReport(seq, "empty-platform house place missing");
            ctx.then(() -> {
                TestReportPayload r = require(ctx);
                ctx.assertTrue(!r.probeAccepted() && !r.present(), "placed house_examining on an empty stone platform");
                ctx.succeed();
            });
        });
    }

    /** A natural-stone skybox house is not a player build and must not be examined. */
    private static void placeAbortStone(TestContext ctx) {
        ctx.skybox().openPlatform(56);
        // Same footprint as the cobble house in placeNearBuild, so only the material separates the
        // accepted case from this refused one.
        ctx.skybox().house(12, 28, 22, 44, 4);
        ctx.park(16, 6, 0, 0);
        // Centre of the 12..22 by 28..44 footprint.
        Vec3 hint = ctx.center(17, 2, 36);
        settle(ctx);
        ctx.then(() -> {
            int seq = ctx.clientHousePlace(hint);
            ctx.awaitReport(seq, "stone-house place missing");
            ctx.then(() -> {
                TestReportPayload r = require(ctx);
                ctx.assertTrue(!r.present(), "examined a natural-stone box as if it were a player build");
                ctx.succeed();
            });
        });
    }

    /** A probe ten blocks in front of the player is rejected as TOO_CLOSE. */
    private static void rejectTenBlock(TestContext ctx) {
        ctx.skybox().openPlatform(40);
        buildCobbleHouse(ctx, 12, 24, 20, 32, 4);
        ctx.park(8, 8, 0, 0);
        settle(ctx);
        ctx.then(() -> {
            double sampleX = ctx.player().getX();
            // Probe point exactly 10 blocks along +z from the player.
            double sampleZ = ctx.player().getZ() + 10.0;
            int seq = ctx.clientProbe(sampleX, sampleZ);
            ctx.awaitReport(seq, "ten-block probe missing");
            ctx.then(() -> {
                TestReportPayload r = require(ctx);
                ctx.assertTrue(!r.probeAccepted(), "accepted a ten-block statue in front of the player (" + r.extra() + ")");
                // The reason must equal TOO_CLOSE exactly, not just contain it.
                ctx.assertTrue("TOO_CLOSE".equals(r.extra()),
                        "expected TOO_CLOSE for the ten-block lawn, got " + r.extra());
                ctx.succeed();
            });
        });
    }

    /**
     * The spawned examiner must keep its gaze AT_BUILD and, after a hold, point its head at the
     * house rather than at the player.
     */
    private static void examinePose(TestContext ctx) {
        ctx.skybox().openPlatform(40);
        buildCobbleHouse(ctx, 10, 24, 16, 32, 4); // 7 wide, 9 deep
        // Figure stands beside the house, well away from the player.
        Vec3 him = ctx.stand(8, 26);
        // Centre of the 10..16 by 24..32 footprint, two blocks up.
        Vec3 house = ctx.center(13, 2, 28);
        ctx.parkFacing(8, 4, him, house);
        float face = ctx.faceYaw(him, ctx.player().position());
        settle(ctx);
        ctx.then(() -> {
            int spawn = ctx.clientHouseSpawn(him, face, -1);
            ctx.awaitReport(spawn, "house examine spawn missing");
            ctx.then(() -> {
                TestReportPayload appeared = require(ctx);
                ctx.assertTrue(appeared.present(), "house_examining never appeared beside the cottage");
                ctx.assertTrue(appeared.extra().contains(SightingTypes.HOUSE_EXAMINING.id()), "spawned recipe was not house_examining (extra=" + appeared.extra() + ")");
                ctx.assertTrue(appeared.extra().contains("AT_BUILD"), "gaze was not AT_BUILD after attach (extra=" + appeared.extra() + ")");
                // Give the head time to turn before sampling. houseOff (head vs the bearing to the
                // house) must beat playerOff (head vs the bearing to the player) by a margin, and
                // stay under a cap.
                ctx.delay(TestDefaults.HOUSE_POSE_SETTLE_TICKS, () -> {});
                ctx.queryThen(() -> {
                    TestReportPayload r = require(ctx);
                    ctx.assertTrue(r.present(), "examining figure vanished before the head scan");
                    ctx.assertTrue(r.extra().contains("AT_BUILD"), "dropped AT_BUILD and stared instead (extra=" + r.extra() + ")");
                    float head = parseHeadYaw(r);
                    ctx.assertTrue(!Float.isNaN(head), "query did not report head yaw (extra=" + r.extra() + ")");
                    Vec3 stand = new Vec3(r.x(), r.y(), r.z());
                    float toHouse = poseYaw(stand, house);
                    // poseYaw uses only x and z, so using the eye rather than the feet does not
                    // change the bearing.
                    float toPlayer = poseYaw(stand, ctx.player().getEyePosition());
                    float houseOff = Math.abs(Mth.wrapDegrees(head - toHouse));
                    float playerOff = Math.abs(Mth.wrapDegrees(head - toPlayer));
                    // The head must be at least 12 degrees closer to the house bearing than to the
                    // player bearing. A head halfway between them fails.
                    ctx.assertTrue(houseOff + 12.0f < playerOff,
                            String.format("stuck stare at the player, not the house (head=%.1f houseOff=%.1f playerOff=%.1f)",
                                    head, houseOff, playerOff));
                    // Even when it beats the player bearing, the head may be off the house bearing
                    // by at most 55 degrees.
                    ctx.assertTrue(houseOff <= 55.0f,
                            String.format("head never turned toward the cottage (head=%.1f houseOff=%.1f)", head, houseOff));
                    ctx.succeed();
                });
            });
        });
    }

    /** No build nearby: the spawn bails without a figure. */
    private static void spawnAbortNoFocus(TestContext ctx) {
        ctx.skybox().openPlatform(24);
        ctx.park(8, 2, 0, 0);
        Vec3 him = ctx.stand(8, 18);
        float face = ctx.faceYaw(him, ctx.player().position());
        settle(ctx);
        ctx.then(() -> {
            int spawn = ctx.clientHouseSpawn(him, face, -1);
            ctx.awaitReport(spawn, "no-focus house spawn missing");
            ctx.then(() -> {
                TestReportPayload r = require(ctx);
                ctx.assertTrue(!r.present(), "attached house_examining with no build focus");
                ctx.succeed();
            });
        });
    }

    /** Walking toward the examiner makes it withdraw instead of popping on screen. */
    private static void withdrawNoPop(TestContext ctx) {
        ctx.skybox().openPlatform(40);
        buildCobbleHouse(ctx, 10, 24, 16, 32, 4);
        Vec3 him = ctx.stand(8, 26);
        ctx.parkFacing(8, 4, him);
        float face = ctx.faceYaw(him, ctx.player().position());
        settle(ctx);
        ctx.then(() -> {
            int spawn = ctx.clientHouseSpawn(him, face, -1);
            ctx.awaitReport(spawn, "house withdraw spawn missing");
            ctx.awaitObserved(() -> {
                // Walk the player toward the figure.
                ctx.eachTick(16, () -> ctx.nudgeToward(him, 0.9));
                // Approaching must make it depart or vanish, without an on-screen pop.
                ctx.awaitClientReport(r -> r.departing() || !r.present(), TestDefaults.DEPART_POLL_TIMEOUT_TICKS,
                        "stayed examining as the player walked up — must withdraw, not statue", () -> {
                            ctx.assertTrue(!ctx.poppedWhileSeen(), "house examiner popped on-screen instead of walking out of view");
                            ctx.succeed();
                        });
            });
        });
    }

    /** Cobblestone walls with an oak-plank roof at the given height. */
    private static void buildCobbleHouse(TestContext ctx, int x0, int z0, int x1, int z1, int height) {
        // The four walls run from y 1 up to and including the roof height. The house has no door
        // or window.
        ctx.fill(x0, 1, z0, x1, height, z0, Blocks.COBBLESTONE);
        ctx.fill(x0, 1, z1, x1, height, z1, Blocks.COBBLESTONE);
        ctx.fill(x0, 1, z0, x0, height, z1, Blocks.COBBLESTONE);
        ctx.fill(x1, 1, z0, x1, height, z1, Blocks.COBBLESTONE);
        // The roof is filled last, so it overwrites the top row of the walls with planks.
        ctx.fill(x0, height, z0, x1, height, z1, Blocks.OAK_PLANKS);
    }

    /** Horizontal distance from (x, z) to the house footprint rectangle. */
    private static double nearestFootprint(TestContext ctx, double x, double z, int x0, int z0, int x1, int z1) {
        // The far bound is the far block's lower corner plus 1, so the whole block counts. x
        // 12..22 gives 12 to 23.
        double minX = ctx.block(x0, 1, z0).getX(), maxX = ctx.block(x1, 1, z1).getX() + 1;
        double minZ = ctx.block(x0, 1, z0).getZ(), maxZ = ctx.block(x1, 1, z1).getZ() + 1;
        // Clamping gives the nearest footprint point. A point inside the rectangle is its own
        // nearest point and yields 0.
        double cx = Mth.clamp(x, minX, maxX);
        double cz = Mth.clamp(z, minZ, maxZ);
        return Math.hypot(x - cx, z - cz);
    }

    /** The yaw that faces {@code to} from {@code from}, in degrees. */
    private static float poseYaw(Vec3 from, Vec3 to) {
        // Minecraft yaw: 0 faces +z, -90 faces +x, 90 faces -x. The constant converts radians to
        // degrees.
        return (float) (Mth.atan2(-(to.x - from.x), to.z - from.z) * 57.2957763671875);
    }

    /** Reads the number after "head=" in the report extra, or NaN if there is none. */
    private static float parseHeadYaw(TestReportPayload report) {
        String extra = report.extra();
        int idx = extra.indexOf("head=");
        if (idx < 0) {
            return Float.NaN;
        }
        // Skips the five characters of "head=" and any leading whitespace.
        String rest = extra.substring(idx + 5).trim();
        int end = 0;
        while (end < rest.length()) {
            char c = rest.charAt(end);
            // Digits, signs and dots are taken, stopping at the first other character such as '|'
            // or a space. A run like "1-2" fails to parse and yields NaN.
            if ((c >= '0' && c <= '9') || c == '.' || c == '-' || c == '+') {
                end++;
            } else {
                break;
            }
        }
        // "head=" followed by no numeric character yields NaN.
        if (end == 0) {
            return Float.NaN;
        }
        try {
            return Float.parseFloat(rest.substring(0, end));
        } catch (NumberFormatException ignored) {
            return Float.NaN;
        }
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
}
