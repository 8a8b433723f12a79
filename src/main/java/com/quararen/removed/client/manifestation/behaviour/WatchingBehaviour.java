/*
 * Drives a manifestation that stands and watches the player, choosing an ending or a departure
 * from how it is being observed. tick initialises the pose if needed, then dispatches on the
 * body's kind: sky hover, window, water surface or land. Each path updates the shared
 * ActiveSighting through recordObservation, which TreeCrossingBehaviour also calls. After that,
 * the path checks proximity, look-away, lost line of sight, the sighting's auto-departure age and
 * the lifetime cap.
 */
package com.quararen.removed.client.manifestation.behaviour;

import com.quararen.removed.QuaraRenRemoved;
import com.quararen.removed.client.manifestation.ActiveSighting;
import com.quararen.removed.client.manifestation.HerobrineManifestation;
import com.quararen.removed.client.manifestation.ManifestationState;
import com.quararen.removed.client.manifestation.Observation;

/** Idle watching: waits for the player to react. */
public final class WatchingBehaviour implements SightingBehaviour {
    /**
     * Half of this value, 2400 ticks, is the soft cap; the full value bounds how long a still-seen
     * watcher may keep departing rather than end outright.
     */
    private static final int LIFETIME_HARD_CAP_TICKS = 4800; // 4 min absolute hard cap

    @Override
    public ManifestationState state() {
        return ManifestationState.WATCHING;
    }

    @Override
    public void enter(BehaviourContext ctx) {
        HerobrineManifestation body = ctx.manifestation();
        body.setState(ManifestationState.WATCHING);

        if (!body.behaviourReady()) {
            PoseSupport.initialise(body, ctx.minecraft());
        }
    }

    @Override
    public TickResult tick(BehaviourContext ctx) {
        HerobrineManifestation body = ctx.manifestation();

        if (!body.behaviourReady()) {
            // If the body is still not ready after enter, initialisation is retried each tick and
            // all other logic waits.
            PoseSupport.initialise(body, ctx.minecraft());
            return TickResult.stay(this);
        }

        PoseSupport.tickShared(body, ctx.player());

        // Sky watchers are checked first and use the hover pose instead of the watching pose.
        if (body.isSkyWatcher()) {
            PoseSupport.tickSkyHoverPose(body, ctx.player());
            return tickSky(ctx);
        }

        PoseSupport.tickWatchingPose(body, ctx.player());

        if (body.isWindowWatcher()) return tickWindow(ctx);
        if (body.isWaterSurface()) return tickWater(ctx);
        return tickLand(ctx);
    }

    // ── Sky hovering ─────────────────────────────────────────────────────────

    private TickResult tickSky(BehaviourContext ctx) {
        ActiveSighting sighting = ctx.sighting();
        // Without a sighting there is no age or unseen count, so a sky watcher simply stays.
        if (sighting == null) return TickResult.stay(this);
        recordObservation(sighting, ctx.observation());

        // A sighting never marked likely observed ends as missed after 500 unseen ticks.
        if (!sighting.likelyObserved() && sighting.unseenTicks() >= 500) {
            return TickResult.end(false, "missed");
        }

        // Abort if the player closes in, horizontally or overall.
        double dx = ctx.player().getX() - ctx.manifestation().x();
        double dz = ctx.player().getZ() - ctx.manifestation().z();
        double horiz = Math.hypot(dx, dz);
        // Either check triggers: a player 10 blocks away horizontally but 25 blocks away in 3D
        // still causes a fly-away.
        if (horiz < 8.0 || ctx.distance() < 26.0) {
            QuaraRenRemoved.LOGGER.debug("Sighting {} sky abort: player closed to horiz={} 3d={}",
                    sighting.manifestationId(), String.format("%.1f", horiz), String.format("%.1f", ctx.distance()));
            return TickResult.become(new FlyAwayBehaviour());
        }

        if (sighting.ageTicks() >= sighting.autoDepartureTicks()) {
            return TickResult.become(new FlyAwayBehaviour());
        }
        // Whichever comes first, the sighting's own departure age or 2400 ticks, sends the sky
        // watcher away.
        if (sighting.ageTicks() >= LIFETIME_HARD_CAP_TICKS / 2) { // ~2 min
            return TickResult.become(new FlyAwayBehaviour());
        }

        return TickResult.stay(this);
    }

    private TickResult tickWater(BehaviourContext ctx) {
        HerobrineManifestation body = ctx.manifestation();
        // A sinking body takes the same exit as a close player.
        boolean tooClose = ctx.distance() < 22.0 || body.isSinking();

        if (tooClose) {
            if (ctx.tracked() && ctx.sighting() != null) {
                QuaraRenRemoved.LOGGER.debug("Sighting {} water abort: player closed to {}",
                        ctx.sighting().manifestationId(), String.format("%.1f", ctx.distance()));
            }
            return TickResult.become(new SinkBehaviour());
        }
        ActiveSighting sighting = ctx.sighting();
        if (sighting == null) {
            // An untracked water watcher leaves only when shouldWithdraw says so.
            if (PoseSupport.shouldWithdraw(body, ctx.player())) return TickResult.become(new SinkBehaviour());
            return TickResult.stay(this);
        }
        return tickTrackedWatching(ctx, true);
    }

    private TickResult tickWindow(BehaviourContext ctx) {
        ActiveSighting sighting = ctx.sighting();
        if (sighting == null) return TickResult.stay(this);
        recordObservation(sighting, ctx.observation());

        if (!sighting.likelyObserved() && sighting.unseenTicks() >= 500) {
            QuaraRenRemoved.LOGGER.debug("Sighting {} ended: window missed / never observed", sighting.manifestationId());
            return TickResult.end(false, "missed");
        }

        // A window watcher departs on the first tick it is likely observed: a floating one retreats
        // into the wall, the others sidestep.
        if (sighting.likelyObserved()) {
            return TickResult.become(Departures.of(ctx.manifestation()));
        }
        return TickResult.stay(this);
    }

    private TickResult tickLand(BehaviourContext ctx) {
        HerobrineManifestation body = ctx.manifestation();
        ActiveSighting sighting = ctx.sighting();

        // Untracked or already observed land watchers get the proximity and withdraw checks first;
        // an unobserved tracked one goes straight to tracked watching.
        if (sighting == null || sighting.likelyObserved()) {
            if (ctx.distance() < 3.5) return TickResult.become(new LandWithdrawalBehaviour());
            if (PoseSupport.shouldWithdraw(body, ctx.player())) return TickResult.become(new LandWithdrawalBehaviour());
            if (sighting == null) return TickResult.stay(this);
        }
        return tickTrackedWatching(ctx, false);
    }

    /**
     * Callers reach this only with a non-null sighting. The water flag swaps outright endings for
     * a sink behaviour.
     */
    private TickResult tickTrackedWatching(BehaviourContext ctx, boolean water) {
        ActiveSighting sighting = ctx.sighting();
        Observation obs = ctx.observation();
        HerobrineManifestation body = ctx.manifestation();

        recordObservation(sighting, obs);

        if (!sighting.likelyObserved() && sighting.unseenTicks() >= 500) {
            if (water) return TickResult.become(new SinkBehaviour());
            QuaraRenRemoved.LOGGER.debug("Sighting {} ended: missed / never observed", sighting.manifestationId());
            return TickResult.end(false, "missed");
        }

        if (!water && sighting.likelyObserved() && PoseSupport.shouldWithdraw(body, ctx.player())) {
            return TickResult.become(new LandWithdrawalBehaviour());
        }

        // Observation-aware ending.
        if (sighting.likelyObserved()) {
            // Counts consecutive off-screen ticks after observation; recordObservation also clears
            // it on any seen tick.
            sighting.setLookAwayTicks(obs.onScreen() ? 0 : sighting.lookAwayTicks() + 1);
            if (sighting.lookAwayTicks() >= 4) {
                if (water) return TickResult.become(new SinkBehaviour());
                QuaraRenRemoved.LOGGER.debug("Sighting {} ended: looked away after observation", sighting.manifestationId());
                return TickResult.end(true, "looked_away");
            }
            if (!obs.seen()) {
                // Only ticks that are not seen reach this; a tick with line of sight resets the
                // count, and four consecutive ticks without it end the sighting.
                sighting.setLosLostTicks(obs.lineOfSight() ? 0 : sighting.losLostTicks() + 1);
                if (sighting.losLostTicks() >= 4) {
                    if (water) return TickResult.become(new SinkBehaviour());
                    QuaraRenRemoved.LOGGER.debug("Sighting {} ended: LOS lost after observation", sighting.manifestationId());
                    return TickResult.end(true, "los_lost");
                }
            }
        }

        // Auto-departure at the sighting's target age.
        if (sighting.ageTicks() >= sighting.autoDepartureTicks()) {
            QuaraRenRemoved.LOGGER.debug("Sighting {} auto-departure at {} ticks — {}",
                    sighting.manifestationId(), sighting.autoDepartureTicks(), water ? "sinking" : "walking away");
            return TickResult.become(Departures.of(body));
        }

        // Lifetime cap: depart while still seen, otherwise end outright.
        if (sighting.ageTicks() >= LIFETIME_HARD_CAP_TICKS / 2) {
            if (obs.seen() && sighting.ageTicks() < LIFETIME_HARD_CAP_TICKS) {
                return TickResult.become(Departures.of(body));
            }
            QuaraRenRemoved.LOGGER.debug("Sighting {} ended: max lifetime", sighting.manifestationId());
            return TickResult.end(sighting.likelyObserved(), "max_lifetime");
        }

        return TickResult.stay(this);
    }

    /**
     * Four consecutive seen ticks set likelyObserved, and any unseen tick resets the streak to
     * zero. Once set, likelyObserved is never cleared here, and each further seen tick with a
     * streak of four or more clears the unseen count again.
     */
    static void recordObservation(ActiveSighting sighting, Observation obs) {
        if (obs.seen()) {
            sighting.markVisibleThisTick();
            sighting.setObservationStreak(sighting.observationStreak() + 1);
            sighting.setLookAwayTicks(0);
            sighting.setLosLostTicks(0);
            if (sighting.observationStreak() >= 4) {
                sighting.clearUnseen();
                if (!sighting.likelyObserved()) {
                    sighting.setLikelyObserved(true);
                    QuaraRenRemoved.LOGGER.debug("Sighting {} probably observed", sighting.manifestationId());
                }
            }
        } else {
            sighting.markUnseenThisTick();
            sighting.setObservationStreak(0);
        }
    }
}
