// Stand-in for Brigadier's Suggestions, written from the mod's calls.
package com.mojang.brigadier.suggestion;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;

import com.mojang.brigadier.context.StringRange;

public class Suggestions {
    private static final Suggestions EMPTY = new Suggestions(StringRange.at(0), List.of());

    private final StringRange range;
    private final List<Suggestion> suggestions;

    public Suggestions(StringRange range, List<Suggestion> suggestions) {
        this.range = range;
        this.suggestions = suggestions;
    }

    public List<Suggestion> getList() {
        return suggestions;
    }

    /**
     * Unlike Brigadier, command is unused and suggestions are never expanded to the merged range,
     * and a lone input is re-sorted here rather than returned as it is.
     */
    public static Suggestions merge(String command, Collection<Suggestions> input) {
        LinkedHashSet<Suggestion> all = new LinkedHashSet<>();
        int start = Integer.MAX_VALUE;
        int end = Integer.MIN_VALUE;
        for (Suggestions suggestions : input) {
            all.addAll(suggestions.getList());
            for (Suggestion suggestion : suggestions.getList()) {
                start = Math.min(start, suggestion.range().start());
                end = Math.max(end, suggestion.range().end());
            }
        }
        if (all.isEmpty()) {
            return EMPTY;
        }
        List<Suggestion> sorted = new ArrayList<>(all);
        sorted.sort(Comparator.comparing(s -> s.text().toLowerCase()));
        return new Suggestions(StringRange.between(start, end), sorted);
    }
}
