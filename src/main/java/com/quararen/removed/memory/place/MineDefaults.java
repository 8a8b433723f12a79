/*
 * Tuning constants shared by mine detection (MineLearning, MineSurvey) and trip tracking
 * (MineJourney, HomeApproach); the class cannot be instantiated.
 */
package com.quararen.removed.memory.place;

/** Tuning values for mine detection and journey tracking. */
public final class MineDefaults {
    public static final int RADIUS = 12;
    public static final int NODES = 128;
    public static final int MIN_EXCAVATED = 8;
    public static final int MIN_SPAN = 3;
    public static final int MARKER_SPACING = 6;
    public static final int EXIT_SAMPLES = 3;
    /**
     * MineJourney needs EXIT_SAMPLES conclusive outside samples in a row while at least
     * EXIT_DISTANCE blocks from the last in-mine position.
     */
    public static final int EXIT_DISTANCE = 12;
    public static final int TELEPORT_DISTANCE = 32;
    /**
     * Radius of the bed search in MineLearning; HomeApproach only activates within three quarters
     * of it, 48 blocks.
     */
    public static final int HOME_RADIUS = 64;
    public static final int HOME_PROGRESS = 4;
    public static final int JOURNEY_TICKS = 2_400;
    public static final double CONFIDENCE = .85D;

    private MineDefaults() {}
}
