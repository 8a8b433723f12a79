/*
 * Runs a two-step phenomenon bundle for one target. canRun refuses when the target is spectating
 * or asleep, when the director reports the target underground, when memory tension is below 0.40,
 * or when SightingTargeting disallows an ambiguous sighting, and it records a reason for each
 * refusal. steps returns an immediate ambient-unease cue and then, 80 ticks later, a climax. Both
 * steps go through runBeat, which looks the beat up in EventCatalogue and checks that beat's own
 * canRun before announcing and executing it.
 */
package com.quararen.removed.event.bundle;

import com.quararen.removed.debug.DirectorNotifications;
import com.quararen.removed.director.EventCatalogue;
import com.quararen.removed.event.BeatBundle;
import com.quararen.removed.event.BeatFamily;
import com.quararen.removed.event.EventContext;
import com.quararen.removed.event.HerobrineEvent;
import com.quararen.removed.multiplayer.SightingTargeting;

import java.util.List;
import java.util.Optional;

/**
 * Ambient unease cue followed by a phenomenon climax (house examining, sky watcher or water sighting).
 */
public final class DuskVisitationBundle implements BeatBundle {
	public static final String ID = "dusk_visitation";

	/**
	 * Gap between the cue and the climax; at the standard 20 ticks per second this is four
	 * seconds.
	 */
	private static final long CLIMAX_DELAY_TICKS = 80L;
	/**
	 * This is lower than the 0.50 the climax checks again. A bundle admitted at tension 0.45
	 * therefore aborts at the climax unless tension reaches 0.50 during the delay.
	 */
	private static final double START_TENSION = 0.40;
	private static final double BASE_WEIGHT = 0.25;

	@Override
	public String id() {
		return ID;
	}

	@Override
	public BeatFamily recordFamily() {
		return BeatFamily.PHENOMENON;
	}

	@Override
	public boolean canRun(EventContext context) {
		if (context.target().isSpectator() || context.target().isSleeping()) {
			context.diagnostics().add("target is spectating or asleep");
			return false;
		}
		if (context.director().underground()) {
			context.diagnostics().add("target underground — no sky/water phenomenon site");
			return false;
		}
		if (context.memory().tension() < START_TENSION) {
			context.diagnostics().add("tension %.2f below bundle start %.2f", context.memory().tension(), START_TENSION);
			return false;
		}
		if (!SightingTargeting.allowAmbiguousSighting(context)) {
			SightingTargeting.explainAmbiguousRefusal(context);
			return false;
		}
		return true;
	}

	@Override
	public double weight(EventContext context) {
		// The weight is fixed and ignores the context.
		return BASE_WEIGHT;
	}

	@Override
	public List<BundleStep> steps() {
		return List.of(ambientCue(), phenomenonClimax());
	}

	private static BundleStep ambientCue() {
		return new BundleStep() {
			@Override
			public long delayTicks() {
				return 0;
			}

			@Override
			public StepOutcome run(EventContext context) {
				// ABORT is returned whenever the ambient beat is missing, refuses, or fails to
				// execute.
				return runBeat(context, "ambient_unease") ? StepOutcome.CONTINUE : StepOutcome.ABORT;
			}
		};
	}

	private static BundleStep phenomenonClimax() {
		return new BundleStep() {
			@Override
			public long delayTicks() {
				return CLIMAX_DELAY_TICKS;
			}

			@Override
			public StepOutcome run(EventContext context) {
				// Tension is read again because the climax runs 80 ticks after canRun passed.
				if (context.memory().tension() < 0.50) {
					return StepOutcome.ABORT;
				}
				// At night this prefers night_sky_watcher; otherwise it prefers water_sighting,
				// and the other beat becomes the fallback. In daytime, for example, water_sighting
				// is tried first and night_sky_watcher second.
				String preferred = context.director().night() ? "night_sky_watcher" : "water_sighting";
				// Because of the short circuit, house_examining is attempted only while
				// returningHome is set. If it refuses or fails, the sky and water beats are still
				// tried.
				if (context.director().returningHome() && runBeat(context, "house_examining")) {
					return StepOutcome.CONTINUE;
				}
				String fallback = preferred.equals("water_sighting") ? "night_sky_watcher" : "water_sighting";
				if (runBeat(context, preferred) || runBeat(context, fallback)) {
					return StepOutcome.CONTINUE;
				}
				return StepOutcome.ABORT;
			}
		};
	}

	/**
	 * Returns false without any announcement when the id is not in the catalogue or the beat
	 * refuses. Otherwise it announces "attempting" before execution and "quiet abort:" when
	 * execute returns false.
	 */
	private static boolean runBeat(EventContext context, String beatId) {
		Optional<HerobrineEvent> beat = EventCatalogue.findById(beatId);
		if (beat.isEmpty() || !beat.get().canRun(context)) {
			return false;
		}
		DirectorNotifications.announce(context.target(), beatId, "attempting");
		boolean ran = beat.get().execute(context);
		if (!ran) {
			DirectorNotifications.announce(context.target(), beatId, "quiet abort:");
		}
		return ran;
	}
}
