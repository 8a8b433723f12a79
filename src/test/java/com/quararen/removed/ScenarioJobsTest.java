/*
 * Runs the mod's own in-game scenarios through /herobrine test and checks the PASS lines and
 * pass/fail summaries they print in chat. Suites and single scenarios are queued in one launcher
 * run, each followed by a tick wait that gives it time to finish.
 */
package com.quararen.removed;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The mod's own in-game scenario tests. */
class ScenarioJobsTest extends LauncherTestBase {

    @Test
    void testsAreListedAndAServerSuiteAndAClientSuitePass() {
        List<String> chat = run("/herobrine test list", "/herobrine test suite slots", "tick 2000",
                "/herobrine test suite vanish", "tick 4000");
        // The scenario count is exact, so this must change whenever scenarios are added or
        // removed.
        line(chat, "[Herobrine tests] 158 scenarios:");
        line(chat, "[Herobrine tests] 3 passed, 0 failed (3 total)");
        // line ignores order, so each summary is matched to a suite only by its total of 3 or 9.
        line(chat, "[Herobrine tests] 9 passed, 0 failed (9 total)");
    }

    @Test
    void thePlaceSuiteParksOnItsStage() {
        List<String> chat = run("/herobrine test places_player_stair_mine", "tick 600");
        line(chat, "PASS places_player_stair_mine");
    }

    /** Runs single scenarios one after another and checks that each passed. */
    private void assertScenariosPass(String... ids) {
        // All ids share one launcher run and one world, each followed by 600 ticks before the next
        // starts.
        List<String> lines = new java.util.ArrayList<>();
        for (String id : ids) {
            lines.addAll(List.of("/herobrine test " + id, "tick 600"));
        }
        List<String> chat = run(lines.toArray(String[]::new));
        for (String id : ids) {
            // Each id must produce its own PASS line somewhere in the chat.
            line(chat, "PASS " + id);
        }
    }

    @Test
    void sightRaysAreStoppedByLeavesAndWallsButNotByGlass() {
        assertScenariosPass("place_leaves_block_sightlines", "window_gaze_through_opening", "vanish_occluded_wall",
                "places_bedroom_survives_moving_behind_furniture");
    }

    @Test
    void coverIsFoundBehindAnOutcropAndNotBehindAWallAcrossThePlatform() {
        assertScenariosPass("place_reject_trapped_cliff_face", "place_allow_cliff_side_exit");
    }

    @Test
    void structuresLeaveProtectedCellsAndChestsAlone() {
        assertScenariosPass("structure_sealed_tunnel_chest", "structure_sealed_tunnel_protected",
                "pathing_tunnel_rejects_protected");
    }
}
