package com.quararen.removed.event;

import java.util.List;

/**
 * A small sequence of steps run one after another, each after its own delay.
 */
public interface BeatBundle {

	String id();

	/**
	 * The family recorded for this bundle as a whole, independent of what its
	 * individual steps do.
	 */
	BeatFamily recordFamily();

	/**
	 * Eligibility gate for the target player's current situation, same semantics
	 * as {@link HerobrineEvent#canRun(EventContext)}.
	 */
	boolean canRun(EventContext context);

	/**
	 * Relative selection weight, same semantics as
	 * {@link HerobrineEvent#weight(EventContext)}.
	 */
	double weight(EventContext context);

	/**
	 * The steps, in the order they run.
	 */
	List<BundleStep> steps();

	/**
	 * One step of a bundle: a delay, then an action.
	 */
	interface BundleStep {

		/** Delay, in server ticks, before this step runs. */
		long delayTicks();

		/** Runs this step and reports how the bundle should proceed. */
		StepOutcome run(EventContext context);
	}

	/**
	 * What happened when a step was asked to run.
	 */
	enum StepOutcome {
		/** The step ran; advance. */
		CONTINUE,
		/** The step had nothing to do this time. */
		SKIP,
		/** The step failed; stop the bundle. */
		ABORT
	}
}
