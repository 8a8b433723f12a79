package com.quararen.removed;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The director choosing and running beats by itself. */
class DirectorJobsTest extends LauncherTestBase {

    @Test
    void theDirectorChoosesAndRecordsABeatOverTime() {
        // A beat is rare by design (a few units of weight against 4000 for no event), so tension is
        // held at its top over a long stretch.
        List<String> lines = new ArrayList<>(List.of("tp 0.5 64 0.5 180 0"));
        for (int i = 0; i < 90; i++) {
            lines.addAll(List.of("/herobrine tension set 1", "tick 2000"));
        }
        lines.add("/herobrine status");
        List<String> chat = run(lines.toArray(String[]::new));
        assertTrue(chat.stream().anyMatch(l -> l.matches("  event [A-Z]+/[a-z_]+ t=\\d+ .*")), chat::toString);
    }
}
