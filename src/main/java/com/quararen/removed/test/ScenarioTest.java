package com.quararen.removed.test;

/** A single test scenario, run against a {@link TestContext}. */
public interface ScenarioTest {
    /**
     * Identifier shown by the list command and accepted by the single-test command.
     */
    String id();

    String suite();

    /** Number of ticks the test may run before it times out. */
    int timeoutTicks();

    void run(TestContext t);
}
