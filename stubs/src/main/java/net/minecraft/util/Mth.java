// Stand-in for Minecraft's Mth, written from the mod's calls.
package net.minecraft.util;

public final class Mth {
    public static final float PI = (float) Math.PI;
    public static final float TWO_PI = (float) (Math.PI * 2.0);
    public static final float DEG_TO_RAD = (float) (Math.PI / 180.0);
    public static final float RAD_TO_DEG = (float) (180.0 / Math.PI);

    private Mth() {
    }

    /**
     * Exact Math.sin here, while Minecraft's Mth.sin reads a lookup table, so results differ
     * slightly.
     */
    public static float sin(double radians) { return (float) Math.sin(radians); }

    public static float cos(double radians) { return (float) Math.cos(radians); }

    public static int floor(double v) { return (int) Math.floor(v); }

    public static int ceil(double v) { return (int) Math.ceil(v); }

    public static int clamp(int v, int min, int max) { return Math.min(Math.max(v, min), max); }

    public static float clamp(float v, float min, float max) { return v < min ? min : Math.min(v, max); }

    public static double clamp(double v, double min, double max) { return v < min ? min : Math.min(v, max); }

    /** Wraps an angle into [-180, 180). */
    public static float wrapDegrees(float degrees) {
        float d = degrees % 360.0F;
        if (d >= 180.0F) d -= 360.0F;
        if (d < -180.0F) d += 360.0F;
        return d;
    }

    public static double wrapDegrees(double degrees) {
        double d = degrees % 360.0;
        if (d >= 180.0) d -= 360.0;
        if (d < -180.0) d += 360.0;
        return d;
    }

    private static float degreesDifference(float from, float to) { return wrapDegrees(to - from); }

    public static float lerp(float delta, float a, float b) { return a + delta * (b - a); }

    public static double lerp(double delta, double a, double b) { return a + delta * (b - a); }

    /**
     * Exact Math.atan2, while Minecraft's Mth.atan2 uses its own table-based approximation.
     */
    public static double atan2(double y, double x) { return Math.atan2(y, x); }

    /** Moves value toward target by at most step. */
    public static float approach(float value, float target, float step) {
        step = Math.abs(step);
        return value < target ? clamp(value + step, value, target) : clamp(value - step, target, value);
    }

    /** Moves an angle toward a target angle along the shorter way, by at most step. */
    public static float approachDegrees(float angle, float target, float step) {
        float diff = degreesDifference(angle, target);
        return approach(angle, angle + diff, step);
    }

    /** Interpolates between two angles along the shorter way. */
    public static float rotLerp(float delta, float from, float to) { return from + delta * wrapDegrees(to - from); }

    public static double square(double v) { return v * v; }
}
