package com.quararen.removed.config;

/**
 * Tuning for the manifestation footstep audio.
 */
public final class ManifestationAudioDefaults {
    private ManifestationAudioDefaults() {}

    /** Maximum distance for footsteps. */
    public static final double MAX_DISTANCE = 15.0d;

    /** Minimum distance for footsteps. */
    public static final double MIN_DISTANCE = 4.0d;
    /** Range for the delay between steps, in ticks. */
    public static final int DELAY_MIN_TICKS = 30;
    /**
     * 30 to 70 ticks is 1.5 to 3.5 seconds between steps at 20 Hz.
     */
    public static final int DELAY_MAX_TICKS = 70;

    /** Normal footstep volume. */
    public static final float STEP_VOLUME = 0.55f;
    /** Cave footstep volume. */
    public static final float CAVE_VOLUME = 0.40f;

    /** Range for the step pitch. */
    public static final float PITCH_MIN = 0.88f;
    /**
     * Both pitch bounds are at or below 1.0.
     */
    public static final float PITCH_MAX = 1.00f;

    /** 1-in-N chance of the cave variant. */
    public static final int CAVE_ONE_IN = 4;
}
