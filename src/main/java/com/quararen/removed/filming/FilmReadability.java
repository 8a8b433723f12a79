/*
 * Reports whether a subject is framed. It must be in front, have head and feet within ±0.70
 * horizontally and ±0.85 vertically, and have head and feet at least 0.06 apart vertically, which
 * rejects very small subjects.
 */
package com.quararen.removed.filming;

public final class FilmReadability {
	public static final int REQUIRED_TICKS = 40;

	private FilmReadability() {
	}

	public static boolean framed(boolean inFront, double headX, double headY, double feetX, double feetY) {
		return inFront
			&& Math.abs(headX) <= 0.70
			&& Math.abs(feetX) <= 0.70
			&& Math.abs(headY) <= 0.85
			&& Math.abs(feetY) <= 0.85
			&& Math.abs(headY - feetY) >= 0.06;
	}
}
