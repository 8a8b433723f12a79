package com.quararen.removed.test.scenario;

import com.quararen.removed.multiplayer.ManifestationRegistry;
import com.quararen.removed.multiplayer.ManifestationSlot;
import com.quararen.removed.multiplayer.SightingOrchestrator;
import com.quararen.removed.test.ScenarioTest;
import com.quararen.removed.test.TestContext;
import com.quararen.removed.test.TestRegistry;

import java.util.List;

import net.minecraft.world.phys.Vec3;

/**
 * The manifestation slot and its release paths. A second request while the
 * slot is busy must be refused, and both an aborted placement and a clear
 * must leave the slot free.
 */
public final class SlotTests {
    private SlotTests() {
    }

    public static void register(List<ScenarioTest> out) {
        out.add(TestRegistry.test("slot_busy_refuses_second", "slots",
                SlotTests::busyRefusesSecond));
        out.add(TestRegistry.test("slot_placement_abort_releases", "slots",
                SlotTests::placementAbortReleases));
        out.add(TestRegistry.test("slot_remove_clears", "slots",
                SlotTests::removeClears));
    }

    private static void busyRefusesSecond(TestContext ctx) {
        ctx.skybox().openPlatform(12);
        // stand returns the spot at (6, 8). The player is parked six blocks away at (6, 2), facing
        // it.
        Vec3 him = ctx.stand(6, 8);
        ctx.parkFacing(6, 2, him);

        // This claims the slot at the stand position. The second request goes through a different
        // entry point and source, so its refusal shows the slot is shared between the two paths.
        SightingOrchestrator.Launch first = SightingOrchestrator.requestDevManifestation(
                ctx.player(), 1, him.x, him.y, him.z, 0.0f);
        ctx.assertTrue(first.started(), "first slot was refused: " + first.detail());

        SightingOrchestrator.Launch second = SightingOrchestrator.requestSighting(
                ctx.player(), ManifestationSlot.Source.COMMAND_SIGHTING);
        ctx.assertTrue(!second.started(), "second sighting was granted while the slot was busy: " + second.detail());
        // The refusal alone could come from another check. isBusy confirms the first grant still
        // holds the slot.
        ctx.assertTrue(ManifestationRegistry.isBusy(), "slot was not held after the first grant");
        ctx.succeed();
    }

    /**
     * A sighting requested over open void starts but cannot be placed, so the
     * aborted placement must release the slot again.
     */
    private static void placementAbortReleases(TestContext ctx) {
        // No skybox is built, so there is no ground and the placement cannot succeed.
        ctx.park(0, 0, 0.0f, 0.0f);
        SightingOrchestrator.Launch launch = SightingOrchestrator.requestSighting(
                ctx.player(), ManifestationSlot.Source.COMMAND_SIGHTING);
        ctx.assertTrue(launch.started(), "sighting was refused before placement: " + launch.detail());

        // Give the placement attempt time to abort before checking the slot.
        ctx.delay(30, () -> {
            ctx.assertTrue(!ManifestationRegistry.isBusy(),
                    "placement abort in open void did not release the manifestation slot");
            ctx.succeed();
        });
    }

    /**
     * {@link SightingOrchestrator#clearAll} is what {@code /herobrine remove}
     * relies on, so the slot must read free once it has run.
     */
    private static void removeClears(TestContext ctx) {
        ctx.skybox().openPlatform(12);
        Vec3 him = ctx.stand(6, 8);
        ctx.parkFacing(6, 2, him);

        SightingOrchestrator.Launch launch = SightingOrchestrator.requestDevManifestation(
                ctx.player(), 1, him.x, him.y, him.z, 0.0f);
        ctx.assertTrue(launch.started(), "could not claim a slot: " + launch.detail());

        // One slot was claimed above, so a count of zero means clearAll missed it.
        int released = SightingOrchestrator.clearAll(ctx.player().level().getServer(), "slot_remove_clears");
        ctx.assertTrue(released >= 1, "clearAll released nothing");
        ctx.assertTrue(!ManifestationRegistry.isBusy(),
                "/herobrine remove equivalent did not free the slot");
        ctx.succeed();
    }
}
