/*
 * Provides easing and yaw helpers. ease is the smootherstep curve 6t^5 - 15t^4 + 10t^3 applied to
 * the input clamped to [0, 1]. angle takes the shortest signed turn: from 350 to 10 it gives a
 * delta of +20, not -340. Results are not wrapped back into 0 to 360.
 */
package com.quararen.removed.filming;

public final class FilmMotion {
	private FilmMotion() {
	}

	public static double ease(double value) {
		value = Math.clamp(value, 0.0, 1.0);
		return value * value * value * (value * (value * 6.0 - 15.0) + 10.0);
	}

	public static float angle(float from, float to, double progress) {
		double delta = ((to - from) % 360.0F + 540.0F) % 360.0F - 180.0F;
		return (float) (from + delta * ease(progress));
	}

	public static float interpolate(float from, float to, double partialTick) {
		// angle with progress 1 yields the unwrapped shortest-turn target, which is then blended
		// linearly by the clamped partial tick.
		return from + (angle(from, to, 1.0) - from) * (float) Math.clamp(partialTick, 0.0, 1.0);
	}

	/** Yaw follower with clamped turn speed and acceleration. */
	public static final class Turn {
		private float position;
		private float velocity;

		public Turn(float initial) {
			this.position = initial;
		}

		public void reset(float yaw) {
			position = yaw;
			velocity = 0.0F;
		}

		/**
		 * Velocity chases 12% of the remaining error, capped at 3.5 degrees per step, and changes
		 * by at most 0.28 per step. For an error of 90 from rest, the desired speed is 3.5, and
		 * velocity reaches it after about 13 steps.
		 */
		public float step(float target) {
			float error = angle(position, target, 1.0) - position;
			float desired = Math.clamp(error * 0.12F, -3.5F, 3.5F);
			velocity += Math.clamp(desired - velocity, -0.28F, 0.28F);
			position += velocity;
			return position;
		}
	}
}
