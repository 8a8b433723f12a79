/*
 * Scenario checks for finding and sealing a passage behind a player. Each test builds a small
 * world through the context's skybox, parks the player at a fixed spot and heading, and calls
 * SealedTunnelFinder.findBehind. Some tests then re-check the returned Plug with evaluate after
 * the player turns. Others place it with seal, whose EvidenceBuildResult reports whether anything
 * changed, and then read blocks back from the level. Fixed-seed RandomSource instances keep the
 * finder's random choices the same on every run, and register adds all eleven tests to the
 * caller's list under the "structure" group.
 */
package com.quararen.removed.test.scenario;

import com.quararen.removed.structure.EvidenceBuildResult;
import com.quararen.removed.structure.SealedTunnelFinder;
import com.quararen.removed.structure.StructureDefaults;
import com.quararen.removed.test.ScenarioTest;
import com.quararen.removed.test.TestContext;
import com.quararen.removed.test.TestRegistry;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Scenario tests for {@link SealedTunnelFinder}: which passages behind the
 * player may be sealed, and what the seal places.
 */
public final class SealedTunnelTests {
    /**
     * Only the static register method and the test methods it references are used, so no instance
     * is ever needed.
     */
    private SealedTunnelTests() {}

    // Corridor length along +Z and the player's z position inside it.
    private static final int SEAL_TUNNEL_LENGTH = 24;
    /**
     * Yaw 0 faces +Z, so "behind" means lower z. A player at z 21 in a 24-long corridor has slices
     * 0 to 20 behind them and z 22 and 23 ahead.
     */
    private static final int SEAL_PLAYER_Z = 21;

    /**
     * Each entry pairs a unique test id and group with a method reference, so a new test needs
     * both a method below and a line here.
     */
    public static void register(List<ScenarioTest> out) {
        out.add(TestRegistry.test("structure_sealed_tunnel_plug",
                "structure", SealedTunnelTests::plug));
        out.add(TestRegistry.test("structure_sealed_tunnel_look_away",
                "structure", SealedTunnelTests::lookAway));
        out.add(TestRegistry.test("structure_sealed_tunnel_in_view",
                "structure", SealedTunnelTests::inView));
        out.add(TestRegistry.test("structure_sealed_tunnel_no_passage",
                "structure", SealedTunnelTests::noPassage));
        out.add(TestRegistry.test("structure_sealed_tunnel_cavern",
                "structure", SealedTunnelTests::cavern));
        out.add(TestRegistry.test("structure_sealed_tunnel_max_cross",
                "structure", SealedTunnelTests::maxCross));
        out.add(TestRegistry.test("structure_sealed_tunnel_too_wide",
                "structure", SealedTunnelTests::tooWide));
        out.add(TestRegistry.test("structure_sealed_tunnel_chest",
                "structure", SealedTunnelTests::chest));
        out.add(TestRegistry.test("structure_sealed_tunnel_protected",
                "structure", SealedTunnelTests::protectedCell));
        out.add(TestRegistry.test("structure_sealed_tunnel_gravity",
                "structure", SealedTunnelTests::gravity));
        out.add(TestRegistry.test("structure_sealed_tunnel_cobble_lining",
                "structure", SealedTunnelTests::cobbleLining));
    }

    /**
     * A 2x2 corridor behind the player must be found and sealed with a mix of
     * gravel and cobblestone, leaving the player's cell and the tunnel ahead
     * open.
     */
    private static void plug(TestContext ctx) {
        ctx.skybox().tunnel(2, 2, SEAL_TUNNEL_LENGTH);
        // Going by these calls, park takes x, z, yaw and pitch. x 1 sits inside the 2-wide
        // interior, whose cells the later checks read at y 1.
        ctx.park(1, SEAL_PLAYER_Z, 0.0f, 0.0f);

        // Seed 1 is used for both the find and the seal, so the block mix counted below comes out
        // the same every run.
        SealedTunnelFinder.FindResult result = SealedTunnelFinder.findBehind(ctx.level(), ctx.player(),
                RandomSource.create(1L));
        ctx.assertTrue(result.found(), "tight 2x2 behind the player was not sealed: " + result.detail());

        // found() was asserted just above, so a plug should be present, and orElseThrow turns its
        // absence into an exception rather than a null.
        SealedTunnelFinder.Plug plug = result.plug().orElseThrow();
        EvidenceBuildResult built = SealedTunnelFinder.seal(ctx.level(), plug, RandomSource.create(1L));
        ctx.assertTrue(built.changed(), "identified plug filled nothing");

        // Every core cell is tallied by material. Any other block, including air left unfilled,
        // falls into the final branch and fails the test.
        int gravel = 0;
        int cobble = 0;
        int netherrack = 0;
        for (BlockPos pos : plug.core()) {
            BlockState state = ctx.level().getBlockState(pos);
            if (state.is(Blocks.GRAVEL)) {
                gravel++;
            } else if (state.is(Blocks.COBBLESTONE)) {
                cobble++;
            } else if (state.is(Blocks.NETHERRACK)) {
                netherrack++;
            } else {
                ctx.assertTrue(false, "core cell " + pos.toShortString()
                        + " is " + state.getBlock());
            }
        }
        // Both materials are required, so a core filled entirely with one kind still fails.
        ctx.assertTrue(gravel > 0, "plug had no gravel");
        ctx.assertTrue(cobble > 0, "plug had no cobblestone");
        // Netherrack may appear, but only a little of it.
        ctx.assertTrue(netherrack <= StructureDefaults.SEALED_TUNNEL_MAX_NETHERRACK, "netherrack " + netherrack + " exceeded the cap");

        // The player's own cell and the tunnel in front stay open.
        ctx.assertTrue(ctx.getBlock(1, 1, SEAL_PLAYER_Z).isAir(), "player's cell was filled");
        ctx.assertTrue(ctx.getBlock(1, 1, SEAL_PLAYER_Z + 1).isAir(), "the tunnel in front of the player was filled");
        ctx.succeed();
    }

    /**
     * Same world and heading as plug, but only the find is checked: with yaw 0 the corridor at
     * lower z lies behind the player and must be reported as found.
     */
    private static void lookAway(TestContext ctx) {
        ctx.skybox().tunnel(2, 2, SEAL_TUNNEL_LENGTH);
        ctx.park(1, SEAL_PLAYER_Z, 0.0f, 0.0f);
        SealedTunnelFinder.FindResult result = SealedTunnelFinder.findBehind(ctx.level(), ctx.player(),
                RandomSource.create(1L));
        ctx.assertTrue(result.found(), "a tunnel behind the player was treated as in view: " + result.detail());
        ctx.succeed();
    }

    /**
     * Once the player turns to face the tunnel, the plug found behind them is
     * in the look cone and must no longer be sealable.
     */
    private static void inView(TestContext ctx) {
        ctx.skybox().tunnel(2, 2, SEAL_TUNNEL_LENGTH);
        ctx.park(1, SEAL_PLAYER_Z, 0.0f, 0.0f);
        SealedTunnelFinder.Plug plug = SealedTunnelFinder.findBehind(ctx.level(), ctx.player(),
                RandomSource.create(1L)).plug().orElse(null);
        ctx.assertTrue(plug != null, "tight 2x2 behind the player was not identified");

        // Yaw 180 turns the player toward -Z, down the corridor where the plug lies. The plug from
        // the earlier find is re-checked with evaluate rather than searched for again, so exactly
        // the same cells are judged.
        ctx.look(180.0f, 0.0f);
        ctx.assertTrue(!SealedTunnelFinder.evaluate(ctx.level(), plug).found(),
                "a tunnel in the look cone was sealed (the player would see blocks appear)");

        // Nothing may be placed while the plug is in view, so every core cell must still be air.
        for (BlockPos pos : plug.core()) {
            ctx.assertTrue(ctx.level().getBlockState(pos).isAir(),
                    "core cell " + pos.toShortString() + " was filled while in view");
        }
        ctx.succeed();
    }

    /**
     * An open platform has no passage to seal.
     */
    private static void noPassage(TestContext ctx) {
        ctx.skybox().openPlatform(12);
        // The player stands at the middle of the 12-wide platform, with no walls anywhere around
        // that could form a passage.
        ctx.park(6, 6, 0.0f, 0.0f);
        SealedTunnelFinder.FindResult result = SealedTunnelFinder.findBehind(ctx.level(), ctx.player(),
                RandomSource.create(1L));
        ctx.assertTrue(!result.found(), "open ground was treated as a passage: " + result.detail());
        // The cell at y 1 above the platform, where the player stands, must remain air.
        ctx.assertTrue(ctx.getBlock(6, 1, 6).isAir(), "open air above the platform was filled");
        ctx.succeed();
    }

    /**
     * An 8x8 room is far wider than any sealable passage and would read as a
     * map edit.
     */
    private static void cavern(TestContext ctx) {
        // A corridor 8 wide and 8 high with the player at x 4, near its centre column.
        ctx.skybox().tunnel(8, 8, SEAL_TUNNEL_LENGTH);
        ctx.park(4, SEAL_PLAYER_Z, 0.0f, 0.0f);
        SealedTunnelFinder.FindResult result = SealedTunnelFinder.findBehind(ctx.level(), ctx.player(),
                RandomSource.create(1L));
        ctx.assertTrue(!result.found(), "an 8x8 cavern was sealed (would read as a map edit)");
        ctx.succeed();
    }

    /**
     * A 5x5 corridor is still accepted.
     */
    private static void maxCross(TestContext ctx) {
        // Together with tooWide this pins the accepted cross-section: 5x5 passes and 6x6 is
        // refused, so changing the finder's width limit breaks one of the two.
        ctx.skybox().tunnel(5, 5, SEAL_TUNNEL_LENGTH);
        ctx.park(3, SEAL_PLAYER_Z, 0.0f, 0.0f);

        SealedTunnelFinder.FindResult tight = SealedTunnelFinder.findBehind(ctx.level(), ctx.player(),
                RandomSource.create(1L));
        ctx.assertTrue(tight.found(), "a 5x5 corridor was refused: " + tight.detail());
        ctx.succeed();
    }

    /**
     * A 6x6 opening is too wide and must be refused.
     */
    private static void tooWide(TestContext ctx) {
        ctx.skybox().tunnel(6, 6, SEAL_TUNNEL_LENGTH);
        ctx.park(3, SEAL_PLAYER_Z, 0.0f, 0.0f);

        // This find uses seed 2 where the other corridor finds use 1 or 7; the assertion must hold
        // for that seed.
        SealedTunnelFinder.FindResult wide = SealedTunnelFinder.findBehind(ctx.level(), ctx.player(),
                RandomSource.create(2L));
        ctx.assertTrue(!wide.found(), "a 6x6 opening was sealed");
        ctx.succeed();
    }

    /**
     * Chests in every slice from 10 blocks behind the player onward make the
     * passage ineligible, and no chest may be overwritten.
     */
    private static void chest(TestContext ctx) {
        ctx.skybox().tunnel(2, 2, SEAL_TUNNEL_LENGTH);
        // Places one chest at x 1, y 1 on each slice whose distance behind the player lies in the
        // finder's allowed range, at z = 21 - dist. If the range reached 22, z would be -1, past
        // the corridor's start at 0, and the loop would stop there.
        for (int dist = StructureDefaults.SEALED_TUNNEL_MIN_DISTANCE_BLOCKS; dist <= StructureDefaults.SEALED_TUNNEL_MAX_DISTANCE_BLOCKS; dist++) {
            int z = SEAL_PLAYER_Z - dist;
            if (z < 0) {
                break;
            }
            ctx.setBlock(1, 1, z, Blocks.CHEST);
        }
        ctx.park(1, SEAL_PLAYER_Z, 0.0f, 0.0f);

        SealedTunnelFinder.FindResult result = SealedTunnelFinder.findBehind(ctx.level(), ctx.player(),
                RandomSource.create(1L));
        ctx.assertTrue(!result.found(), "a passage with chests in every slice was sealed");
        // The nearest chest, at the minimum distance, must still be a chest after the search.
        ctx.assertTrue(ctx.getBlock(1, 1, SEAL_PLAYER_Z - StructureDefaults.SEALED_TUNNEL_MIN_DISTANCE_BLOCKS).is(Blocks.CHEST), "chest was overwritten");
        ctx.succeed();
    }

    /**
     * A single protected core cell keeps the whole plug from being placed.
     */
    private static void protectedCell(TestContext ctx) {
        ctx.skybox().tunnel(2, 2, SEAL_TUNNEL_LENGTH);
        ctx.park(1, SEAL_PLAYER_Z, 0.0f, 0.0f);
        SealedTunnelFinder.Plug plug = SealedTunnelFinder.findBehind(ctx.level(), ctx.player(),
                RandomSource.create(1L)).plug().orElse(null);
        ctx.assertTrue(plug != null, "tight 2x2 was not identified");

        // Only the first core cell is protected. Cell 1 must stay air afterwards too, which shows
        // seal places nothing at all rather than filling around the protected cell. This relies on
        // the 2x2 core holding at least two cells.
        ctx.protect(plug.core().get(0));
        EvidenceBuildResult built = SealedTunnelFinder.seal(ctx.level(), plug, RandomSource.create(1L));

        ctx.assertTrue(!built.changed(), "a protected cell was filled");
        ctx.assertTrue(ctx.level().getBlockState(plug.core().get(0)).isAir(), "the protected cell was replaced");
        ctx.assertTrue(ctx.level().getBlockState(plug.core().get(1)).isAir(),
                "unprotected core cells were filled around a protected one");
        ctx.succeed();
    }

    /**
     * On a 5-high corridor the plug gets talus extras, and they must lie in
     * the lower half of the core rather than pile at the ceiling.
     */
    private static void gravity(TestContext ctx) {
        // A corridor 3 wide and 5 high, with the player at x 2, the middle column; seed 7 below
        // must yield a plug with at least one talus cell.
        ctx.skybox().tunnel(3, 5, SEAL_TUNNEL_LENGTH);
        ctx.park(2, SEAL_PLAYER_Z, 0.0f, 0.0f);

        SealedTunnelFinder.Plug plug = SealedTunnelFinder.findBehind(ctx.level(), ctx.player(),
                RandomSource.create(7L)).plug().orElse(null);
        ctx.assertTrue(plug != null, "a 3x5 corridor was not identified");
        ctx.assertTrue(!plug.talus().isEmpty(), "no gravity extra on a 5-high corridor");

        int minY = Integer.MAX_VALUE;
        int maxY = Integer.MIN_VALUE;
        for (BlockPos pos : plug.core()) {
            minY = Math.min(minY, pos.getY());
            maxY = Math.max(maxY, pos.getY());
        }
        // mid is the integer midpoint of the core's height. For a core spanning y 1 to 5, mid is
        // 3, so talus at y 1 to 3 counts as low and y 4 to 5 as high. A tie, with low equal to
        // high, passes.
        int mid = (minY + maxY) / 2;
        int low = 0;
        int high = 0;
        for (BlockPos pos : plug.talus()) {
            if (pos.getY() <= mid) {
                low++;
            } else {
                high++;
            }
        }
        ctx.assertTrue(low >= high, "talus piled at the ceiling (low=" + low + " high=" + high
                + ") — should read as gravity");
        ctx.succeed();
    }

    /**
     * A corridor lined with cobblestone, like a mineshaft, must still be
     * accepted.
     */
    private static void cobbleLining(TestContext ctx) {
        ctx.skybox().tunnel(2, 2, SEAL_TUNNEL_LENGTH);
        // A 4x4 cobblestone block runs the full length, and its 2x2 centre is then carved back to
        // air. This leaves a corridor with one-block cobblestone walls, floor and ceiling, the
        // same material the plug test requires in a seal.
        ctx.fill(0, 0, 0, 3, 3, SEAL_TUNNEL_LENGTH - 1, Blocks.COBBLESTONE);
        ctx.fill(1, 1, 0, 2, 2, SEAL_TUNNEL_LENGTH - 1, Blocks.AIR);
        ctx.park(1, SEAL_PLAYER_Z, 0.0f, 0.0f);

        SealedTunnelFinder.FindResult result = SealedTunnelFinder.findBehind(ctx.level(), ctx.player(),
                RandomSource.create(1L));
        ctx.assertTrue(result.found(), "a cobble-lined mineshaft was refused: " + result.detail());
        ctx.succeed();
    }
}
