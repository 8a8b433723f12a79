/*
 * Each test feeds a script of commands, "tick" steps, teleports and "frame" captures to run, then
 * checks the returned chat for expected lines. Frame lines list what the client submitted for
 * drawing, so assertions read model, eye and overlay entries straight from that text.
 */
package com.quararen.removed;

import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Jobs that run through the client: bodies, sightings, overlays and the film. */
class ClientJobsTest extends LauncherTestBase {

    /**
     * The frame entry for the manifestation body: a player model with the herobrine texture.
     * Several tests check for it.
     */
    private static final String BODY = "MODEL PlayerModel buthewasremoved:textures/entity/herobrine.png=1";

    @Test
    void manifestShowsABodyWithItsEyesAndRemoveTakesItAway() {
        List<String> chat = run("/herobrine manifest", "tick 3", "frame", "/herobrine remove", "tick 3", "frame");
        line(chat, "Spawned test manifestation id=1 at 0.5 64.0 10.5");
        // One captured frame must hold both the textured body and its separate eyes model.
        assertTrue(line(chat, "frame:").contains(BODY) && line(chat, "frame:").contains("MODEL PlayerModel eyes=1"));
        line(chat, "model at 0.5 64.0 10.5");
        line(chat, "slots released: 1");
        line(chat, "frame: {}");
    }

    @Test
    void theClientBodyFollowsThePathingBodyWhenItWithdraws() {
        // Twenty ticks first let the manifestation settle at its spawn point before the approach
        // starts.
        List<String> lines = new ArrayList<>(List.of("/herobrine manifest", "tick 20"));
        // Walking toward the body from afar makes it withdraw along the ground.
        for (double z = -20; z <= -15; z += 0.5) {
            lines.addAll(List.of("tp 0.5 64 " + z + " 0 0", "tick 1"));
        }
        lines.addAll(List.of("tick 30", "frame"));
        List<String> chat = run(lines.toArray(String[]::new));
        // The model must no longer stand at its spawn point (0.5 64.0 10.5, as the first test
        // shows), so the client body moved with the pathing one.
        assertNotEquals("  model at 0.5 64.0 10.5", line(chat, "model at"));
    }

    @Test
    void aSightingIsPlacedOutOfViewRunsAndEndsWithItsReport() {
        // Yaw 180 fixes the player's facing before the sighting is requested; tick 2000 then gives
        // the sighting time to finish before the counts are read.
        List<String> chat = run("tp 0.5 64 0.5 180 0", "tick 5", "/herobrine sighting spawn", "tick 40",
                "/herobrine manifestations", "frame", "tick 2000", "/herobrine manifestations", "/herobrine status");
        line(chat, "Sighting request sent to Player (slot#1");
        line(chat, "slot#1 COMMAND_SIGHTING ACTIVE");
        line(chat, BODY);
        line(chat, "(none — the world is free for a new sighting)");
        // One sighting was offered and the player observed it.
        line(chat, "offered=1 observed=1");
    }

    @Test
    void anEnderPearlThrowEndsThePlayersPartInASighting() {
        List<String> chat = run("tp 0.5 64 0.5 180 0", "tick 5", "/herobrine sighting spawn", "tick 40",
                "/herobrine manifestations", "hold ender_pearl", "throw", "tick 5", "/herobrine manifestations", "frame");
        line(chat, "slot#1 COMMAND_SIGHTING ACTIVE");
        line(chat, "(none — the world is free for a new sighting)");
        line(chat, "frame: {}");
    }

    @Test
    void forcedSightingAndPhenomenonBeatsStart() {
        List<String> chat = run("tp 0.5 64 0.5 180 0", "tick 5", "/herobrine sighting distant_sighting",
                "tick 40", "/herobrine remove", "tick 13000", "/herobrine phenomenon night_sky_watcher", "tick 40",
                "/herobrine manifestations");
        line(chat, "forced beat 'distant_sighting' for Player");
        line(chat, "forced beat 'night_sky_watcher' for Player");
    }

    @Test
    void overlaysAreSubmittedEachFrameUntilTurnedOff() {
        List<String> chat = run("tick 5", "/herobrine candidates", "tick 1", "frame", "/herobrine candidates off",
                "/herobrine heatmap overlay", "tick 1", "frame", "/herobrine heatmap overlay off",
                "/herobrine beacon", "/herobrine manifest", "tick 1", "frame", "/herobrine beacon off", "tick 1", "frame");
        // Frames in order: candidates on, heatmap on, beacon with a manifestation, beacon off.
        List<String> frames = chat.stream().filter(l -> l.startsWith("frame:")).toList();
        // The candidates frame draws one debug quad batch and five name tags.
        assertTrue(frames.get(0).contains("CUSTOM_GEOMETRY  debug_quads=1") && frames.get(0).contains("NAME_TAG=5"), frames::toString);
        assertTrue(frames.get(1).contains("CUSTOM_GEOMETRY  debug_quads=1"), frames::toString);
        assertTrue(frames.get(2).contains("CUSTOM_GEOMETRY  debug_quads=1") && frames.get(2).contains(BODY), frames::toString);
        // With every overlay off no debug geometry remains, while the manifestation body is still
        // drawn.
        assertTrue(!frames.get(3).contains("debug_quads") && frames.get(3).contains(BODY), frames::toString);
    }

    @Test
    void theFilmPlaysItsTakeAndStops() {
        List<String> chat = run("/herobrine film debug", "tick 700", "frame", "tick 800", "/herobrine film stop", "tick 200");
        // The view turns with the take: the camera reads the film's yaw and pitch.
        assertNotEquals("  camera yaw 0.0 pitch 0.0 (player yaw 0.0 pitch 0.0)", line(chat, "  camera yaw"));
        line(chat, "[Film] Route and all shots ready");
        line(chat, "[Film] Actor placed at");
        line(chat, "[Film] Final stare confirmed");
        line(chat, "[Film] server stopped take");
    }
}
