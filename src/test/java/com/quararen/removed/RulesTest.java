/*
 * Calls the pacing and place-capture rules directly, without the launcher, and compares their
 * results with exact numbers.
 */
package com.quararen.removed;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.quararen.removed.director.PacingMath;
import com.quararen.removed.memory.place.PlaceActionCapture;

import java.util.Map;

import org.junit.jupiter.api.Test;

/** Rules the director and place memory rest on, called directly. */
class RulesTest {

    @Test
    void tensionRelaxesHalfwayInOneHalfLifeAndSettlesAtOnceWithout() {
        // 0.6 lies halfway between 1.0 and 0.2, matching one half-life when the elapsed time and
        // the half-life are both 24000.
        assertEquals(0.6, PacingMath.relaxToward(1.0, 0.2, 24_000, 24_000), 1e-9);
        assertEquals(1.0, PacingMath.relaxToward(0.3, 1.7, 10, 0), 1e-9);
    }

    @Test
    void aLatchedPanicLiftsSightingsEvenAtLowTension() {
        double curve = PacingMath.sightingCurve(0.3);
        // Both cases scale the same sightingCurve(0.3): by 1.6 when latched and by 0.5 when not.
        assertEquals(curve * 1.6, PacingMath.sightingEligibility(0.3, true), 1e-12);
        assertEquals(curve * 0.5, PacingMath.sightingEligibility(0.3, false), 1e-12);
    }

    @Test
    void onlyIncreasesCountAsMovedItems() {
        // Per key, the later count minus the earlier: coal 8-5=3, and iron 2 with no earlier count
        // gives 2; sand 1-4 is negative and is left out.
        assertEquals(Map.of("coal", 3, "iron", 2),
                PlaceActionCapture.positiveDelta(Map.of("coal", 5, "sand", 4), Map.of("coal", 8, "iron", 2, "sand", 1)));
    }
}
