/*
 * Drives the /herobrine command tree by handing scripted input lines to the launcher and checking
 * the chat lines it returns, in order. Lines starting with a slash are commands; the others, such
 * as tick and tp, are further script steps. Most checks go through line, which fails the test when
 * no chat line contains the fragment, so they are substring matches rather than exact lines and do
 * not check order. Each test gets its own temporary world folder from the base class.
 */
package com.quararen.removed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The /herobrine commands that need no client. */
class CommandJobsTest extends LauncherTestBase {

    @Test
    void startRegistersTheCommandTree() {
        List<String> chat = run("/herobrine status", "tick 1");
        // line returns the first chat line with the schema prefix, so players=1 has to be on that
        // same status line, not anywhere in the chat.
        assertTrue(line(chat, "[Herobrine] schema=").contains("players=1"));
        // The result is unused: line throws an AssertionError on a miss, so the bare call is the
        // assertion.
        line(chat, "cooldown remaining: sighting=ready");
    }

    @Test
    void tensionIsSetAndAnOutOfRangeValueIsASyntaxError() {
        List<String> chat = run("/herobrine tension set 0.4", "/herobrine tension", "/herobrine tension set 2");
        line(chat, "0.40");
        // The text is the one DoubleArgumentType.parse builds when a value is above its maximum,
        // so set 2 is refused while parsing, before any command runs.
        line(chat, "Double must not be more than 1.0, found 2.0");
    }

    @Test
    void memoryAndIsolationDescribeThePlayer() {
        List<String> chat = run("/herobrine memory", "/herobrine isolation");
        line(chat, "[Herobrine] memory Player");
        line(chat, "[Herobrine] isolation Player isolated=true");
    }

    @Test
    void heatmapGrowsAsThePlayerStaysAndMoves() {
        // The tp between the two 200-tick waits puts the second stay in another spot, which is why
        // two entries are expected.
        List<String> chat = run("tick 200", "tp 40 64 40", "tick 200", "/herobrine heatmap");
        line(chat, "[Herobrine] heatmap for Player: 2 entries");
        line(chat, "minecraft:overworld [2,2]");
    }

    @Test
    void regionsAreSetClearedAndAnUnknownTypeIsRefused() {
        List<String> chat = run("/herobrine regions set home", "/herobrine regions", "/herobrine regions clear home",
                "/herobrine regions", "/herobrine regions set bogus");
        // Exactly two listings are expected, one for each bare /herobrine regions, so the refused
        // set bogus must not print one.
        assertEquals(2, chat.stream().filter(l -> l.startsWith("[Herobrine] regions Player")).count());
        line(chat, "personal=1");
        // personal=1 comes from the listing after set home and personal=0 from the one after clear
        // home.
        line(chat, "personal=0");
        line(chat, "Unknown region type");
    }

    @Test
    void placesAndLabelsAnswer() {
        List<String> chat = run("tick 100", "/herobrine places", "/herobrine places labels on", "/herobrine places labels off");
        line(chat, "Place archive:");
        line(chat, "Place labels on");
        line(chat, "Place labels off");
    }

    @Test
    void notifyTogglesDirectorNotifications() {
        List<String> chat = run("/herobrine notify on", "/herobrine notify off");
        line(chat, "Director notifications on");
        line(chat, "Director notifications off");
    }

    @Test
    void familiesListTheirBeatsAndAnUnknownIdIsRefused() {
        List<String> chat = run("/herobrine sighting", "/herobrine phenomenon", "/herobrine ambient",
                "/herobrine evidence", "/herobrine event nosuch");
        line(chat, "sighting beats: distant_sighting, tree_crossing, window_sighting");
        line(chat, "dusk_visitation");
        line(chat, "ambient beats: ambient_unease");
        line(chat, "evidence beats: structure_tunnel, structure_altar, stripped_tree, sealed_tunnel, familiar_ground");
        line(chat, "Unknown event id: nosuch");
    }

    @Test
    void manifestationSettingsAreShownAndChanged() {
        List<String> chat = run("/herobrine manifestations shared false", "/herobrine manifestations farapart true",
                "/herobrine manifestations", "/herobrine manifestations release");
        // Only the combined settings line is checked; the output of release is not asserted.
        line(chat, "shared=false farApartConcurrent=true");
    }

    @Test
    void anEvidenceBeatIsForcedOnceThePlayerHasARegion() {
        // The same forced beat is asked for twice: before tick 1500 it is refused for lack of a
        // region, and after it the beat runs and shows up in status.
        List<String> chat = run("/herobrine evidence structure_altar", "tick 1500", "/herobrine evidence structure_altar",
                "/herobrine status");
        line(chat, "target has no activity regions yet");
        line(chat, "[Herobrine] forced beat 'structure_altar' for Player");
        line(chat, "event EVIDENCE/structure_altar");
    }
}
