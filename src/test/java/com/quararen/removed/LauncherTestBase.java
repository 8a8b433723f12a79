package com.quararen.removed;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import net.fabricmc.loader.launch.Launcher;

import org.junit.jupiter.api.io.TempDir;

/** Runs the launcher on a fresh world folder and reads back the chat lines the player received. */
abstract class LauncherTestBase {

    @TempDir
    Path world;

    List<String> run(String... lines) {
        return Launcher.run(world, List.of(lines));
    }

    static String line(List<String> chat, String fragment) {
        return chat.stream().filter(l -> l.contains(fragment)).findFirst()
                .orElseThrow(() -> new AssertionError("no line with '" + fragment + "' in " + chat));
    }

    static void assertNoLine(List<String> chat, String fragment) {
        assertTrue(chat.stream().noneMatch(l -> l.contains(fragment)), () -> "unexpected '" + fragment + "' in " + chat);
    }
}
