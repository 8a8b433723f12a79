package com.quararen.removed.config;

/**
 * Pure decision core for the busy sighting system.
 */
public final class BusySightingPolicy {
  private BusySightingPolicy() {}

  public enum Action {
    /** Keep the manifestation. */
    LINGER,
    /** Withdraw now. */
    WITHDRAW,
    /** End quietly. */
    QUIET_END
  }

  /**
   * Decide what to do with an active manifestation.
   *
   * @param observed      the player has directly witnessed it
   * @param visibleNow    it is currently visible
   * @param distance      distance between player and manifestation, blocks
   * @param age           ticks the sighting has existed
   * @param sinceObserved ticks since it was observed
   * @param hold          the observed-hold duration
   */
  public static Action decide(boolean observed, boolean visibleNow, double distance, int age,
      int sinceObserved, int hold) {
    // Too close: withdraw if it was seen or is visible, otherwise end quietly.
    if (distance < BusySightingDefaults.CLOSE_DISTANCE) {
      // The close check runs first, so a close sighting never lingers, even inside its hold
      // window.
      return observed || visibleNow ? Action.WITHDRAW : Action.QUIET_END;
    }
    // Too far, or unobserved for too long: withdraw if visible, otherwise end quietly.
    if (distance > BusySightingDefaults.SCENE_DISTANCE
        || (!observed && age >= BusySightingDefaults.UNSEEN_TIMEOUT_TICKS)) {
      // The unseen timeout applies only while unobserved. Once observed, only the hold ends it.
      return visibleNow ? Action.WITHDRAW : Action.QUIET_END;
    }
    // Observed: lingers during the hold window, then withdraws.
    if (observed && sinceObserved >= hold) return Action.WITHDRAW;
    return Action.LINGER;
  }
}
