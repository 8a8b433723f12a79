package com.quararen.removed.config;

/**
 * Distance model for placing a manifestation: an ideal distance that moves with
 * tension, and a score for candidate distances against a soft band.
 */
public record DistanceProfile(
		// distance preferred at low and at high tension
		double idealCalm, double idealHigh,
		// soft bounds of the distance band
		double softMin, double softMax,
		// fractional jitter applied to the ideal
		double noiseFraction,
		// blocks past a soft bound over which the score falls away
		double falloffWidth,
		// how strongly distance from the ideal lowers the score
		double inBandBias
) {

	/**
	 * The preferred distance for the given tension, interpolated from
	 * {@code idealCalm} to {@code idealHigh}, jittered by {@code noiseFraction}
	 * scaled with {@code noiseUnit} and clamped into the soft bounds.
	 *
	 * @param tension   0..1; clamped
	 * @param noiseUnit -1..1; clamped, {@code 0} for no jitter
	 */
	public double idealForTension(double tension, double noiseUnit) {
		double t = tension < 0.0 ? 0.0 : Math.min(1.0, tension);
		// For example, idealCalm 20, idealHigh 40 and tension 0.25 give 25.
		double ideal = idealCalm + (idealHigh - idealCalm) * t;
		// The jitter is multiplicative: noiseFraction 0.1 with noiseUnit -1 turns 25 into 22.5.
		if (noiseFraction > 0.0 && noiseUnit != 0.0) {
			// noiseUnit in [-1,1]; contained within +/-noiseFraction of the ideal
			ideal *= 1.0 + Math.max(-1.0, Math.min(1.0, noiseUnit)) * noiseFraction;
		}
		// Clamping after the jitter keeps noise from pushing the ideal past a soft bound.
		return clampToBand(ideal);
	}

	/**
	 * Score for a candidate distance against a target {@code ideal}, in [0,1].
	 * Inside [softMin,softMax] it drops with the distance from {@code ideal},
	 * weighted by {@code inBandBias}; outside it starts at {@code 1 - inBandBias}
	 * and falls over {@code falloffWidth} blocks past the nearer bound.
	 */
	public double scoreDistance(double distance, double ideal) {
		if (distance >= softMin && distance <= softMax) {
			// The span is floored at 1 block, so coinciding bounds do not divide by zero.
			double span = Math.max(1.0, softMax - softMin);
			// For example, softMin 10, softMax 30, ideal 20, bias 0.5 and distance 26 give a pull
			// of 0.15, so the score is 0.85.
			double pull = inBandBias * Math.abs(distance - ideal) / span;
			return clamp01(1.0 - pull);
		}
		double edge = distance < softMin ? softMin : softMax;
		double delta = Math.abs(distance - edge);
		double floorAtEdge = clamp01(1.0 - inBandBias);
		// For example, bias 0.5, falloffWidth 10 and a distance 5 past softMax give 0.5 - 0.5 = 0.
		return clamp01(floorAtEdge - delta / Math.max(1.0, falloffWidth));
	}

	/** Clamp a distance into the soft bounds. */
	private double clampToBand(double d) {
		if (d < softMin) return softMin;
		return Math.min(d, softMax);
	}

	private static double clamp01(double v) {
		if (v < 0.0) return 0.0;
		return Math.min(1.0, v);
	}
}
