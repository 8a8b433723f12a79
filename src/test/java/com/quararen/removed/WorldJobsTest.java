/*
 * Checks that memory written in one launcher run is read back by a later run on the same temporary
 * world folder, that saved regions load under a Turkish default locale, and that block, door,
 * container and crafting actions appear in the place archive. It also checks that a forced ambient
 * beat produces a sound.
 */
package com.quararen.removed;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.Test;

/** Memory kept across starts, blocks placed and broken, and the player actions the mixins capture. */
class WorldJobsTest extends LauncherTestBase {

    @Test
    void memoryIsReadBackOnTheNextStart() {
        // The chat of this first run is discarded; the second run reuses the same @TempDir folder,
        // which holds for a whole test method.
        run("/herobrine regions set home", "tick 200");
        List<String> chat = run("/herobrine regions", "/herobrine heatmap");
        line(chat, "personal=1");
        // The second run has no tick step, so this heatmap entry has to come from the data the
        // first run saved.
        line(chat, "[Herobrine] heatmap for Player: 1 entries");
    }

    @Test
    void regionsSavedElsewhereAreReadOnATurkishMachine() {
        Locale locale = Locale.getDefault();
        try {
            Locale.setDefault(Locale.ROOT);
            run("/herobrine regions set mine", "tick 200");
            Locale.setDefault(Locale.forLanguageTag("tr-TR"));
            line(run("/herobrine regions"), "personal=1");
        } finally {
            // The default locale is JVM-wide, so it is restored even when the test fails, to keep
            // it from leaking into other tests.
            Locale.setDefault(locale);
        }
    }

    @Test
    void placingAndBreakingBlocksIsLearned() {
        List<String> chat = run("place 2 64 0 oak_planks", "place 3 64 0 oak_planks", "break 2 64 0", "tick 1",
                "/herobrine places");
        // The block at 2 was placed and then broken, yet its action map holds breaking alone,
        // while the block left standing at 3 counts as building.
        line(chat, "Completed actions @ 2, 64, 0 {breaking=1} items=[breaking:minecraft:oak_planks=1]");
        line(chat, "Completed actions @ 3, 64, 0 {building=1} items=[building:minecraft:oak_planks=1]");
    }

    @Test
    void doorsChestsFurnacesAndCraftingAreRecorded() {
        List<String> chat = run(
                "place 2 64 0 oak_door", "use 2 64 0 west", "use 2 64 0 west",
                "place 2 64 2 chest", "hold dirt", "use 2 64 2 west", "click 54", "click 0",
                "place 3 64 4 furnace", "hold sand", "use 3 64 4 west", "click 30", "click 0",
                "hold oak_planks", "click 30", "click 1", "tick 250", "click 2",
                "place 2 64 6 crafting_table", "hold oak_log", "use 2 64 6 west", "click 37", "click 1", "click 0",
                "tick 1", "/herobrine places");
        String door = line(chat, "Completed actions @ 2, 64, 0");
        // The two uses of the same door give one opening and one closing.
        assertTrue(door.contains("door_open=1") && door.contains("door_close=1"), door);
        line(chat, "deposit:minecraft:dirt=1");
        line(chat, "furnace_input:minecraft:sand=1");
        // The 250 ticks before the last furnace click give the sand time to become the glass
        // expected here.
        line(chat, "smelt_collect:minecraft:glass=1");
        line(chat, "craft:minecraft:oak_planks=4");
    }

    @Test
    void anAmbientCueIsHeardWhenDue() {
        List<String> chat = run("/herobrine ambient ambient_unease", "sounds", "tick 300", "sounds");
        line(chat, "forced beat 'ambient_unease' for Player");
        // The sounds step after the 300 ticks must show at least one minecraft: sound.
        assertTrue(chat.stream().anyMatch(l -> l.startsWith("sound minecraft:")), chat::toString);
    }
}
