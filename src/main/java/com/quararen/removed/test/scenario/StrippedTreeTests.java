/*
 * Scenario checks for removing one tree's leaves. Each test lays a 22-wide platform, plants oaks
 * or a bare trunk at z 18, and parks the player at (10, 2) with a yaw that puts the trees behind
 * or ahead. identify maps a block position to an optional StrippedTree listing leaf and log
 * positions. evaluate judges whether that tree may be stripped, findNear searches around the
 * player, and strip removes leaves and reports through EvidenceBuildResult whether anything
 * changed. The tests assert on those results and on blocks read back from the level, and register
 * adds all six under the "structure" group.
 */
package com.quararen.removed.test.scenario;

import com.quararen.removed.structure.EvidenceBuildResult;
import com.quararen.removed.structure.StrippedTreeFinder;
import com.quararen.removed.test.ScenarioTest;
import com.quararen.removed.test.TestContext;
import com.quararen.removed.test.TestRegistry;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;

/**
 * Scenario tests for {@link StrippedTreeFinder}: which trees may lose their
 * canopy, and that shearing removes only the leaves of the chosen tree.
 */
public final class StrippedTreeTests {
    /**
     * No instance is needed; everything runs through the static register method and its method
     * references.
     */
    private StrippedTreeTests() {}

    /**
     * Each id is paired with the "structure" group and the test method it runs.
     */
    public static void register(List<ScenarioTest> out) {
        out.add(TestRegistry.test("structure_stripped_tree_shear",
                "structure", StrippedTreeTests::shear));
        out.add(TestRegistry.test("structure_stripped_tree_look_away",
                "structure", StrippedTreeTests::lookAway));
        out.add(TestRegistry.test("structure_stripped_tree_in_view",
                "structure", StrippedTreeTests::inView));
        out.add(TestRegistry.test("structure_stripped_tree_no_tree",
                "structure", StrippedTreeTests::noTree));
        out.add(TestRegistry.test("structure_stripped_tree_lone",
                "structure", StrippedTreeTests::lone));
        out.add(TestRegistry.test("structure_stripped_tree_protected",
                "structure", StrippedTreeTests::protectedLeaf));
    }

    /**
     * Stripping an identified oak removes all of its leaves, keeps its logs,
     * and leaves the neighbouring tree untouched.
     */
    private static void shear(TestContext ctx) {
        ctx.skybox().openPlatform(22);
        // The oak at x 5 is the tree under test. The one at x 15 is its neighbour, and both lie 5
        // blocks to either side of the player's x of 10.
        ctx.skybox().oakTree(5, 18);
        // A second oak nearby, whose canopy must survive the shear.
        ctx.skybox().oakTree(15, 18);

        // Yaw 180 faces -Z, so trees at z 18 lie behind a player at z 2.
        ctx.park(10, 2, 180.0f, 0.0f);

        // Identification starts from (5, 4, 18), a position in the x 5 oak.
        StrippedTreeFinder.StrippedTree tree = StrippedTreeFinder.identify(
                ctx.level(), ctx.block(5, 4, 18)).orElse(null);
        ctx.assertTrue(tree != null, "oak tree was not identified");

        // strip is called without evaluate first, so this test checks the removal itself rather
        // than eligibility.
        EvidenceBuildResult built = StrippedTreeFinder.strip(ctx.level(), tree);
        ctx.assertTrue(built.changed(), "shearing a safe oak canopy changed nothing");

        for (BlockPos pos : tree.leaves()) {
            ctx.assertTrue(ctx.level().getBlockState(pos).isAir(),
                    "a leaf survived the shear at " + pos.toShortString());
        }
        for (BlockPos pos : tree.logs()) {
            ctx.assertTrue(ctx.level().getBlockState(pos).is(Blocks.OAK_LOG),
                    "a log was removed with the canopy at " + pos.toShortString());
        }
        // A leaf cell of the x 15 oak must survive, showing strip touches only positions in the
        // chosen tree's own lists.
        ctx.assertTrue(ctx.getBlock(15, 5, 18).is(Blocks.OAK_LEAVES),
                "the neighboring tree lost its canopy too");
        ctx.succeed();
    }

    /**
     * Same two-oak layout and yaw 180 as shear, so evaluate must accept the tree behind the
     * player.
     */
    private static void lookAway(TestContext ctx) {
        ctx.skybox().openPlatform(22);
        ctx.skybox().oakTree(5, 18);
        ctx.skybox().oakTree(15, 18);
        ctx.park(10, 2, 180.0f, 0.0f);
        StrippedTreeFinder.StrippedTree tree = StrippedTreeFinder.identify(ctx.level(), ctx.block(5, 4, 18)).orElse(null);
        ctx.assertTrue(tree != null, "oak tree was not identified");
        ctx.assertTrue(StrippedTreeFinder.evaluate(ctx.level(), tree).found(),
                "a tree behind the player was treated as in view or otherwise ineligible");
        ctx.succeed();
    }

    private static void inView(TestContext ctx) {
        ctx.skybox().openPlatform(22);
        ctx.skybox().oakTree(5, 18);
        ctx.skybox().oakTree(15, 18);
        // Yaw 0 faces +Z, toward the trees at z 18, so the same tree must now be refused.
        ctx.park(10, 2, 0.0f, 0.0f);
        StrippedTreeFinder.StrippedTree tree = StrippedTreeFinder.identify(ctx.level(), ctx.block(5, 4, 18)).orElse(null);
        ctx.assertTrue(tree != null, "oak tree was not identified");
        ctx.assertTrue(!StrippedTreeFinder.evaluate(ctx.level(), tree).found(),
                "a tree in the look cone was accepted (the player would see leaves vanish)");
        ctx.succeed();
    }

    /**
     * A two-block log with no canopy is not a tree, and a search over the
     * platform must leave it in place.
     */
    private static void noTree(TestContext ctx) {
        ctx.skybox().openPlatform(22);
        ctx.skybox().treeTrunk(5, 18, 2);
        ctx.park(10, 2, 180.0f, 0.0f);

        // The trunk stands at y 1 and y 2. identify must return empty from the stump, and findNear
        // must then find nothing and leave both logs in place.
        ctx.assertTrue(StrippedTreeFinder.identify(ctx.level(), ctx.block(5, 1, 18)).isEmpty(),
                "a two-block log with no canopy was treated as a tree");

        StrippedTreeFinder.FindResult result = StrippedTreeFinder.findNear(ctx.level(), ctx.player(),
                RandomSource.create(1L));
        ctx.assertTrue(!result.found(), "a barren platform produced a stripped tree: " + result.detail());
        ctx.assertTrue(ctx.getBlock(5, 1, 18).is(Blocks.OAK_LOG), "the stump was removed");
        ctx.assertTrue(ctx.getBlock(5, 2, 18).is(Blocks.OAK_LOG), "the short log was removed");
        ctx.succeed();
    }

    /**
     * A lone oak must not be sheared; it would be left as a bare trunk.
     */
    private static void lone(TestContext ctx) {
        ctx.skybox().openPlatform(22);
        ctx.skybox().oakTree(5, 18);
        ctx.park(10, 2, 180.0f, 0.0f);

        StrippedTreeFinder.StrippedTree tree = StrippedTreeFinder.identify(ctx.level(), ctx.block(5, 4, 18)).orElse(null);
        ctx.assertTrue(tree != null, "oak tree was not identified");

        // The tree is identified as in shear, but with no second oak on the platform evaluate must
        // refuse it.
        StrippedTreeFinder.FindResult result = StrippedTreeFinder.evaluate(ctx.level(), tree);
        ctx.assertTrue(!result.found(), "a lone plains oak was sheared (would read as a comedy stick)");
        ctx.succeed();
    }

    /**
     * A single protected leaf keeps the whole canopy from being sheared.
     */
    private static void protectedLeaf(TestContext ctx) {
        ctx.skybox().openPlatform(22);
        ctx.skybox().oakTree(5, 18);
        ctx.skybox().oakTree(15, 18);
        ctx.park(10, 2, 180.0f, 0.0f);

        StrippedTreeFinder.StrippedTree tree = StrippedTreeFinder.identify(ctx.level(), ctx.block(5, 4, 18)).orElse(null);
        ctx.assertTrue(tree != null, "oak tree was not identified");

        // Protecting leaf 0 must block all removal. The leaf at (5, 5, 18) in the same canopy is
        // also checked, to rule out a partial shear around the protected one.
        ctx.protect(tree.leaves().get(0));
        EvidenceBuildResult built = StrippedTreeFinder.strip(ctx.level(), tree);
        ctx.assertTrue(!built.changed(), "a protected leaf was sheared");
        ctx.assertTrue(ctx.level().getBlockState(tree.leaves().get(0)).is(Blocks.OAK_LEAVES),
                "the protected leaf was replaced");
        ctx.assertTrue(ctx.getBlock(5, 5, 18).is(Blocks.OAK_LEAVES),
                "unprotected leaves were sheared around a protected one");
        ctx.succeed();
    }
}
