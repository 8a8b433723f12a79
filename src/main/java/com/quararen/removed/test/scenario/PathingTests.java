/*
 * Builds small scripted worlds and drives a pathing body through its withdrawal behaviors, with
 * one scenario per behavior, then checks its position, the blocks it touched and its state flags.
 * register hands each scenario to the runner as a named test in the "pathing" group. Most
 * scenarios follow the same order: lay out a skybox floor and obstacles, park the player, spawn
 * the body, start a withdrawal after a 20-tick settle, then check in staged delayed, per-tick or
 * final callbacks on the TestContext. Per-tick callbacks gather counts or extremes into atomic
 * holders, and the final check reads them. hasNearbyEscapePillar is the shared test for a block
 * hide and is used by two scenarios.
 */
package com.quararen.removed.test.scenario;

import com.quararen.removed.entity.HerobrinePathingEntity;
import com.quararen.removed.entity.ManifestationEntityService;
import com.quararen.removed.multiplayer.ManifestationSlot;
import com.quararen.removed.multiplayer.SightingOrchestrator;
import com.quararen.removed.test.ScenarioTest;
import com.quararen.removed.test.TestContext;
import com.quararen.removed.test.TestDefaults;
import com.quararen.removed.test.TestRegistry;
import com.quararen.removed.world.GroundSnap;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

/**
 * Scenario tests for the pathing body's withdrawal behavior, one test per behavior.
 */
public final class PathingTests {
    /**
     * Holds only static members; the private constructor keeps the class from being instantiated.
     */
    private PathingTests() {}

    /**
     * Appends 25 tests to out, each tagged "pathing"; the string is the test's name and the method
     * reference or lambda is its body. playerPace is registered twice, with chase false for the
     * walking pace and true for the running pace.
     */
    public static void register(List<ScenarioTest> out) {
        out.add(TestRegistry.test("pathing_tunnel_cliff_turn", "pathing",
                PathingTests::tunnelCliffTurn));
        out.add(TestRegistry.test("pathing_tunnel_rejects_protected", "pathing",
                PathingTests::tunnelRejectsProtected));
        out.add(TestRegistry.test("pathing_player_walk_pace", "pathing",
                ctx -> playerPace(ctx, false)));
        out.add(TestRegistry.test("pathing_committed_run_pace", "pathing",
                ctx -> playerPace(ctx, true)));
        out.add(TestRegistry.test("pathing_wall_requires_footing", "pathing",
                PathingTests::wallRequiresFooting));
        out.add(TestRegistry.test("pathing_dig_rejects_unsafe_depth", "pathing",
                PathingTests::digRejectsUnsafeDepth));
        out.add(TestRegistry.test("pathing_arrives_without_orbiting", "pathing",
                PathingTests::arrivesWithoutOrbiting));
        out.add(TestRegistry.test("pathing_look_down_then_dig", "pathing",
                PathingTests::lookDownThenDig));
        out.add(TestRegistry.test("pathing_pillar_place_then_run", "pathing",
                PathingTests::pillarPlaceThenRun));
        out.add(TestRegistry.test("pathing_turn_before_climb", "pathing",
                PathingTests::turnBeforeClimb));
        out.add(TestRegistry.test("pathing_jump_one_block", "pathing",
                PathingTests::jumpOneBlock));
        out.add(TestRegistry.test("pathing_jump_staircase", "pathing",
                PathingTests::jumpStaircase));
        out.add(TestRegistry.test("pathing_climb_step_to_cover", "pathing",
                PathingTests::climbStepToCover));
        out.add(TestRegistry.test("pathing_drop_step_to_cover", "pathing",
                PathingTests::dropStepToCover));
        out.add(TestRegistry.test("pathing_fall_cliff", "pathing",
                PathingTests::fallCliff));
        out.add(TestRegistry.test("pathing_walk_around_pillar", "pathing",
                PathingTests::walkAroundPillar));
        out.add(TestRegistry.test("pathing_steps_behind_nearby_cover", "pathing",
                PathingTests::stepsBehindNearbyCover));
        out.add(TestRegistry.test("pathing_drops_nearby_pit", "pathing",
                PathingTests::dropsNearbyPit));
        out.add(TestRegistry.test("pathing_hides_in_the_open", "pathing",
                PathingTests::hidesInTheOpen));
        out.add(TestRegistry.test("pathing_chase_prefers_pillar", "pathing",
                PathingTests::chasePrefersPillar));
        out.add(TestRegistry.test("pathing_catch_teleport", "pathing",
                PathingTests::catchTeleport));
        out.add(TestRegistry.test("pathing_broadcast_viewer_only", "pathing",
                PathingTests::broadcastViewerOnly));
        out.add(TestRegistry.test("pathing_yaw_faces_movement", "pathing",
                PathingTests::yawFacesMovement));
        out.add(TestRegistry.test("pathing_no_awkward_swim", "pathing",
                PathingTests::noAwkwardSwim));
        out.add(TestRegistry.test("pathing_no_melee_remain", "pathing",
                PathingTests::noMeleeRemain));
    }

    /**
     * A straight directed withdrawal must cover at least a walking player's distance
     * in 40 ticks, or a running player's distance when the player closes in.
     */
    private static void playerPace(TestContext ctx, boolean chase) {
        ctx.skybox().openPlatform(48);
        Vec3 start = ctx.stand(8, 8);
        // With chase the player stands at x 8, z 2, six blocks straight in front of the spawn at z
        // 8; otherwise the player is at x 40, z 2, well off the escape line.
        ctx.parkFacing(chase ? 8 : 40, 2, start);
        HerobrinePathingEntity entity = ctx.spawnPathing(start, 0.0F);
        // Holds the position at the moment the measured window opens, so a later callback can read
        // what an earlier one recorded.
        AtomicReference<Vec3> measuredStart = new AtomicReference<>();
        // The withdrawal runs straight down +z from the spawn to (8, 28). The next callback fixes
        // the measuring start 20 ticks later, so the first 20 ticks of motion are not counted.
        ctx.delay(20, () -> entity.beginDirectedWithdrawal(ctx.player(), ctx.stand(8, 28)));
        ctx.delay(20, () -> {
            measuredStart.set(entity.position());
            // In the chase run the player is moved to the same far spot the walking run used,
            // right as the window opens.
            if (chase) ctx.parkFacing(40, 2, entity.position());
        });
        ctx.delay(40, () -> {
            double forward = entity.getZ() - measuredStart.get().z;
            // At 20 ticks per second, 40 ticks is two seconds, so 8.63 blocks is about 4.32 blocks
            // per second and 11.22 is about 5.61. Only the z gain counts, because the goal lies
            // straight along +z.
            ctx.assertTrue(forward >= (chase ? 11.22 : 8.63),
                    "withdrawal fell below player pace: " + forward + " blocks in 40 ticks");
            // Spawn and goal share x, so more than 0.75 blocks of sideways drift counts as
            // wandering off the straight line.
            ctx.assertTrue(Math.abs(entity.getX() - start.x) < 0.75, "straight escape wandered sideways");
            ctx.succeed();
        });
    }
    private static void tunnelCliffTurn(TestContext ctx) {
        ctx.skybox().openPlatform(32);
        // Stone from z 13 to 20 and y 1 to 5 forms a cliff face one block past the spawn at z 12.
        // The player, parked at z 2, stands on the open side.
        ctx.fill(3, 1, 13, 15, 5, 20, Blocks.STONE);
        Vec3 start = ctx.stand(9, 12);
        ctx.parkFacing(9, 2, start);
        HerobrinePathingEntity entity = ctx.spawnPathing(start, 0.0F);

        // beginDirectedTunnelWithdrawal reports whether a tunnel plan was accepted; here it must
        // accept.
        ctx.delay(20, () -> ctx.assertTrue(entity.beginDirectedTunnelWithdrawal(ctx.player()),
                "valid cliff cut was refused"));
        // Check the first cut, then the finished recessed path.
        ctx.delay(3, () -> {
            // Three ticks later only the head-height block at the face (y 2) may be gone while the
            // foot block under it (y 1) stays, so the cut goes one block at a time.
            ctx.assertTrue(ctx.level().getBlockState(ctx.block(9, 2, 13)).isAir(),
                    "first head-height block did not break");
            ctx.assertTrue(ctx.level().getBlockState(ctx.block(9, 1, 13)).is(Blocks.STONE),
                    "multiple blocks broke together");
        });
        // After 140 more ticks he must be at least 2.5 blocks into the cliff and at least 2.5
        // blocks to one side of the entry, which is the bend. He must still stand on the floor
        // block at y 0, which must be uncut.
        ctx.delay(140, () -> {
            ctx.assertTrue(entity.getZ() >= start.z + 2.5, "did not enter three blocks into the cliff");
            ctx.assertTrue(Math.abs(entity.getX() - start.x) >= 2.5,
                    "did not turn behind the cliff face");
            ctx.assertGrounded(entity, "floated through the tunnel");
            ctx.assertTrue(ctx.level().getBlockState(ctx.block(9, 0, 13)).is(Blocks.STONE),
                    "dug away the tunnel floor");
            ctx.succeed();
        });
    }

    private static void tunnelRejectsProtected(TestContext ctx) {
        ctx.skybox().openPlatform(32);
        ctx.fill(3, 1, 13, 15, 5, 20, Blocks.STONE);
        // The chest lies on the straight cut, one block deeper than the first face block and at
        // foot height. The plan must be refused, and the face block at y 2 must still be stone, so
        // the whole bend is checked before any block changes.
        ctx.setBlock(9, 1, 14, Blocks.CHEST);
        Vec3 start = ctx.stand(9, 12);
        ctx.parkFacing(9, 2, start);
        HerobrinePathingEntity entity = ctx.spawnPathing(start, 0.0F);
        ctx.delay(20, () -> {
            ctx.assertTrue(!entity.beginDirectedTunnelWithdrawal(ctx.player()),
                    "planned through a protected chest");
            ctx.assertTrue(ctx.level().getBlockState(ctx.block(9, 2, 13)).is(Blocks.STONE),
                    "started cutting before validating the bend");
            ctx.succeed();
        });
    }

    private static void wallRequiresFooting(TestContext ctx) {
        ctx.skybox().openPlatform(24);
        Vec3 start = ctx.stand(8, 12);
        // Removing the floor block at z 11, between the body at z 12 and the player at z 2, leaves
        // a gap where a shielding block would have nothing beneath it.
        ctx.setBlock(8, 0, 11, Blocks.AIR);
        ctx.parkFacing(8, 2, start);
        HerobrinePathingEntity entity = ctx.spawnPathing(start, 180.0F);
        ctx.delay(20, () -> entity.beginWithdrawal(ctx.player()));
        // 12 ticks after the withdrawal starts, the space above the gap must still be air.
        ctx.delay(12, () -> {
            ctx.assertTrue(ctx.level().getBlockState(ctx.block(8, 1, 11)).isAir(),
                    "placed a floating wall over missing footing");
            ctx.succeed();
        });
    }

    private static void digRejectsUnsafeDepth(TestContext ctx) {
        ctx.skybox().openPlatform(32);
        // A stone column at x 8, z 24 runs from y -4 up to the floor at y 0, and a chest replaces
        // the block at y -2 in the shaft's path.
        ctx.fill(8, -4, 24, 8, 0, 24, Blocks.STONE);
        ctx.setBlock(8, -2, 24, Blocks.CHEST);
        Vec3 start = ctx.stand(8, 24);
        ctx.parkFacing(8, 2, start);
        HerobrinePathingEntity entity = ctx.spawnPathing(start, 180.0F);
        // The dig request must return false, and the top block must still be stone, which shows
        // that the full depth is checked before the first break.
        ctx.delay(20, () -> {
            ctx.assertTrue(!entity.beginDirectedDigWithdrawal(ctx.player()),
                    "accepted a shaft through a chest");
            ctx.assertTrue(ctx.level().getBlockState(ctx.block(8, 0, 24)).is(Blocks.STONE),
                    "edited the shaft before validating its full depth");
            ctx.succeed();
        });
    }

    private static void arrivesWithoutOrbiting(TestContext ctx) {
        ctx.skybox().openPlatform(24);
        Vec3 start = ctx.stand(8, 12);
        Vec3 goal = ctx.stand(10, 12);
        ctx.parkFacing(8, 2, start);
        HerobrinePathingEntity entity = ctx.spawnPathing(start, 180.0F);
        ctx.delay(20, () -> entity.beginDirectedWithdrawal(ctx.player(), goal));
        // 55 ticks after the start he must be within about 0.71 blocks of the goal two blocks east
        // (squared distance under 0.5).
        ctx.delay(55, () -> ctx.assertTrue(entity.position().distanceToSqr(goal) < 0.5,
                "did not reach the short route endpoint"));
        // On every one of the next 20 ticks he must stay within that radius; looping back around a
        // reached point would carry him outside it on some tick.
        ctx.eachTick(20, () -> ctx.assertTrue(entity.position().distanceToSqr(goal) < 0.5,
                "circled around a reached waypoint"));
        ctx.then(ctx::succeed);
    }

    private static void lookDownThenDig(TestContext ctx) {
        ctx.skybox().openPlatform(32);
        ctx.fill(8, -4, 24, 8, 0, 24, Blocks.STONE);
        Vec3 start = ctx.stand(8, 24);
        ctx.parkFacing(8, 2, start);
        HerobrinePathingEntity entity = ctx.spawnPathing(start, 180.0F);
        // support is the block under his feet at spawn, taken from the start position by
        // GroundSnap, and it is the first block the shaft removes.
        BlockPos support = GroundSnap.supportPos(start.x, start.y, start.z);
        ctx.delay(20, () -> ctx.assertTrue(entity.beginDirectedDigWithdrawal(ctx.player()),
                "safe test dig was refused"));
        // Three ticks in, the body must already report digging while the support is still stone,
        // so the look-down lead-in comes before the first break.
        ctx.delay(3, () -> {
            ctx.assertTrue(entity.isDigging(), "look-down intent was not sent before digging");
            ctx.assertTrue(ctx.level().getBlockState(support).is(Blocks.STONE),
                    "dug before the look-down lead-in");
        });
        // Six ticks later the support is gone but the block two below it is not, so the shaft is
        // cut one block at a time.
        ctx.delay(6, () -> {
            ctx.assertTrue(ctx.level().getBlockState(support).isAir(), "did not start the first dig");
            ctx.assertTrue(ctx.level().getBlockState(support.below(2)).is(Blocks.STONE),
                    "dug the whole shaft in one action");
        });
        // After 55 more ticks the third block down is gone, he has dropped at least 2.9 blocks,
        // and he is still in the digging state.
        ctx.delay(55, () -> {
            ctx.assertTrue(ctx.level().getBlockState(support.below(2)).isAir(),
                    "did not finish at least three blocks");
            ctx.assertTrue(entity.getY() <= start.y - 2.9, "failed to fall into the committed shaft");
            ctx.assertTrue(entity.isDigging(), "abandoned the shaft and resumed walking");
        });
        // 20 ticks later he must still be that low, so finishing the shaft does not send him back
        // up.
        ctx.delay(20, () -> {
            ctx.assertTrue(entity.getY() <= start.y - 2.9, "jumped back out after finishing the dig");
            ctx.succeed();
        });
    }

    private static void pillarPlaceThenRun(TestContext ctx) {
        ctx.skybox().openPlatform(24);
        Vec3 start = ctx.stand(8, 12);
        ctx.parkFacing(8, 2, start);
        HerobrinePathingEntity entity = ctx.spawnPathing(start, 180.0F);
        // base is the block just north of the spawn block, toward the player at z 2, where the
        // first shielding block is expected.
        BlockPos base = BlockPos.containing(start).north();
        ctx.delay(20, () -> entity.beginWithdrawal(ctx.player()));
        // One tick after the start the first block stands and the one above it does not yet. The
        // body has moved less than about 0.32 blocks (squared distance 0.1).
        ctx.delay(1, () -> {
            ctx.assertTrue(!ctx.player().level().getBlockState(base).isAir(),
                    "first pillar block was not placed");
            ctx.assertTrue(ctx.player().level().getBlockState(base.above()).isAir(),
                    "pillar appeared all at once");
            // He must hold his footing until the placement is finished.
            ctx.assertTrue(entity.position().distanceToSqr(start) < 0.1,
                    "ran before finishing placement");
        });
        // Four ticks later the second block must be on top of the first.
        ctx.delay(4, () -> ctx.assertTrue(!ctx.player().level().getBlockState(base.above()).isAir(),
                "second placement did not follow"));
        // 16 ticks later he must be running along +z, away from the pillar, and within a quarter
        // block of his start x. No third block may have been stacked on the pillar.
        ctx.delay(16, () -> {
            ctx.assertTrue(entity.getZ() > start.z + 0.3, "waited for extra blocks before running");
            ctx.assertTrue(Math.abs(entity.getX() - start.x) < 0.25,
                    "detoured around his own wall");
            ctx.assertTrue(ctx.level().getBlockState(base.above(2)).isAir(),
                    "extended wall while player was not gaining");
        });
        // 19 ticks later he must be more than 1.5 blocks past the pillar's z rather than waiting
        // beside it.
        ctx.delay(19, () -> {
            ctx.assertTrue(entity.getZ() > base.getZ() + 1.5,
                    "stopped beside the pillar instead of running past it");
            ctx.succeed();
        });
    }

    private static void turnBeforeClimb(TestContext ctx) {
        ctx.skybox().openPlatform(16);
        // A two-high wall forces a turn, but the destination is only one block up.
        ctx.fill(6, 1, 6, 10, 2, 6, Blocks.STONE);
        // A one-high stone step fills z 8 to 10 behind the wall, and the goal sits on its top at z
        // 9, one block up.
        ctx.fill(6, 1, 8, 10, 1, 10, Blocks.STONE);
        Vec3 start = ctx.stand(8, 4);
        Vec3 goal = ctx.stand(8, 9).add(0, 1, 0);
        ctx.parkWatching(start, goal);
        HerobrinePathingEntity entity = ctx.spawnPathing(start, 0.0F);
        ctx.delay(20, () -> entity.beginDirectedWithdrawal(ctx.player(), goal));
        // Within the path budget he must end within one block of the raised goal (squared distance
        // under 1.0) and be standing on it.
        ctx.delay(TestDefaults.PATH_BUDGET_TICKS, () -> {
            ctx.assertTrue(entity.position().distanceToSqr(goal) < 1.0,
                    "did not turn around the two-block wall and reach the raised destination");
            ctx.assertGrounded(entity, "not grounded at the raised destination");
            ctx.succeed();
        });
    }

    /**
     * Directed withdrawal over a 1-block step must (a) reach the step top and
     * (b) not freeze in the air for more than a handful of ticks.
     */
    private static void jumpOneBlock(TestContext ctx) {
        ctx.skybox().openPlatform(16);
        ctx.skybox().stairs(4, 6, 8, 1);
        Vec3 start = ctx.stand(8, 3);
        Vec3 goal = ctx.stand(8, 6).add(0, 1, 0);
        ctx.parkWatching(start, goal);
        HerobrinePathingEntity entity = ctx.spawnPathing(start, 0.0F);
        // airFreeze counts ticks in which he is airborne with almost no velocity, meaning a
        // squared length under 1.0e-6 or a speed under 0.001 blocks per tick.
        AtomicInteger airFreeze = new AtomicInteger();
        AtomicReference<Double> lastY = new AtomicReference<>(start.y);
        ctx.delay(20, () -> entity.beginDirectedWithdrawal(ctx.player(), goal));
        // Sampled on every tick of the jump budget after the withdrawal starts.
        ctx.eachTick(TestDefaults.JUMP_BUDGET_TICKS, () -> {
            if (!entity.onGround() && entity.getDeltaMovement().lengthSqr() < 1.0e-6)
                airFreeze.incrementAndGet();
            lastY.set(entity.getY());
        });
        ctx.then(() -> {
            ctx.assertTrue(airFreeze.get() < TestDefaults.AIR_FREEZE_FAIL_TICKS,
                    "froze in air for " + airFreeze.get() + " ticks during a 1-block jump");
            // The final height must have risen by at least JUMP_LAND_MIN_RISE, and he must be
            // grounded, so he is standing on the step rather than partway through the jump.
            ctx.assertTrue(entity.getY() >= start.y + TestDefaults.JUMP_LAND_MIN_RISE,
                    String.format("did not land on top of the 1-block step (y=%.2f start=%.2f)", entity.getY(), start.y));
            ctx.assertGrounded(entity, "not grounded after 1-block jump");
            ctx.succeed();
        });
    }

    /**
     * Directed withdrawal up a 4-step staircase must climb to the top and end grounded.
     */
    private static void jumpStaircase(TestContext ctx) {
        ctx.skybox().openPlatform(16);
        ctx.skybox().stairs(4, 5, 8, TestDefaults.STAIR_STEPS);
        Vec3 start = ctx.stand(8, 3);
        // The goal sits STAIR_STEPS blocks above floor level at z 8.
        Vec3 goal = ctx.stand(8, 8).add(0, TestDefaults.STAIR_STEPS, 0);
        ctx.parkWatching(start, goal);
        HerobrinePathingEntity entity = ctx.spawnPathing(start, 0.0F);
        ctx.delay(20, () -> entity.beginDirectedWithdrawal(ctx.player(), goal));
        // The climb passes once he is no more than 0.3 below the full STAIR_STEPS rise.
        ctx.delay(TestDefaults.PATH_BUDGET_TICKS, () -> ctx.assertTrue(entity.getY() >= start.y + TestDefaults.STAIR_STEPS - 0.3,
                String.format("did not climb the %d-step staircase (y=%.2f expected >= %.2f)",
                        TestDefaults.STAIR_STEPS, entity.getY(), start.y + TestDefaults.STAIR_STEPS - 0.3)));
        // The Y check alone can pass mid-jump over the last step; wait until he is grounded on top.
        double topY = start.y + TestDefaults.STAIR_STEPS - 0.3;
        // After that, wait up to STAIR_LAND_TICKS for him to be alive, present, grounded and at
        // that height all at once.
        ctx.waitUntil(() -> entity.isAlive() && !entity.isRemoved()
                        && entity.onGround() && entity.getY() >= topY,
                TestDefaults.STAIR_LAND_TICKS, "not grounded after staircase");
        ctx.then(() -> {
            ctx.assertGrounded(entity, "not grounded after staircase");
            ctx.succeed();
        });
    }

    private static void climbStepToCover(TestContext ctx) {
        ctx.skybox().openPlatform(20);
        // A one-high terrace spans x 2 to 17 and z 10 to 16, and a wall stands on it. The cover
        // point at (12, 14) is one block up, on the terrace.
        ctx.fill(2, 1, 10, 17, 1, 16, Blocks.STONE);
        ctx.skybox().wall(11, 13, 13, 15, 3);
        Vec3 start = ctx.stand(10, 8);
        Vec3 cover = ctx.stand(12, 14).add(0, 1, 0);
        ctx.parkFacing(10, 2, start, cover);
        HerobrinePathingEntity entity = ctx.spawnPathing(start, 180.0F);
        // minX and maxX record the widest x range he reaches while the path budget runs.
        AtomicReference<Double> minX = new AtomicReference<>(start.x);
        AtomicReference<Double> maxX = new AtomicReference<>(start.x);
        ctx.delay(20, () -> entity.beginWithdrawal(ctx.player()));
        ctx.eachTick(TestDefaults.PATH_BUDGET_TICKS, () -> {
            minX.set(Math.min(minX.get(), entity.getX()));
            maxX.set(Math.max(maxX.get(), entity.getX()));
        });
        ctx.then(() -> {
            ctx.assertAlive(entity, "despawned before climbing to cover");
            ctx.assertTrue(entity.getY() >= start.y + 0.85,
                    String.format("did not climb the terrace to cover (y=%.2f start=%.2f)",
                            entity.getY(), start.y));
            // Horizontal distance only, because the height is checked separately against the 0.85
            // rise.
            double toCover = Math.hypot(entity.getX() - cover.x, entity.getZ() - cover.z);
            ctx.assertTrue(toCover < 4.5,
                    String.format("did not reach terrace cover (pos=%.1f,%.1f cover dist=%.1f)",
                            entity.getX(), entity.getZ(), toCover));
            // An x span of 8 blocks or more means he ran back and forth along the terrace edge
            // instead of climbing.
            ctx.assertTrue(maxX.get() - minX.get() < 8.0,
                    String.format("wandered a %.1f-block X span instead of climbing the committed hide",
                            maxX.get() - minX.get()));
            ctx.succeed();
        });
    }

    private static void dropStepToCover(TestContext ctx) {
        ctx.skybox().openPlatform(20);
        // He starts on a raised terrace and must drop off it to reach the cover.
        ctx.fill(2, 1, 6, 17, 1, 9, Blocks.STONE);
        ctx.skybox().wall(11, 13, 13, 15, 3);
        // The start is one block up on the terrace at z 7, and the cover point is on the lower
        // floor at (12, 14).
        Vec3 start = ctx.stand(10, 7).add(0, 1, 0);
        Vec3 cover = ctx.stand(12, 14);
        ctx.parkFacing(10, 2, start, cover);
        HerobrinePathingEntity entity = ctx.spawnPathing(start, 180.0F);
        ctx.delay(20, () -> entity.beginWithdrawal(ctx.player()));
        ctx.delay(TestDefaults.PATH_BUDGET_TICKS, () -> {
            ctx.assertAlive(entity, "despawned before stepping off the terrace");
            // He must end at least 0.7 below the start, which means off the one-block terrace, and
            // within 4.5 blocks of cover horizontally.
            ctx.assertTrue(entity.getY() <= start.y - 0.7,
                    String.format("did not drop the 1-block terrace (y=%.2f start=%.2f)",
                            entity.getY(), start.y));
            double toCover = Math.hypot(entity.getX() - cover.x, entity.getZ() - cover.z);
            ctx.assertTrue(toCover < 4.5,
                    String.format("did not reach cover after the drop (pos=%.1f,%.1f cover dist=%.1f)",
                            entity.getX(), entity.getZ(), toCover));
            ctx.succeed();
        });
    }

    /**
     * Withdrawal off a cliff must keep moving through the air and actually
     * fall, not hover at the edge, and must leave it without an unnatural
     * horizontal launch.
     */
    private static void fallCliff(TestContext ctx) {
        // Cliff edge at z=length; he starts three blocks back from it.
        final int length = 10;
        ctx.skybox().cliff(8, length, TestDefaults.CLIFF_DROP);
        Vec3 start = ctx.stand(4, length - 3);
        Vec3 edge = ctx.center(4, 1, length);
        ctx.parkWatching(start, edge);
        // The body is spawned facing yaw 0, toward the edge along +z.
        HerobrinePathingEntity entity = ctx.spawnPathing(start, 0.0F);
        AtomicInteger airFreeze = new AtomicInteger();
        AtomicInteger airborne = new AtomicInteger();
        // rising counts airborne ticks more than half a block above the start height, which shows
        // a jump at the edge.
        AtomicInteger rising = new AtomicInteger();
        ctx.delay(20, () -> entity.beginCliffWithdrawal(ctx.player(), edge));
        ctx.eachTick(TestDefaults.CLIFF_BUDGET_TICKS, () -> {
            if (!entity.onGround()) {
                if (entity.getY() > start.y + 0.5) rising.incrementAndGet();
                // Any single airborne tick with horizontal speed of 0.6 blocks per tick or more
                // fails the test at once.
                ctx.assertTrue(entity.getDeltaMovement().horizontalDistance() < 0.6,
                        "cliff exit used an unnatural horizontal launch");
                airborne.incrementAndGet();
                if (entity.getDeltaMovement().lengthSqr() < 1.0e-6) airFreeze.incrementAndGet();
            }
        });
        ctx.then(() -> {
            ctx.assertTrue(rising.get() > 0,
                    "cliff exit never made a natural upward jump");
            // More than three airborne ticks shows he actually left the ledge.
            ctx.assertTrue(airborne.get() > 3,
                    "never left the ground \u2014 did not fall the cliff");
            ctx.assertTrue(airFreeze.get() < TestDefaults.AIR_FREEZE_FAIL_TICKS,
                    "froze in air for " + airFreeze.get() + " ticks during the cliff drop");
            // Must end below the ledge; hovering at the edge fails.
            double expectedY = ctx.origin().getY() - TestDefaults.CLIFF_DROP + 1.0;
            // expectedY is one block above the bottom of the drop, measured from the platform
            // origin; a final height at most 0.6 above it passes.
            ctx.assertTrue(entity.getY() <= expectedY + 0.6,
                    String.format("did not land (or vanish) below the cliff (y=%.2f expected ~%.2f)",
                            entity.getY(), expectedY));
            ctx.succeed();
        });
    }

    /**
     * Directed withdrawal toward a goal behind an L-shaped wall must walk
     * around the corner, not stand staring at the obstacle.
     */
    private static void walkAroundPillar(TestContext ctx) {
        ctx.skybox().openPlatform(16);
        // Two 3-high walls forming an L across the straight path to the goal.
        ctx.skybox().wall(6, 6, 10, 6, 3);
        ctx.skybox().wall(6, 6, 6, 10, 3);
        Vec3 start = ctx.stand(8, 4);
        Vec3 goal = ctx.stand(8, 12);
        ctx.parkWatching(start, goal);
        HerobrinePathingEntity entity = ctx.spawnPathing(start, 0.0F);
        // origin is the same start vector, kept as a separate local for the final checks.
        Vec3 origin = start;
        ctx.delay(20, () -> entity.beginDirectedWithdrawal(ctx.player(), goal));
        ctx.delay(TestDefaults.PATH_BUDGET_TICKS, () -> {
            ctx.assertAlive(entity, "despawned while walking around cover");
            // He must have moved more than 2 blocks, and either gained more than 4 blocks in z or
            // ended within 4 blocks of the goal, which means he got past the corner.
            double moved = entity.position().distanceTo(origin);
            ctx.assertTrue(moved > 2.0,
                    "stuck-stared instead of walking around the pillar (moved " + moved + ")");
            ctx.assertTrue(entity.getZ() > origin.z + 4.0
                            || entity.position().distanceTo(goal) < 4.0,
                    String.format("did not get past the pillar toward the hide (z=%.1f start=%.1f goal dist=%.1f)",
                            entity.getZ(), origin.z, entity.position().distanceTo(goal)));
            ctx.succeed();
        });
    }

    private static void stepsBehindNearbyCover(TestContext ctx) {
        // He should choose the nearby cover and stay there instead of running past it.
        ctx.skybox().openPlatform(20);
        // A three-high wall at x 11 to 12, z 9 to 10 lies just east of and beyond the start.
        ctx.skybox().wall(11, 9, 12, 10, 3);
        Vec3 start = ctx.stand(10, 8);
        Vec3 cover = ctx.stand(12, 10);
        ctx.parkFacing(10, 2, start, cover);
        HerobrinePathingEntity entity = ctx.spawnPathing(start, 180.0F);
        // maxZ records the furthest z reached during the budget, so running past the cover and
        // coming back still fails.
        AtomicReference<Double> maxZ = new AtomicReference<>(start.z);
        ctx.delay(20, () -> entity.beginWithdrawal(ctx.player()));
        ctx.eachTick(TestDefaults.PATH_BUDGET_TICKS, () -> maxZ.set(Math.max(maxZ.get(), entity.getZ())));
        ctx.then(() -> {
            ctx.assertAlive(entity, "despawned before reaching nearby cover");
            double toCover = Math.hypot(entity.getX() - cover.x, entity.getZ() - cover.z);
            // He must end within 3.5 blocks of cover and more than 0.4 blocks east of the start,
            // and he must never have gone more than 4.5 blocks forward.
            ctx.assertTrue(toCover < 3.5 && entity.getX() > start.x + 0.4,
                    String.format("did not step behind nearby cover (pos=%.1f,%.1f cover dist=%.1f)",
                            entity.getX(), entity.getZ(), toCover));
            ctx.assertTrue(maxZ.get() < start.z + 4.5,
                    String.format("ran past cover to z=%.1f then looped back (start z=%.1f)",
                            maxZ.get(), start.z));
            ctx.succeed();
        });
    }

    private static void dropsNearbyPit(TestContext ctx) {
        ctx.skybox().openPlatform(20);
        ctx.skybox().pit(8, 10, 4);
        // A wall far off at x 16 to 18 offers cover that he should not choose over the pit.
        ctx.skybox().wall(16, 6, 18, 12, 3);
        Vec3 start = ctx.stand(8, 8);
        ctx.parkFacing(8, 2, start);
        HerobrinePathingEntity entity = ctx.spawnPathing(start, 180.0F);
        ctx.delay(20, () -> entity.beginWithdrawal(ctx.player()));
        // 60 ticks after the start he must be more than two blocks below the start and within 4
        // blocks of the start's x.
        ctx.delay(60, () -> {
            ctx.assertTrue(entity.getY() < start.y - 2.0,
                    String.format("did not drop the nearby pit (y=%.2f start=%.2f) \u2014 walked around instead",
                            entity.getY(), start.y));
            ctx.assertTrue(Math.abs(entity.getX() - start.x) < 4.0,
                    String.format("walked to distant cover (x=%.1f) instead of dropping the pit in front of him",
                            entity.getX()));
            ctx.succeed();
        });
    }

    private static void hidesInTheOpen(TestContext ctx) {
        ctx.skybox().openPlatform(24);
        Vec3 start = ctx.stand(8, 10);
        ctx.parkFacing(8, 2, start);
        HerobrinePathingEntity entity = ctx.spawnPathing(start, 180.0F);
        ctx.delay(20, () -> entity.beginWithdrawal(ctx.player()));
        ctx.delay(40, () -> {
            ctx.assertAlive(entity, "despawned in the open without a committed hide");
            double moved = Math.hypot(entity.getX() - start.x, entity.getZ() - start.z);
            // Any of three outcomes passes after 40 ticks: a pillar beside him, a drop of more
            // than 0.4 blocks (a dig), or a move of more than 1 and less than 6.5 blocks. Standing
            // still and fleeing far both fail.
            boolean pillar = hasNearbyEscapePillar(ctx, entity);
            boolean dug = entity.getY() < start.y - 0.4;
            ctx.assertTrue(pillar || dug || (moved > 1.0 && moved < 6.5),
                    String.format("stood still or fled across the open (moved %.1f) instead of a short hide"
                                    + " (pillar=%s dug=%s)", moved, pillar, dug));
            ctx.succeed();
        });
    }

    /** A committed block hide: a solid column at head height directly beside his feet. */
    private static boolean hasNearbyEscapePillar(TestContext ctx, HerobrinePathingEntity entity) {
        BlockPos feet = entity.blockPosition();
        int floorY = ctx.origin().getY();
        // Checks the four horizontal neighbours of his feet block. For example, when he stands on
        // the floor with a two-high column beside him, this returns true; a one-high block fails
        // the head-height check.
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            BlockPos base = feet.relative(dir);
            // Only count blocks above the platform floor that reach head height.
            if (base.getY() <= floorY
                    || ctx.level().getBlockState(base).isAir()
                    || ctx.level().getBlockState(base.above()).isAir()) continue;
            return true;
        }
        return false;
    }

    /**
     * While chased, he should hide close by (e.g. raise a pillar) rather than
     * run to distant cover or stand still.
     */
    private static void chasePrefersPillar(TestContext ctx) {
        ctx.skybox().openPlatform(24);
        // Distant cover he should not run to while chased.
        ctx.skybox().wall(18, 6, 20, 14, 3);
        Vec3 start = ctx.stand(8, 16);
        ctx.parkFacing(8, 2, start);
        HerobrinePathingEntity entity = ctx.spawnPathing(start, 180.0F);
        ctx.delay(20, () -> entity.beginWithdrawal(ctx.player()));
        // For 32 ticks the player is moved 0.15 toward the body each tick, keeping up the chase.
        ctx.eachTick(32, () -> ctx.nudgeToward(entity.position(), 0.15));
        ctx.then(() -> {
            ctx.assertAlive(entity, "catch-teleported during a chase that still had time for a hide");
            boolean pillar = hasNearbyEscapePillar(ctx, entity);
            double moved = Math.hypot(entity.getX() - start.x, entity.getZ() - start.z);
            // Passes on a pillar, or on staying within 4 blocks of the start's x after moving more
            // than half a block.
            ctx.assertTrue(pillar
                            || (Math.abs(entity.getX() - start.x) < 4.0 && moved > 0.5),
                    String.format("hiked to distant cover or stood still while chased"
                                    + " (x=%.1f moved=%.1f pillar=%s)", entity.getX(), moved, pillar));
            ctx.succeed();
        });
    }

    private static void catchTeleport(TestContext ctx) {
        ctx.skybox().openPlatform(20);
        Vec3 start = ctx.stand(8, 12);
        ctx.parkFacing(8, 2, start);
        HerobrinePathingEntity entity = ctx.spawnPathing(start, 180.0F);
        ctx.delay(20, () -> entity.beginWithdrawal(ctx.player()));
        // Put the player at close range right after the withdrawal starts.
        ctx.delay(2, () -> ctx.parkFacing(8, 10, entity.position()));
        // The player now stands at z 10, about two blocks from the body, which started at z 12.
        // Two ticks later the body must be removed.
        ctx.delay(2, () -> {
            ctx.assertTrue(entity.isRemoved(),
                    "close-range fallback was suppressed by placement or closing-rate gates");
            ctx.succeed();
        });
    }

    /**
     * Runs without any delays. A body spawned straight through the context has no sighting slot
     * and must not be sent to the player. A body launched through SightingOrchestrator gets a
     * slot, can be found by the slot's sighting id, and must be sent.
     */
    private static void broadcastViewerOnly(TestContext ctx) {
        ctx.skybox().openPlatform(12);
        Vec3 him = ctx.stand(6, 8);
        ctx.parkFacing(6, 2, him);
        HerobrinePathingEntity stray = ctx.spawnPathing(ctx.stand(4, 4), 0.0F);
        // No sighting slot is active, so the player must not be paired to this body.
        ctx.assertTrue(!stray.broadcastToPlayer(ctx.player()),
                "pathing body with no sighting slot was paired to the player (F3/radar leak)");
        // Spawn through the dev manifestation route so the body gets a slot.
        SightingOrchestrator.Launch launch =
                SightingOrchestrator.requestDevManifestation(ctx.player(), 99, him.x, him.y, him.z, 0.0f);
        // launch.started() reports whether the dev route spawned anything, and detail() carries
        // the reason it gives.
        ctx.assertTrue(launch.started(), "dev manifestation refused: " + launch.detail());
        ManifestationSlot slot = launch.slot();
        ctx.assertTrue(slot != null, "started launch had no slot");
        // find returns an Optional; orElse(null) turns a miss into null so that the next assertion
        // reports it.
        HerobrinePathingEntity slotted = ManifestationEntityService.find(slot.sightingId())
                .orElse(null);
        ctx.assertTrue(slotted != null, "slot spawn did not create a pathing body");
        ctx.assertTrue(slotted.broadcastToPlayer(ctx.player()),
                "live viewer was not paired to the pathing body");
        ctx.succeed();
    }
    private static void yawFacesMovement(TestContext ctx) {
        ctx.skybox().openPlatform(16);
        Vec3 start = ctx.stand(4, 4);
        Vec3 goal = ctx.stand(12, 12);
        ctx.parkWatching(start, goal);
        HerobrinePathingEntity entity = ctx.spawnPathing(start, 180.0F);
        ctx.delay(20, () -> entity.beginDirectedWithdrawal(ctx.player(), goal));
        ctx.delay(40, () -> {
            // Facing is only meaningful once he has moved; atan2(0,0) says nothing.
            Vec3 delta = entity.position().subtract(start);
            ctx.assertTrue(delta.horizontalDistance() > 1.0,
                    "never moved, cannot assert facing");
            // This follows the game's yaw convention, where 0 faces +z and 90 faces -x. For the
            // move from (4, 4) toward (12, 12), delta x equals delta z, so atan2(-d, d) gives -45
            // degrees.
            float moveYaw = (float) (Mth.atan2(-delta.x, delta.z) * Mth.RAD_TO_DEG);
            float body = entity.getYRot();
            // wrapDegrees folds the difference into -180 to 180, so 179 and -179 differ by 2. A
            // body still at its spawn yaw of 180 would differ by 225, which folds to -135, and
            // fail.
            float diff = Math.abs(Mth.wrapDegrees(body - moveYaw));
            ctx.assertTrue(diff < 45.0f,
                    String.format("body yaw %.1f did not face movement %.1f (diff %.1f)", body, moveYaw, diff));
            ctx.succeed();
        });
    }

    /**
     * Directed withdrawal toward a goal past a water pool must either path
     * around the water on dry ground or cancel cleanly. It must never spend
     * more than a few ticks in the water.
     */
    private static void noAwkwardSwim(TestContext ctx) {
        ctx.skybox().openPlatform(16);
        ctx.skybox().waterPool(2, 6, 13, 10, 3);
        Vec3 start = ctx.stand(8, 3);
        Vec3 goal = ctx.stand(8, 13);
        ctx.parkWatching(start, goal);
        HerobrinePathingEntity entity = ctx.spawnPathing(start, 0.0f);
        // wet counts ticks he spends in water while the path budget runs.
        final AtomicInteger wet = new AtomicInteger();
        ctx.delay(20, () -> entity.beginDirectedWithdrawal(ctx.player(), goal));
        ctx.eachTick(TestDefaults.PATH_BUDGET_TICKS, () -> {
            if (entity.isInWater()) wet.incrementAndGet();
        });
        ctx.then(() -> {
            // A few wet ticks at the shore are tolerated; swimming through the pool is not.
            ctx.assertTrue(wet.get() < 8,
                    "swam through water for " + wet.get() + " ticks (must path around or cancel)");
            // Either he walked around (moved along the pool edge / far past it) or
            // he cancelled (no longer active).
            boolean around = entity.getZ() > start.z + 7.0
                    || Math.abs(entity.getX() - start.x) > 3.0;
            // A dead or removed body counts as a cancel.
            boolean cancelled = !entity.isAlive() || entity.isRemoved();
            ctx.assertTrue(around || cancelled,
                    String.format("neither pathed around the water nor cancelled (pos=%.1f,%.1f)",
                            entity.getX(), entity.getZ()));
            ctx.succeed();
        });
    }
    private static void noMeleeRemain(TestContext ctx) {
        ctx.skybox().openPlatform(24);
        Vec3 start = ctx.stand(8, 14);
        ctx.parkFacing(8, 2, start);
        HerobrinePathingEntity entity = ctx.spawnPathing(start, 180.0F);
        ctx.delay(20, () -> entity.beginWithdrawal(ctx.player()));
        // While the body is present, the player is moved 0.7 toward it every tick for 40 ticks,
        // closing in.
        ctx.eachTick(40, () -> {
            if (entity.isAlive() && !entity.isRemoved()) ctx.nudgeToward(entity.position(), 0.7);
        });
        ctx.then(() -> {
            ctx.assertTrue(entity.isAlive() && !entity.isRemoved(),
                    "despawned in the player's face instead of withdrawing");
            // The distance between player and body, checked against 3 blocks unless the body is
            // still withdrawing.
            double distance = ctx.player().distanceTo(entity);
            // he either opened distance OR is currently
            // actively withdrawing in response to the player stepping up.
            // Standing still at 0 with no withdrawal flag is the melee mode.
            ctx.assertTrue(distance > 3.0 || entity.isWithdrawing(),
                    String.format("remained in melee range (%.2f) without withdrawing", distance));
            // A body that is not withdrawing must have moved more than a block from its start.
            ctx.assertTrue(entity.isWithdrawing()
                            || entity.position().distanceTo(start) > 1.0,
                    "stood still while the player walked up");
            ctx.succeed();
        });
    }
}
