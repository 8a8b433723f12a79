/*
 * Supplies RGB overlay colors: one fixed color per RejectionReason, a gold-to-teal ramp by rank, a
 * six-stop blue-to-red heat ramp, and helpers to brighten or add alpha. Ramps interpolate each
 * channel linearly between neighboring stops after clamping the input to [0, 1].
 */
package com.quararen.removed.client.debug;

import com.quararen.removed.client.placement.RejectionReason;

import net.minecraft.util.Mth;

/**
 * Shared ramps for 3D dev overlays. Colors are RGB ints; use {@link #withAlpha} to add alpha.
 */
public final class DebugOverlayColors {

    public static final int PICK = 0xFFFFFF;
    public static final int SCORED = 0x2ED9A0;

    private static final int RANK_TOP = 0xFFD11A;
    private static final int RANK_MID = 0x9BFF3A;
    private static final int RANK_LOW = 0x2ED9A0;

    private static final int HEAT_COLD = 0x2A4BFF;
    private static final int HEAT_COOL = 0x00D2FF;
    private static final int HEAT_MILD = 0x2ECC40;
    private static final int HEAT_WARM = 0xFFE119;
    private static final int HEAT_HOT = 0xFF851B;
    private static final int HEAT_PEAK = 0xFF1414;

    private static final int[] HEAT_RAMP = {
        HEAT_COLD,
        HEAT_COOL,
        HEAT_MILD,
        HEAT_WARM,
        HEAT_HOT,
        HEAT_PEAK,
    };

    private DebugOverlayColors() {}

    /**
     * Any reason without its own case falls through to neutral gray.
     */
    public static int forRejection(RejectionReason reason) {
        return switch (reason) {
            case BEHIND_NO_DISCOVERY -> 0xFF5CC8;
            case OUTSIDE_FRUSTUM -> 0xFF9A3C;
            case FULLY_OCCLUDED -> 0x9C5CFF;
            case TOO_CLOSE -> 0xFF3030;
            case TOO_SHALLOW -> 0x5AA0FF;
            case NO_SOLID_SURFACE -> 0x6E6E6E;
            case NO_CLEARANCE -> 0x8B5A2B;
            case INSIDE_ENTITY -> 0xFF80A0;
            case UNDERWATER -> 0x3C6CFF;
            case IN_LAVA -> 0xFF6A00;
            case ABSURD_VERTICAL -> 0x00A0A0;
            case SCORE_TOO_LOW -> 0xFFD54A;
            case UNLOADED -> 0x3A3A3A;
            default -> 0x9E9E9E;
        };
    }

    /** Top-ranked candidates are gold; lower ranks fade toward teal. */
    public static int forRank(int rank, int shortlist) {

        // A shortlist of 0 or 1 returns gold directly, which also avoids dividing by zero in
        // shortlist - 1.
        if (shortlist <= 1) {
            return RANK_TOP;
        }

        // Rank 0 maps to gold and rank shortlist - 1 to teal; rank 1 of 5 gives t = 0.25, halfway
        // from gold to lime.
        double t = Mth.clamp((double) rank / (shortlist - 1), 0.0, 1.0);

        if (t < 0.5) {
            return lerpRgb(RANK_TOP, RANK_MID, t / 0.5);
        }

        return lerpRgb(RANK_MID, RANK_LOW, (t - 0.5) / 0.5);
    }

    /** Cold blue through hot red. */
    public static int forHeat(double normalized) {

        double t = Mth.clamp(normalized, 0.0, 1.0);
        int segments = HEAT_RAMP.length - 1;
        double scaled = t * segments;
        // The cap makes t = 1 use the last segment at fraction 1 instead of indexing past the
        // array; t = 0.5 gives scaled 2.5, so index 2, halfway between green and yellow.
        int index = Math.min(segments - 1, (int) scaled);

        return lerpRgb(HEAT_RAMP[index], HEAT_RAMP[index + 1], scaled - index);
    }

    public static int brighten(int rgb, double amount) {
        return lerpRgb(rgb, 0xFFFFFF, Mth.clamp(amount, 0.0, 1.0));
    }

    public static int withAlpha(int rgb, int alpha) {
        // Alpha goes into the top byte, and the mask drops any high bits already present in rgb.
        return (Mth.clamp(alpha, 0, 255) << 24) | (rgb & 0xFFFFFF);
    }

    private static int lerpRgb(int from, int to, double t) {

        int r = lerpChannel((from >> 16) & 0xFF, (to >> 16) & 0xFF, t);
        int g = lerpChannel((from >> 8) & 0xFF, (to >> 8) & 0xFF, t);
        int b = lerpChannel(from & 0xFF, to & 0xFF, t);

        return (r << 16) | (g << 8) | b;
    }

    private static int lerpChannel(int from, int to, double t) {
        // Rounds to the nearest channel value, then clamps to 0..255.
        return Mth.clamp((int) Math.round(from + (to - from) * t), 0, 255);
    }
}
