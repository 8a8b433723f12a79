/*
 * Registers four "water" scenario tests. Three of them ask the client to place a water sighting
 * and check the outcome: accepted on a deep pool, rejected on dry land, rejected on a 1-deep pool.
 * The fourth spawns a figure in water and follows its sinking exit. assertOnDeepWater compares
 * each report's position with the column measured through WaterSurface. assertNoPathing checks
 * that no HerobrinePathingEntity exists near the player. stateToken reads the state name from a
 * report's extra text.
 */
package com.quararen.removed.test.scenario;

import com.quararen.removed.config.SightingConfig;
import com.quararen.removed.entity.HerobrinePathingEntity;
import com.quararen.removed.network.payload.TestReportPayload;
import com.quararen.removed.test.ScenarioTest;
import com.quararen.removed.test.TestContext;
import com.quararen.removed.test.TestDefaults;
import com.quararen.removed.test.TestRegistry;
import com.quararen.removed.world.WaterSurface;

import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Water sightings: placement over deep water (and aborts), sinking departure. */
public final class WaterSightingTests {
	/** Horizontal drift allowed while sinking; anything more counts as swimming around. */
	private static final double SINK_HORIZONTAL_SLACK = 0.35;
	/** Minimum drop below the starting height that counts as sinking. */
	private static final double SINK_MIN_DROP = 1.2;

	private WaterSightingTests() {}

	public static void register(List<ScenarioTest> out) {
		out.add(TestRegistry.test("water_place_on_surface", "water", WaterSightingTests::placeOnSurface));
		out.add(TestRegistry.test("water_place_abort_dry", "water", WaterSightingTests::abortDry));
		out.add(TestRegistry.test("water_place_abort_shallow", "water", WaterSightingTests::abortShallow));
		out.add(TestRegistry.test("water_sink_vertical_not_swim", "water", WaterSightingTests::sinkVerticalNotSwim));
	}

	/**
	 * A single large pool beyond a land shelf: placement must land on deep
	 * water in range.
	 */
	private static void placeOnSurface(TestContext ctx) {
		// s is the platform size; the pool spans z 16 to s - 1 = 71, the far edge of the platform.
		int s = 72;
		ctx.skybox().openPlatform(s);
		// Land for z 0..15, deep water beyond — one connected pool.
		ctx.skybox().waterPool(0, 16, s - 1, s - 1, 4);
		// The player stands on land at z 8, facing the pool at z 24.
		ctx.parkFacing(8, 8, ctx.center(8, 1, 24));
		settle(ctx);
		ctx.then(() -> {
			int seq = ctx.clientWaterPlace();
			ctx.awaitReport(seq, "water place missing");
			ctx.then(() -> {
				TestReportPayload r = require(ctx);
				// Both flags must be set: the spot was accepted and a figure is now present.
				ctx.assertTrue(r.probeAccepted() && r.present(),
						"deep water in range was not used (" + r.extra() + ")");
				assertOnDeepWater(ctx, r);
				assertNoPathing(ctx);
				// Ends through watchThenSucceed rather than an immediate succeed.
				ctx.watchThenSucceed();
			});
		});
	}

	private static void abortDry(TestContext ctx) {
		ctx.skybox().openPlatform(72);
		ctx.park(8, 8, 0f, 0f);
		settle(ctx);
		ctx.then(() -> {
			int seq = ctx.clientWaterPlace();
			ctx.awaitReport(seq, "dry water place missing");
			ctx.then(() -> {
				TestReportPayload r = require(ctx);
				// With no water at all, the client must neither accept a spot nor show a figure.
				ctx.assertTrue(!r.probeAccepted() && !r.present(), "placed a water sighting with no water");
				assertNoPathing(ctx);
				ctx.succeed();
			});
		});
	}

	private static void abortShallow(TestContext ctx) {
		int s = 72;
		ctx.skybox().openPlatform(s);
		ctx.skybox().waterPool(0, 16, s - 1, s - 1, 1); // 1 deep < WATER_MIN_DEPTH
		ctx.park(8, 8, 0f, 0f);
		settle(ctx);
		ctx.then(() -> {
			int seq = ctx.clientWaterPlace();
			ctx.awaitReport(seq, "shallow water place missing");
			ctx.then(() -> {
				TestReportPayload r = require(ctx);
				ctx.assertTrue(!r.probeAccepted() && !r.present(),
						"placed a water sighting on a 1-deep puddle");
				assertNoPathing(ctx);
				ctx.succeed();
			});
		});
	}

	/**
	 * Sinking must be a vertical descent, not swimming away, and must end
	 * without an on-screen pop or a pathing entity.
	 */
	private static void sinkVerticalNotSwim(TestContext ctx) {
		ctx.skybox().openPlatform(20);
		ctx.skybox().waterPool(4, 8, 12, 16, 6);
		Vec3 him = ctx.center(8, 1, 12);
		ctx.parkFacing(8, 2, him);
		float face = ctx.faceYaw(him, ctx.player().position());
		settle(ctx);
		ctx.then(() -> {
			int seq = ctx.clientSpawn(him, face, true, false, TestDefaults.SHORT_AUTO_DEPARTURE_TICKS);
			ctx.awaitReport(seq, "water spawn missing");
			ctx.then(() -> {
				TestReportPayload start = require(ctx);
				ctx.assertTrue(start.present(), "water figure never appeared");
				assertOnDeepWater(ctx, start);
				assertNoPathing(ctx);
				// The starting position is saved so later reports can be checked for drop and
				// horizontal drift.
				final double x0 = start.x(), y0 = start.y(), z0 = start.z();
				// A removal before the minimum drop is reached also passes.
				ctx.awaitClientReport(r -> !r.present() || (r.departing() && r.y() <= y0 - SINK_MIN_DROP), 280,
						"water sighting stayed a surface statue instead of sinking", () -> {
							TestReportPayload m = ctx.requireReport();
							// If the figure was already removed, the state and drift checks are
							// skipped.
							if (m.present()) {
								String state = stateToken(m.extra());
								// The state must be SINKING, not the land WITHDRAWING exit.
								ctx.assertTrue(m.departing() && !"WITHDRAWING".equals(state),
										"water exit used land withdrawal (" + m.extra()
												+ ") instead of sink");
								ctx.assertTrue("SINKING".equals(state),
										"expected SINKING, got " + m.extra());
								// Horizontal drift from the start point: moving 0.2 on both x and
								// z gives 0.28 and passes; 0.3 on both gives 0.42 and fails the
								// 0.35 slack.
								double horiz = Math.hypot(m.x() - x0, m.z() - z0);
								ctx.assertTrue(horiz <= SINK_HORIZONTAL_SLACK,
										String.format("swam around while sinking (horiz=%.2f start=(%.2f,%.2f) now=(%.2f,%.2f))",
												horiz, x0, z0, m.x(), m.z()));
							}
							ctx.assertTrue(!ctx.poppedWhileSeen(), "water sighting popped on-screen instead of sinking");
							// Removal is submersion: watch it go all the way under.
							ctx.awaitClientReport(r -> !r.present(),
									SightingConfig.WATER_SINK_MAX_TICKS + TestDefaults.REMOVE_POLL_TIMEOUT_TICKS,
									"water sink never completed", () -> {
										ctx.assertTrue(!ctx.poppedWhileSeen(), "sink ended with an on-screen pop");
										assertNoPathing(ctx);
										ctx.succeed();
									});
						});
			});
		});
	}

	// --- helpers --------------------------------------------------------

	private static void assertOnDeepWater(TestContext ctx, TestReportPayload r) {
		// The surface search starts at the player's height above the reported x and z; NaN means
		// there is no water column at that spot.
		double surface = WaterSurface.findSurfaceY(ctx.level(), r.x(), ctx.player().getY(), r.z());
		ctx.assertTrue(!Double.isNaN(surface),
				"placed off the water column (x=" + r.x() + " z=" + r.z() + ")");
		// Depth is counted downward from the found surface and must reach WATER_MIN_DEPTH.
		int depth = WaterSurface.waterDepthBelow(ctx.level(), r.x(), surface, r.z());
		ctx.assertTrue(depth >= SightingConfig.WATER_MIN_DEPTH, "water column is shallower than WATER_MIN_DEPTH (depth=" + depth + ")");
		// Placed ON the surface, not above it like a land statue on empty air.
		ctx.assertTrue(r.y() <= surface + 0.45,
				String.format("standing above the water like a land statue (y=%.2f surface=%.2f)", r.y(), surface));
	}

	private static void assertNoPathing(TestContext ctx) {
		// Searches a box around the player grown by 128 blocks on every side; the player entity
		// itself is passed as the exclusion.
		AABB box = ctx.player().getBoundingBox().inflate(128);
		int n = 0;
		for (Entity entity : ctx.level().getEntities(ctx.player(), box,
				e -> e instanceof HerobrinePathingEntity)) {
			n++;
		}
		ctx.assertTrue(n == 0, "pathing entity was spawned for a water sink (count=" + n + ")");
	}

	/**
	 * The empty 20-tick delay lets the freshly built arena settle before the client is asked
	 * anything.
	 */
	private static void settle(TestContext ctx) {
		ctx.delay(20, () -> {});
	}

	private static TestReportPayload require(TestContext ctx) {
		TestReportPayload r = ctx.lastReport();
		if (r == null) ctx.fail("no client report");
		return r;
	}

	/** State token of a report: the part of extra before the first '|'. */
	private static String stateToken(String extra) {
		// For example, "SINKING|x" gives "SINKING", text with no '|' is returned whole, and null
		// or empty text gives "".
		if (extra == null || extra.isEmpty()) return "";
		int bar = extra.indexOf('|');
		return bar < 0 ? extra : extra.substring(0, bar);
	}
}
