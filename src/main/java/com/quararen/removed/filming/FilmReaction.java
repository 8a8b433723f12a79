/*
 * Builds a 58-tick yaw reaction. The view whips to 4 degrees past focus on the given side, settles
 * back, glances 65% of the way toward trail, and returns. It then holds on focus through tick 42
 * and whips to trail over the final 16 ticks.
 */
package com.quararen.removed.filming;

public final class FilmReaction {
	/**
	 * 16 + 12 + 14 = 42; adding the 16-tick exit whip gives DURATION.
	 */
	public static final int FREEZE_TICKS = 16 + 12 + 14;
	public static final int DURATION = 58;

	private FilmReaction() {
	}

	private static float whip(float from, float to, double progress) {
		progress = Math.clamp(progress, 0.0, 1.0);
		// The progress is eased out cubically, so p = 0.5 becomes 0.875 before interpolation.
		return FilmMotion.interpolate(from, to, 1.0 - Math.pow(1.0 - progress, 3.0));
	}

	public static float yaw(float from, float focus, float trail, int side, int age) {
		// The sign of side chooses the overshoot direction. For example, focus 90 with side 1
		// gives 94.
		float overshoot = focus + side * 4.0F;
		float away = FilmMotion.interpolate(focus, trail, 0.65);
		if (age <= 6) return whip(from, overshoot, age / 6.0);
		if (age <= 10) return whip(overshoot, focus, (age - 6) / 4.0);
		if (age <= 16) return whip(focus, away, (age - 10) / 6.0);
		if (age <= 22) return whip(away, focus, (age - 16) / 6.0);
		if (age <= FREEZE_TICKS) return focus;
		return whip(focus, trail, (age - FREEZE_TICKS) / 16.0);
	}
}
