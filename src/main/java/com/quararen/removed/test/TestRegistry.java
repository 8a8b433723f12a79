/*
 * Keeps every scenario test in one static list, filled once when the class loads, and answers
 * lookups over it by id and by suite, plus lists of ids and distinct suite names. The test helpers
 * let scenario files build inline tests from a lambda.
 */
package com.quararen.removed.test;

import com.quararen.removed.test.scenario.AmbientUneaseTests;
import com.quararen.removed.test.scenario.ComedyTests;
import com.quararen.removed.test.scenario.DistantWatchingTests;
import com.quararen.removed.test.scenario.DuskVisitationTests;
import com.quararen.removed.test.scenario.FilmEnvironmentTests;
import com.quararen.removed.test.scenario.HouseExaminingTests;
import com.quararen.removed.test.scenario.NightSkyWatcherTests;
import com.quararen.removed.test.scenario.PathingTests;
import com.quararen.removed.test.scenario.PlaceMemoryTests;
import com.quararen.removed.test.scenario.PlacementTests;
import com.quararen.removed.test.scenario.SlotTests;
import com.quararen.removed.test.scenario.StructureTests;
import com.quararen.removed.test.scenario.TreeCrossingTests;
import com.quararen.removed.test.scenario.VanishTests;
import com.quararen.removed.test.scenario.WaterSightingTests;
import com.quararen.removed.test.scenario.WindowTests;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.function.Consumer;

/**
 * Catalog of scenario tests. Each scenario file registers its tests into the
 * list here; adding a new scenario file means adding its register call below.
 */
public final class TestRegistry {
    private static final List<ScenarioTest> ALL = new ArrayList<>();

    static {
        // The order of these calls sets the order of tests in all(), ids() and suite results, so
        // it is the order in which a run given those lists executes them.
        VanishTests.register(ALL);
        PathingTests.register(ALL);
        PlacementTests.register(ALL);
        ComedyTests.register(ALL);
        SlotTests.register(ALL);
        StructureTests.register(ALL);
        WindowTests.register(ALL);
        DistantWatchingTests.register(ALL);
        HouseExaminingTests.register(ALL);
        TreeCrossingTests.register(ALL);
        WaterSightingTests.register(ALL);
        NightSkyWatcherTests.register(ALL);
        AmbientUneaseTests.register(ALL);
        DuskVisitationTests.register(ALL);
        FilmEnvironmentTests.register(ALL);
        PlaceMemoryTests.register(ALL);
    }

    private TestRegistry() {}

    public static List<ScenarioTest> all() {
        // Returns an unmodifiable copy, so callers cannot add to or reorder the catalog.
        return List.copyOf(ALL);
    }

    public static Optional<ScenarioTest> byId(String id) {
        // Linear scan with an exact, case-sensitive match on id; if two tests share an id, the
        // earlier-registered one wins.
        for (ScenarioTest t : ALL) if (t.id().equals(id)) return Optional.of(t);
        return Optional.empty();
    }

    public static List<ScenarioTest> suite(String name) {
        // Only the requested name is lowercased before the exact comparison, so "Vanish" matches
        // the suite "vanish". An unknown name yields an empty list.
        String key = name.toLowerCase(Locale.ROOT);
        List<ScenarioTest> out = new ArrayList<>();
        for (ScenarioTest t : ALL) if (t.suite().equals(key)) out.add(t);
        return out;
    }

    public static List<String> ids() {
        return ALL.stream().map(ScenarioTest::id).toList();
    }

    public static List<String> suiteNames() {
        // distinct keeps first-seen order, so suites appear in the order their first test was
        // registered.
        return ALL.stream().map(ScenarioTest::suite).distinct().toList();
    }

    /** Convenience for scenario files: builds an inline {@link ScenarioTest}. */
    public static ScenarioTest test(String id, String suite, Consumer<TestContext> body) {
        return test(id, suite, TestDefaults.DEFAULT_TIMEOUT_TICKS, body);
    }

    /** As {@link #test(String, String, Consumer)} with an explicit tick timeout. */
    public static ScenarioTest test(String id, String suite, int timeoutTicks,
                                    Consumer<TestContext> body) {
        // run only forwards the context to body, so a TestFailure thrown inside it reaches
        // TestRunner, which catches it and fails that test.
        return new ScenarioTest() {
            @Override public String id() { return id; }
            @Override public String suite() { return suite; }
            @Override public int timeoutTicks() { return timeoutTicks; }
            @Override public void run(TestContext ctx) { body.accept(ctx); }
        };
    }
}
