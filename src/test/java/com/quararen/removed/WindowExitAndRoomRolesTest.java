package com.quararen.removed;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The floating window exit and the room roles of place cells. */
class WindowExitAndRoomRolesTest extends LauncherTestBase {

    @Test
    void anObservedWatcherAtAnUpperStoreyWindowSinksBehindTheWall() {
        // A plank box (x, z 0..8, y 70..74) held up in the air, with one glass pane in its south wall.
        List<String> lines = new ArrayList<>();
        for (int x = 0; x <= 8; x++) for (int y = 70; y <= 74; y++) for (int z = 0; z <= 8; z++) {
            if (x == 0 || x == 8 || y == 70 || y == 74 || z == 0 || z == 8) {
                lines.addAll(List.of("hold " + (x == 4 && y == 72 && z == 8 ? "glass" : "oak_planks"), "use " + x + " " + y + " " + z));
            }
        }
        // Standing inside with the back to the window, then turning to face him.
        lines.addAll(List.of("tp 4.5 71 4.5 180 0", "tick 40", "/herobrine sighting window_sighting", "tick 20",
                "frame", "tp 4.5 71 4.5 0 0"));
        for (int i = 0; i < 8; i++) lines.addAll(List.of("tick 5", "frame"));
        List<String> chat = run(lines.toArray(String[]::new));
        line(chat, "model at 4.5 71.0 9.3");
        // He leaves straight down from his stand outside the glass, not sideways.
        assertTrue(chat.stream().anyMatch(l -> l.matches("  model at 4\\.5 70\\.[0-5] 9\\.3")), chat::toString);
    }

    @Test
    void standingBesideADoorLabelsTheSpotAnEntrance() {
        // The door is in the next cell west; once it is broken only the player's cell still says "entrance".
        List<String> chat = run("tp 8.5 64 0.5 0 0", "place 6 64 0 oak_door", "tick 200", "break 6 64 0",
                "tp 20.5 64 0.5", "/herobrine places labels on", "tick 1", "frame");
        line(chat, "  tag Entrance");
    }
}
