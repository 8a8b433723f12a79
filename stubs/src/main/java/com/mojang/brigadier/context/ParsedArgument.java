// Stand-in for Brigadier's ParsedArgument, written from the mod's calls.
package com.mojang.brigadier.context;

public record ParsedArgument<S, T>(StringRange range, T result) {
    public T getResult() {
        return result;
    }
}
