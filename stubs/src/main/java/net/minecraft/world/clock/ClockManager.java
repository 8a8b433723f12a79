// Stand-in for Minecraft's (server) clock manager: total ticks per clock, advanced once per level tick.
package net.minecraft.world.clock;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;

public final class ClockManager {
    private final Map<WorldClock, Long> totals = new HashMap<>();

    public long getTotalTicks(Holder<WorldClock> clock) {
        return totals.getOrDefault(clock.value(), 0L);
    }

    public void setTotalTicks(Holder<WorldClock> clock, long ticks) {
        totals.put(clock.value(), ticks);
    }

    /** Moves the clock forward to the next time the marker comes round; false if the clock has no such marker. */
    public boolean moveToTimeMarker(Holder<WorldClock> clock, ResourceKey<ClockTimeMarker> key) {
        ClockTimeMarker marker = clock.value().markers().get(key);
        if (marker == null) return false;
        long now = getTotalTicks(clock);
        long target = now - Math.floorMod(now, marker.period()) + marker.ticks();
        if (target < now) target += marker.period();
        setTotalTicks(clock, target);
        return true;
    }

    public void tick(Holder<WorldClock> clock) {
        setTotalTicks(clock, getTotalTicks(clock) + 1);
    }
}
