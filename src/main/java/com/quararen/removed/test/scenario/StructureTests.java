package com.quararen.removed.test.scenario;

import com.quararen.removed.test.ScenarioTest;

import java.util.List;

/**
 * The "structure" suite: the evidence finders that change the world (stripped trees and sealed
 * tunnels). Each finder's own test file lists its scenarios.
 */
public final class StructureTests {
    private StructureTests() {
    }

    /**
     * Stripped trees run before sealed tunnels; the order here is the run order of the suite.
     */
    public static void register(List<ScenarioTest> out) {
        StrippedTreeTests.register(out);
        SealedTunnelTests.register(out);
    }
}
