/*
 * Collects readable refusal lines only when created through collecting(). disabled() returns one
 * shared instance whose list is immutable; add never writes to it because each overload checks
 * enabled first.
 */
package com.quararen.removed.event;

import java.util.ArrayList;
import java.util.List;

/**
 * Optional explanation lines for event refusals and target choices. When disabled, nothing is
 * formatted or stored.
 */
public final class EventDiagnostics {

    private static final EventDiagnostics DISABLED = new EventDiagnostics(false);

    private final boolean enabled;
    private final List<String> lines;

    private EventDiagnostics(boolean enabled) {
        this.enabled = enabled;
        this.lines = enabled ? new ArrayList<>() : List.of();
    }

    public static EventDiagnostics disabled() {
        return DISABLED;
    }

    public static EventDiagnostics collecting() {
        return new EventDiagnostics(true);
    }

    public boolean enabled() {
        return enabled;
    }

    public void add(String line) {
        if (enabled && line != null) lines.add(line);
    }

    /**
     * With no arguments Java picks the single-String overload, so such lines are stored literally
     * and not formatted. Here String.format runs only when enabled.
     */
    public void add(String format, Object... args) {
        if (enabled) lines.add(String.format(format, args));
    }

    /**
     * Returns a copy, so callers cannot alter the collected lines.
     */
    public List<String> lines() {
        return List.copyOf(lines);
    }

    public boolean isEmpty() {
        return lines.isEmpty();
    }
}
