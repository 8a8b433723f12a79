// Stand-in for Minecraft's ClockTimeMarker: a tick within the clock's period (e.g. night at 13000 of 24000).
package net.minecraft.world.clock;

public record ClockTimeMarker(long ticks, long period) {
}
