/*
 * Registers nine "vanish" scenario tests and runs each as an asynchronous chain on TestContext:
 * build a skybox arena, park the player, have the client spawn or probe a figure, then await
 * client reports until the check passes or times out. Most tests spawn through setupLookAhead,
 * wait until the figure is observed, then change the player's view or surroundings and expect the
 * figure to depart or be removed. Nearly every success path also asserts that poppedWhileSeen
 * stayed false. Steps run through ctx.then, ctx.delay and the callbacks of the awaits, so each
 * check sees the report produced by the step before it.
 */
package com.quararen.removed.test.scenario;

import com.quararen.removed.config.SightingConfig;
import com.quararen.removed.network.payload.TestReportPayload;
import com.quararen.removed.test.ScenarioTest;
import com.quararen.removed.test.TestContext;
import com.quararen.removed.test.TestDefaults;
import com.quararen.removed.test.TestRegistry;

import java.util.List;

import net.minecraft.world.phys.Vec3;

/** Line-of-sight vanish (enter → hold → look-away removal) + placement. */
public final class VanishTests {
	private VanishTests() {}

	/**
	 * Only the unseen-timeout test gets LONG_TIMEOUT_TICKS, because it has to outlast
	 * UNSEEN_POLL_TIMEOUT_TICKS of idle waiting; the rest use the registry's default timeout.
	 */
	public static void register(List<ScenarioTest> out) {
		out.add(TestRegistry.test("vanish_frustum_after_observe", "vanish", VanishTests::frustumAfterObserve));
		out.add(TestRegistry.test("vanish_occluded_wall", "vanish", VanishTests::occludedWall));
		out.add(TestRegistry.test("vanish_look_away_empty", "vanish", VanishTests::lookAwayEmpty));
		out.add(TestRegistry.test("vanish_approach_walk_offscreen", "vanish", VanishTests::approachWalkOffscreen));
		out.add(TestRegistry.test("vanish_not_in_runaway_range", "vanish", VanishTests::notInRunawayRange));
		out.add(TestRegistry.test("vanish_unseen_timeout_quiet", "vanish", TestDefaults.LONG_TIMEOUT_TICKS, VanishTests::unseenTimeout));
		out.add(TestRegistry.test("vanish_max_lifetime_not_primary", "vanish", VanishTests::maxLifetimeNotPrimary));
		out.add(TestRegistry.test("vanish_water_sink_no_pop", "vanish", VanishTests::waterSinkNoPop));
		out.add(TestRegistry.test("vanish_sky_fly_no_pop", "vanish", VanishTests::skyFlyNoPop));
	}

	/**
	 * The figure spawns 18 blocks out in view; once observed, the player turns away and removal
	 * must follow before REMOVE_POLL_TIMEOUT_TICKS runs out.
	 */
	private static void frustumAfterObserve(TestContext ctx) {
		setupLookAhead(ctx, 18, () -> ctx.awaitObserved(() -> {
			// Yaw 180 turns the player away from the figure, which was spawned in front of them;
			// lookAwayEmpty uses yaw 0 to look back.
			ctx.look(180f, 0f);
			// Leaving the frustum must remove it quietly.
			ctx.awaitClientReport(r -> !r.present(), TestDefaults.REMOVE_POLL_TIMEOUT_TICKS,
					"lingered after leaving the frustum (still present)", () -> {
						ctx.assertTrue(!ctx.poppedWhileSeen(),
								"popped while still on-screen instead of leaving the frustum first");
						ctx.succeed();
					});
		}));
	}

	/**
	 * The player's view is left unchanged, so the solid wall built after observation is the only
	 * thing that can explain the removal.
	 */
	private static void occludedWall(TestContext ctx) {
		setupLookAhead(ctx, 18, () -> ctx.awaitObserved(() -> {
			// Real solid slab between viewer and him.
			ctx.skybox().wall(5, 6, 11, 6, 3);
			// The empty 20-tick delay gives the new wall time to take effect before polling
			// starts.
			ctx.delay(20, () -> {});
			ctx.awaitClientReport(r -> !r.present(), TestDefaults.REMOVE_POLL_TIMEOUT_TICKS,
					"fully occluded behind a solid wall but still lingering (present=true)", () -> {
						ctx.assertTrue(!ctx.poppedWhileSeen(),
								"occlusion removal popped him while still on-screen");
						ctx.succeed();
					});
		}));
	}

	/**
	 * After the look-away removal, the player looks back and a later query confirms the figure has
	 * not come back.
	 */
	private static void lookAwayEmpty(TestContext ctx) {
		setupLookAhead(ctx, 18, () -> ctx.awaitObserved(() -> {
			ctx.look(180f, 0f);
			ctx.awaitClientReport(r -> !r.present(), TestDefaults.REMOVE_POLL_TIMEOUT_TICKS,
					"looked away but he never left", () -> {
						ctx.look(0f, 0f);
						// Waits a full removal-poll window before reading the last report, so a
						// late re-spawn would show up as present.
						ctx.queryAfter(TestDefaults.REMOVE_POLL_TIMEOUT_TICKS, () -> {
							TestReportPayload r = require(ctx);
							ctx.assertTrue(!r.present(), "looked back and he was still there (must be gone)");
							ctx.succeed();
						});
					});
		}));
	}

	/**
	 * Forced approach: spawn far ahead, then walk the player toward him. He
	 * must start departing (or be gone) without ever registering an
	 * on-screen pop.
	 */
	private static void approachWalkOffscreen(TestContext ctx) {
		// A 56-wide platform fits the figure at z 48 and the player at z 2, which puts them 46
		// blocks apart.
		ctx.skybox().openPlatform(56);
		ctx.skybox().treeTrunk(9, 48, 3);
		Vec3 him = ctx.stand(8, 48);
		ctx.parkFacing(8, 2, him);
		float face = ctx.faceYaw(him, ctx.player().position());
		ctx.delay(20, () -> {});
		ctx.then(() -> {
			// The fifth argument is the minimum-visible override that setupLookAhead calls
			// minVisibleMaxOverride; -1 leaves it at its default.
			int seq = ctx.clientSpawn(him, face, false, false, -1);
			ctx.awaitReport(seq, "approach spawn missing");
			ctx.awaitObserved(() -> {
				// Drive the player toward him every tick.
				ctx.eachTick(16, () -> ctx.nudgeToward(him, 0.9));
				// Either a departure or a removal passes, as long as no
				// on-screen pop was registered.
				ctx.awaitClientReport(r -> r.departing() || !r.present(), TestDefaults.DEPART_POLL_TIMEOUT_TICKS,
						"stayed watching at approach range instead of walking out of view", () -> {
							ctx.assertTrue(!ctx.poppedWhileSeen(),
									"pop-despawned while still on-screen with LOS during approach");
							ctx.succeed();
						});
			});
		});
	}

	/**
	 * Probes a candidate spot instead of spawning, and passes only if the client rejects it.
	 */
	private static void notInRunawayRange(TestContext ctx) {
		ctx.skybox().openPlatform(72);
		ctx.park(8, 8, 0f, 0f);
		// 14 blocks away — under MIN_APPROACH_DISTANCE (18), so the probe must reject it.
		double x = ctx.player().getX();
		// Same x, 14 blocks further along z, so the candidate lies 14 blocks from the player.
		double z = ctx.player().getZ() + 14;
		int seq = ctx.clientProbe(x, z);
		ctx.awaitReport(seq, "runaway-range probe missing");
		// The result is read in a later step, after awaitReport has been set up for the probe's
		// sequence.
		ctx.then(() -> {
			TestReportPayload r = require(ctx);
			ctx.assertTrue(!r.probeAccepted(),
					"accepted a candidate closer than MIN_APPROACH_DISTANCE (18.0): " + r.extra()
							+ " dist=" + r.a());
			ctx.succeed();
		});
	}

	private static void unseenTimeout(TestContext ctx) {
		ctx.skybox().openPlatform(20);
		ctx.skybox().treeTrunk(9, 2, 3);
		// The player is parked at z 10 with yaw 0 and the figure stands at z 2, so the figure
		// starts and stays behind the viewer, as the step comment requires.
		ctx.park(8, 10, 0f, 0f);
		Vec3 him = ctx.stand(8, 2);
		float face = ctx.faceYaw(him, ctx.player().position());
		ctx.delay(20, () -> {});
		ctx.then(() -> {
			// Behind the viewer and never looked at: the unseen timeout must
			// remove him silently.
			int seq = ctx.clientSpawn(him, face, false, false, -1);
			ctx.awaitReport(seq, "unseen spawn missing");
			ctx.awaitClientReport(r -> !r.present(), TestDefaults.UNSEEN_POLL_TIMEOUT_TICKS,
					"unseen timeout did not quietly remove the manifestation", () -> {
						ctx.assertTrue(!ctx.poppedWhileSeen(),
								"unseen removal registered an on-screen pop");
						ctx.succeed();
					});
		});
	}

	/**
	 * Passes SHORT_AUTO_DEPARTURE_TICKS as the override and keeps the player looking, so only the
	 * shortened timer can end the sighting; it must start a departure and not simply vanish.
	 */
	private static void maxLifetimeNotPrimary(TestContext ctx) {
		setupLookAhead(ctx, 18, TestDefaults.SHORT_AUTO_DEPARTURE_TICKS, () -> ctx.awaitObserved(() ->
				ctx.awaitClientReport(TestReportPayload::departing, TestDefaults.DEPART_POLL_TIMEOUT_TICKS,
						"auto-departure must start withdrawal — lingering or timer-despawning is not a "
								+ "success", () -> {
							ctx.assertTrue(!ctx.poppedWhileSeen(),
									"timer-popped on-screen instead of starting withdrawal");
							ctx.succeed();
						})));
	}

	/**
	 * A water sighting must leave by sinking rather than popping, and the
	 * sink must finish without an on-screen pop once the player looks away.
	 */
	private static void waterSinkNoPop(TestContext ctx) {
		ctx.skybox().openPlatform(20);
		// Deep pool in front of the viewer.
		ctx.skybox().waterPool(4, 8, 12, 16, 6);
		Vec3 him = ctx.center(8, 1, 12);
		ctx.parkFacing(8, 2, him);
		float face = ctx.faceYaw(him, ctx.player().position());
		// The third flag marks a water spawn; the figure stands in the 6-deep pool right in front
		// of the player.
		int seq = ctx.clientSpawn(him, face, true, false, TestDefaults.SHORT_AUTO_DEPARTURE_TICKS);
		ctx.awaitReport(seq, "water spawn missing");
		ctx.awaitClientReport(TestReportPayload::departing, TestDefaults.DEPART_POLL_TIMEOUT_TICKS,
				"water sighting did not start sinking (remained a static surface statue)", () -> {
					ctx.assertTrue(!ctx.poppedWhileSeen(),
							"water sighting popped on-screen instead of sinking");
					// Turn away and the sink must complete.
					ctx.look(180f, 0f);
					ctx.awaitClientReport(r -> !r.present(),
							SightingConfig.WATER_SINK_MAX_TICKS + TestDefaults.REMOVE_POLL_TIMEOUT_TICKS,
							"water sink never completed after look-away", () -> {
								ctx.assertTrue(!ctx.poppedWhileSeen(),
										"sink ended with an on-screen pop");
								ctx.succeed();
							});
				});
	}

	/**
	 * A sky watcher must start flying away as the player closes in, and the
	 * fly-away must finish without an on-screen pop once the player looks away.
	 */
	private static void skyFlyNoPop(TestContext ctx) {
		ctx.skybox().openPlatform(20);
		// The figure floats 28 blocks above the ground spot at z 20, and the player at z 8 faces
		// up toward it.
		Vec3 him = ctx.stand(8, 20).add(0, 28.0, 0);
		ctx.parkFacing(8, 8, him);
		float face = ctx.faceYaw(him, ctx.player().position());
		// The fourth flag marks a sky spawn, and the override is set to 30.
		int seq = ctx.clientSpawn(him, face, false, true, 30);
		ctx.awaitReport(seq, "sky spawn missing");
		// Drive the player toward him every tick.
		ctx.eachTick(24, () -> ctx.nudgeToward(him, 1.2));
		ctx.awaitClientReport(r -> r.departing() || !r.present(), TestDefaults.DEPART_POLL_TIMEOUT_TICKS,
				"sky watcher did not start fly-away as the player closed", () -> {
					ctx.assertTrue(!ctx.poppedWhileSeen(),
							"sky watcher popped on-screen instead of flying away");
					// Look away and the fly-away must complete.
					ctx.look(180f, 0f);
					ctx.awaitClientReport(r -> !r.present(),
							SightingConfig.SKY_FLY_MAX_TICKS + TestDefaults.REMOVE_POLL_TIMEOUT_TICKS,
							"fly-away never completed", () -> {
								ctx.assertTrue(!ctx.poppedWhileSeen(),
										"fly-away ended with an on-screen pop");
								ctx.succeed();
							});
				});
	}

	// ---- helpers ------------------------------------------------------

	private static void setupLookAhead(TestContext ctx, int himZ, Runnable then) {
		setupLookAhead(ctx, himZ, -1, then);
	}

	/**
	 * The tree trunk sits at x 9, right beside the figure's x 8, so the player parked at (8, 2)
	 * faces the figure himZ blocks along z; himZ 18 gives a 16-block gap.
	 */
	private static void setupLookAhead(TestContext ctx, int himZ,
			int minVisibleMaxOverride, Runnable then) {
		ctx.skybox().openPlatform(20);
		ctx.skybox().treeTrunk(9, himZ, 3);
		Vec3 him = ctx.stand(8, himZ);
		ctx.parkFacing(8, 2, him);
		// The figure's yaw points it from its own position toward the player, so it spawns facing
		// the viewer.
		float face = ctx.faceYaw(him, ctx.player().position());
		ctx.delay(20, () -> {});
		ctx.then(() -> {
			// The continuation is called in the same step, after the spawn acknowledgement await
			// has been registered.
			int seq = ctx.clientSpawn(him, face, false, false, minVisibleMaxOverride);
			ctx.awaitReport(seq, "spawn ack missing");
			then.run();
		});
	}

	/**
	 * Returns the client's last report, and calls ctx.fail when there is none.
	 */
	private static TestReportPayload require(TestContext ctx) {
		TestReportPayload r = ctx.lastReport();
		if (r == null) ctx.fail("no client report");
		return r;
	}
}
