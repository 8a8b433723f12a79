package com.quararen.removed.client.manifestation.behaviour;

import com.quararen.removed.QuaraRenRemoved;
import com.quararen.removed.client.manifestation.ActiveSighting;
import com.quararen.removed.client.manifestation.HerobrineManifestation;
import com.quararen.removed.client.manifestation.ManifestationState;
import com.quararen.removed.client.manifestation.Observation;

/** Idle watching: waits for the player to react. */
public final class WatchingBehaviour implements SightingBehaviour {
    private static final int LIFETIME_HARD_CAP_TICKS = 4800; // 4 min absolute hard cap

    @Override
    public ManifestationState state() {
        return ManifestationState.WATCHING;
    }

    @Override
    public void enter(BehaviourContext ctx) {
        HerobrineManifestation m = ctx.manifestation();
        m.setState(ManifestationState.WATCHING);

        // If initialisation is not finished here, tick keeps retrying it.
        if (!m.behaviourReady()) {
            PoseSupport.initialise(m, ctx.minecraft());
        }
    }

    @Override
    public TickResult tick(BehaviourContext ctx) {
        HerobrineManifestation m = ctx.manifestation();

        if (!m.behaviourReady()) {
            PoseSupport.initialise(m, ctx.minecraft());
            // The tick that initialises makes no other checks.
            return TickResult.stay(this);
        }

        PoseSupport.tickShared(m, ctx.player());

        // Sky watchers skip the ground watching pose and use the hover pose.
        if (m.isSkyWatcher()) {
            PoseSupport.tickSkyHoverPose(m, ctx.player());
            return tickSky(ctx);
        }

        PoseSupport.tickWatchingPose(m, ctx.player());

        if (m.isWindowWatcher()) return tickWindow(ctx);
        if (m.isWaterSurface()) return tickWater(ctx);
        return tickLand(ctx);
    }

    // ── Sky hovering ─────────────────────────────────────────────────────────

    private TickResult tickSky(BehaviourContext ctx) {
        ActiveSighting sighting = ctx.sighting();
        if (sighting == null) return TickResult.stay(this);
        recordObservation(sighting, ctx.observation());

        // A sighting that was never likely observed ends as missed after 500 unseen ticks.
        if (!sighting.likelyObserved() && sighting.unseenTicks() >= 500) {
            return TickResult.end(false, "missed");
        }

        // Abort if the player closes in, horizontally or overall.
        double dx = ctx.player().getX() - ctx.manifestation().x();
        double dz = ctx.player().getZ() - ctx.manifestation().z();
        double horiz = Math.hypot(dx, dz);
        // Either closeness test triggers the abort: under 8 blocks horizontally or under 26 blocks
        // in 3D.
        if (horiz < 8.0 || ctx.distance() < 26.0) {
            QuaraRenRemoved.LOGGER.debug("Sighting {} sky abort: player closed to horiz={} 3d={}",
                    sighting.manifestationId(), String.format("%.1f", horiz), String.format("%.1f", ctx.distance()));
            return TickResult.become(new FlyAwayBehaviour());
        }

        if (sighting.ageTicks() >= sighting.autoDepartureTicks()) {
            return TickResult.become(new FlyAwayBehaviour());
        }
        // Sky sightings leave at 2400 ticks whether seen or not.
        if (sighting.ageTicks() >= LIFETIME_HARD_CAP_TICKS / 2) { // ~2 min
            return TickResult.become(new FlyAwayBehaviour());
        }

        return TickResult.stay(this);
    }

    private TickResult tickWater(BehaviourContext ctx) {
        HerobrineManifestation m = ctx.manifestation();
        // Sinking counts as too close, so a sinking body always moves to SinkBehaviour.
        boolean tooClose = ctx.distance() < 22.0 || m.isSinking();

        if (tooClose) {
            if (ctx.tracked() && ctx.sighting() != null) {
                QuaraRenRemoved.LOGGER.debug("Sighting {} water abort: player closed to {}",
                        ctx.sighting().manifestationId(), String.format("%.1f", ctx.distance()));
            }
            return TickResult.become(new SinkBehaviour());
        }
        ActiveSighting s = ctx.sighting();
        if (s == null) {
            if (PoseSupport.shouldWithdraw(m, ctx.player())) return TickResult.become(new SinkBehaviour());
            return TickResult.stay(this);
        }
        return tickTrackedWatching(ctx, true);
    }

    private TickResult tickWindow(BehaviourContext ctx) {
        ActiveSighting s = ctx.sighting();
        if (s == null) return TickResult.stay(this);
        recordObservation(s, ctx.observation());

        if (!s.likelyObserved() && s.unseenTicks() >= 500) {
            QuaraRenRemoved.LOGGER.debug("Sighting {} ended: window missed / never observed", s.manifestationId());
            return TickResult.end(false, "missed");
        }

        // A window watcher departs on the first tick it is likely observed: a floating one retreats
        // into the wall, the others sidestep.
        if (s.likelyObserved()) {
            return TickResult.become(Departures.of(ctx.manifestation()));
        }
        return TickResult.stay(this);
    }

    private TickResult tickLand(BehaviourContext ctx) {
        HerobrineManifestation m = ctx.manifestation();
        ActiveSighting s = ctx.sighting();

        // Withdrawal checks apply only when untracked or already observed. A tracked but
        // unobserved land watcher stays put even when close.
        if (s == null || s.likelyObserved()) {
            if (ctx.distance() < 3.5) return TickResult.become(new LandWithdrawalBehaviour());
            if (PoseSupport.shouldWithdraw(m, ctx.player())) return TickResult.become(new LandWithdrawalBehaviour());
            if (s == null) return TickResult.stay(this);
        }
        return tickTrackedWatching(ctx, false);
    }

    private TickResult tickTrackedWatching(BehaviourContext ctx, boolean water) {
        ActiveSighting s = ctx.sighting();
        Observation obs = ctx.observation();
        HerobrineManifestation m = ctx.manifestation();

        recordObservation(s, obs);

        if (!s.likelyObserved() && s.unseenTicks() >= 500) {
            // Water watchers never end outright here; they sink instead.
            if (water) return TickResult.become(new SinkBehaviour());
            QuaraRenRemoved.LOGGER.debug("Sighting {} ended: missed / never observed", s.manifestationId());
            return TickResult.end(false, "missed");
        }

        if (!water && s.likelyObserved() && PoseSupport.shouldWithdraw(m, ctx.player())) {
            return TickResult.become(new LandWithdrawalBehaviour());
        }

        // Observation-aware ending.
        if (s.likelyObserved()) {
            // Needs 4 consecutive off-screen ticks. recordObservation also zeroes this on any seen
            // tick.
            s.setLookAwayTicks(obs.onScreen() ? 0 : s.lookAwayTicks() + 1);
            if (s.lookAwayTicks() >= 4) {
                if (water) return TickResult.become(new SinkBehaviour());
                QuaraRenRemoved.LOGGER.debug("Sighting {} ended: looked away after observation", s.manifestationId());
                return TickResult.end(true, "looked_away");
            }
            // The line-of-sight counter only advances on unseen ticks and resets as soon as line
            // of sight returns.
            if (!obs.seen()) {
                s.setLosLostTicks(obs.lineOfSight() ? 0 : s.losLostTicks() + 1);
                if (s.losLostTicks() >= 4) {
                    if (water) return TickResult.become(new SinkBehaviour());
                    QuaraRenRemoved.LOGGER.debug("Sighting {} ended: LOS lost after observation", s.manifestationId());
                    return TickResult.end(true, "los_lost");
                }
            }
        }

        // Auto-departure at the sighting's target age.
        if (s.ageTicks() >= s.autoDepartureTicks()) {
            QuaraRenRemoved.LOGGER.debug("Sighting {} auto-departure at {} ticks — {}",
                    s.manifestationId(), s.autoDepartureTicks(), water ? "sinking" : "walking away");
            return TickResult.become(Departures.of(m));
        }

        // Lifetime cap: depart while still seen, otherwise end outright.
        if (s.ageTicks() >= LIFETIME_HARD_CAP_TICKS / 2) {
            if (obs.seen() && s.ageTicks() < LIFETIME_HARD_CAP_TICKS) {
                return TickResult.become(Departures.of(m));
            }
            QuaraRenRemoved.LOGGER.debug("Sighting {} ended: max lifetime", s.manifestationId());
            return TickResult.end(s.likelyObserved(), "max_lifetime");
        }

        return TickResult.stay(this);
    }

    /**
     * Four consecutive seen ticks set likelyObserved. Nothing here clears it again, while an
     * unseen tick resets the streak. From then on, each seen tick also clears the unseen count.
     */
    static void recordObservation(ActiveSighting s, Observation obs) {
        if (obs.seen()) {
            s.markVisibleThisTick();
            s.setObservationStreak(s.observationStreak() + 1);
            s.setLookAwayTicks(0);
            s.setLosLostTicks(0);
            if (s.observationStreak() >= 4) {
                s.clearUnseen();
                if (!s.likelyObserved()) {
                    s.setLikelyObserved(true);
                    QuaraRenRemoved.LOGGER.debug("Sighting {} probably observed", s.manifestationId());
                }
            }
        } else {
            s.markUnseenThisTick();
            s.setObservationStreak(0);
        }
    }
}
