package com.quararen.removed.client.manifestation.behaviour;

import com.quararen.removed.client.manifestation.HerobrineManifestation;
import com.quararen.removed.world.WindowFloatExit;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

/**
 * Factory for departure behaviours:
 *
 * <ul>
 *   <li>a sky watcher flies away ({@link FlyAwayBehaviour}),</li>
 *   <li>a window watcher still floating at window height retreats into the wall
 *       ({@link FloatingWindowDeparture}), otherwise it sidesteps ({@link SidestepBehaviour}),</li>
 *   <li>a figure on the water surface sinks ({@link SinkBehaviour}),</li>
 *   <li>everything else withdraws along the ground ({@link LandWithdrawalBehaviour}).</li>
 * </ul>
 */
public final class Departures {

    private Departures() {
    }

    /**
     * Picks the departure behaviour for this manifestation.
     */
    public static SightingBehaviour of(final HerobrineManifestation manifestation) {
        // Order matters: the checks run sky, window, water, then land, so a manifestation that
        // matches several kinds takes the first one.
        if (manifestation.isSkyWatcher()) {
            return new FlyAwayBehaviour();
        }
        if (manifestation.isWindowWatcher()) {
            Minecraft mc = Minecraft.getInstance();
            ClientLevel level = mc.level;
            // With no client level loaded, the floating test cannot run, so the window watcher
            // sidesteps instead.
            if (level != null && WindowFloatExit.floating(level, manifestation.position())) {
                return new FloatingWindowDeparture();
            }
            return new SidestepBehaviour();
        }
        if (manifestation.isWaterSurface()) {
            return new SinkBehaviour();
        }
        return new LandWithdrawalBehaviour();
    }
}
