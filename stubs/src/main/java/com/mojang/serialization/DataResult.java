// Stand-in for DataFixerUpper's DataResult, written from the mod's calls.
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

/** A value or an error message. */
public final class DataResult<R> {
    private final R value;
    private final String message;

    private DataResult(R value, String message) {
        this.value = value;
        this.message = message;
    }

    public static <R> DataResult<R> success(R value) { return new DataResult<>(value, null); }

    public static <R> DataResult<R> error(Supplier<String> message) { return new DataResult<>(null, message.get()); }

    public Optional<R> result() { return message == null ? Optional.ofNullable(value) : Optional.empty(); }

    public Optional<Error<R>> error() { return message != null ? Optional.of(new Error<>(message)) : Optional.empty(); }

    public R getOrThrow() {
        if (message != null) throw new IllegalStateException(message);
        return value;
    }

    public <T> DataResult<T> map(Function<? super R, ? extends T> f) {
        return message == null ? success(f.apply(value)) : new DataResult<>(null, message);
    }

    @Override
    public String toString() { return message == null ? "DataResult.Success[" + value + "]" : "DataResult.Error['" + message + "']"; }

    public record Error<R>(String message) {
    }
}
