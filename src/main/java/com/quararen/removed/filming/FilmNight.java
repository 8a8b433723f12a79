/*
 * Moves the dimension's default clock to its night marker and stores the tick difference, so
 * restore can shift back by the same amount. begin does nothing once a clock is held, or when
 * there is no default clock or the move is refused. Because restore adds the offset to the current
 * time, time that passed in between is kept. For example, if the clock goes from 1000 to 13000,
 * the offset is -12000, and restoring at 13500 gives 1500.
 */
package com.quararen.removed.filming;

import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.clock.ClockTimeMarkers;
import net.minecraft.world.clock.WorldClock;

final class FilmNight {
	private final ServerLevel level;
	private Holder<WorldClock> clock;
	private long offset;

	FilmNight(ServerLevel level) {
		this.level = level;
	}

	void begin() {
		if (clock != null) return;
		level.dimensionType().defaultClock().ifPresent(value -> {
			long before = level.clockManager().getTotalTicks(value);
			if (level.clockManager().moveToTimeMarker(value, ClockTimeMarkers.NIGHT)) {
				clock = value;
				offset = before - level.clockManager().getTotalTicks(value);
			}
		});
	}

	void restore() {
		if (clock == null) return;
		level.clockManager().setTotalTicks(clock, level.clockManager().getTotalTicks(clock) + offset);
		clock = null;
	}
}
