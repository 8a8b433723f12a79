package com.quararen.removed;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The mod's own in-game scenario tests (job 18). */
class ScenarioJobsTest extends LauncherTestBase {

    @Test
    void testsAreListedAndAServerSuiteAndAClientSuitePass() {
        List<String> chat = run("/herobrine test list", "/herobrine test suite slots", "tick 2000",
                "/herobrine test suite vanish", "tick 4000");
        line(chat, "[Herobrine tests] 158 scenarios:");
        line(chat, "[Herobrine tests] 3 passed, 0 failed (3 total)");
        line(chat, "[Herobrine tests] 9 passed, 0 failed (9 total)");
    }

    @Test
    void thePlaceSuiteParksOnItsStage() {
        List<String> chat = run("/herobrine test places_player_stair_mine", "tick 600");
        line(chat, "PASS places_player_stair_mine");
    }
}
