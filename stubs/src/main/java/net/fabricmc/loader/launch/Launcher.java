// Stand-in for the Fabric loader's launcher (Knot) and the game's main, written from what the start needs.
package net.fabricmc.loader.launch;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Consumer;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Reads fabric.mod.json, then runs the game in a fresh {@link TransformingClassLoader}: Mixin
 * applies the mod's configs, the entrypoints are called and {@link GameSession} plays the input
 * lines (their syntax is listed there). Chat lines the player receives go to the given consumer.
 */
public final class Launcher {

    private Launcher() {
    }

    /** {@code --world DIR} (default run/world); input lines from standard input, chat to standard output. */
    public static void main(String[] args) {
        Path world = Path.of("run", "world");
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--world") && i + 1 < args.length) {
                world = Path.of(args[++i]);
            } else {
                System.err.println("usage: Launcher [--world DIR] < input");
                System.exit(2);
            }
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        try {
            start(world, in.lines().iterator(), System.out::println);
        } catch (RuntimeException | Error e) {
            e.printStackTrace();
            System.exit(1);
        }
        System.out.flush();
        System.exit(0);
    }

    /** The same start in-process (for tests): returns the chat lines the player received. */
    public static List<String> run(Path worldDir, List<String> inputLines) {
        List<String> chat = new ArrayList<>();
        start(worldDir, inputLines.iterator(), chat::add);
        return chat;
    }

    private static void start(Path world, Iterator<String> input, Consumer<String> chat) {
        JsonObject mod = modJson();
        JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
        TransformingClassLoader loader = new TransformingClassLoader(Launcher.class.getClassLoader());
        Thread thread = Thread.currentThread();
        ClassLoader previous = thread.getContextClassLoader();
        thread.setContextClassLoader(loader);
        try {
            call(loader, "net.fabricmc.loader.launch.LaunchMixinService", "start",
                    new Class<?>[] {List.class}, names(mod.get("mixins"), "config"));
            call(loader, "net.fabricmc.loader.launch.GameSession", "run",
                    new Class<?>[] {Path.class, List.class, List.class, Iterator.class, Consumer.class},
                    world, names(entrypoints.get("main"), "value"), names(entrypoints.get("client"), "value"),
                    input, chat);
        } finally {
            thread.setContextClassLoader(previous);
        }
    }

    private static JsonObject modJson() {
        try (InputStream in = Launcher.class.getClassLoader().getResourceAsStream("fabric.mod.json")) {
            if (in == null) {
                throw new IllegalStateException("no fabric.mod.json on the class path");
            }
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Entries are strings or objects naming the string under {@code key}; a missing list is empty. */
    private static List<String> names(JsonElement list, String key) {
        List<String> names = new ArrayList<>();
        if (list != null) {
            for (JsonElement e : list.getAsJsonArray()) {
                names.add(e.isJsonObject() ? e.getAsJsonObject().get(key).getAsString() : e.getAsString());
            }
        }
        return names;
    }

    /** Calls a static method of a class inside the run's loader, rethrowing what it throws. */
    private static void call(ClassLoader loader, String className, String method, Class<?>[] types, Object... args) {
        try {
            loader.loadClass(className).getMethod(method, types).invoke(null, args);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException r) {
                throw r;
            }
            if (e.getCause() instanceof Error err) {
                throw err;
            }
            throw new IllegalStateException(className + "." + method, e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(className + "." + method, e);
        }
    }
}
