/*
 * Defines a two-way codec over a buffer type B: encode writes a value and decode reads one back,
 * and both must handle the same bytes in the same order. Codecs are built with of from a writer
 * and a reader. The composite overloads combine them field by field, and apply reshapes one by
 * passing it to a transform such as ByteBufCodecs.list. The Factory interfaces give composite a
 * constructor shape for two to six fields.
 */
package com.quararen.removed.compat;

import java.util.function.BiConsumer;
import java.util.function.Function;

public interface StreamCodec<B, T> {
    T decode(B buffer);

    void encode(B buffer, T value);

    /**
     * Wraps the pair in an anonymous codec whose decode and encode forward straight to reader and
     * writer, with no checks of their own.
     */
    static <B, T> StreamCodec<B, T> of(BiConsumer<B, T> writer, Function<B, T> reader) {
        return new StreamCodec<>() {
            @Override
            public T decode(B buffer) {
                return reader.apply(buffer);
            }

            @Override
            public void encode(B buffer, T value) {
                writer.accept(buffer, value);
            }
        };
    }

    /**
     * Lets a transform be chained onto a codec; for example, codec.apply(ByteBufCodecs.list(16))
     * yields a codec for lists of at most 16 elements.
     */
    default <R> StreamCodec<B, R> apply(Function<StreamCodec<B, T>, StreamCodec<B, R>> operation) {
        return operation.apply(this);
    }

    /**
     * Single-field form: encode writes the field that g0 extracts, and decode passes the decoded
     * field to constructor. The ? super B bound lets a codec written for a wider buffer type serve
     * here.
     */
    static <B, A0, T> StreamCodec<B, T> composite(StreamCodec<? super B, A0> c0, Function<T, A0> g0, Function<A0, T> constructor) {
        return StreamCodec.of(
            (buffer, value) -> c0.encode(buffer, g0.apply(value)),
            buffer -> constructor.apply(c0.decode(buffer))
        );
    }

    /**
     * Fields are written in parameter order, and Java evaluates the constructor arguments left to
     * right, so decode reads c0 before c1, matching the writes. For a pair (3, 5) the buffer holds
     * 3 then 5, and decode passes 3 as first and 5 as second. Reordering the codecs changes the
     * wire layout for both sides.
     */
    static <B, A0, A1, T> StreamCodec<B, T> composite(
        StreamCodec<? super B, A0> c0,
        Function<T, A0> g0,
        StreamCodec<? super B, A1> c1,
        Function<T, A1> g1,
        Factory2<A0, A1, T> constructor
    ) {
        return StreamCodec.of(
            (buffer, value) -> {
                c0.encode(buffer, g0.apply(value));
                c1.encode(buffer, g1.apply(value));
            },
            buffer -> constructor.apply(c0.decode(buffer), c1.decode(buffer))
        );
    }

    /**
     * Three-field form, written and read in the order c0, c1, c2.
     */
    static <B, A0, A1, A2, T> StreamCodec<B, T> composite(
        StreamCodec<? super B, A0> c0, Function<T, A0> g0,
        StreamCodec<? super B, A1> c1, Function<T, A1> g1,
        StreamCodec<? super B, A2> c2, Function<T, A2> g2,
        Factory3<A0, A1, A2, T> constructor
    ) {
        return StreamCodec.of(
            (buffer, value) -> {
                c0.encode(buffer, g0.apply(value));
                c1.encode(buffer, g1.apply(value));
                c2.encode(buffer, g2.apply(value));
            },
            buffer -> constructor.apply(c0.decode(buffer), c1.decode(buffer), c2.decode(buffer))
        );
    }

    /**
     * Four-field form; the order c0 to c3 is the wire layout.
     */
    static <B, A0, A1, A2, A3, T> StreamCodec<B, T> composite(
        StreamCodec<? super B, A0> c0, Function<T, A0> g0,
        StreamCodec<? super B, A1> c1, Function<T, A1> g1,
        StreamCodec<? super B, A2> c2, Function<T, A2> g2,
        StreamCodec<? super B, A3> c3, Function<T, A3> g3,
        Factory4<A0, A1, A2, A3, T> constructor
    ) {
        return StreamCodec.of(
            (buffer, value) -> {
                c0.encode(buffer, g0.apply(value));
                c1.encode(buffer, g1.apply(value));
                c2.encode(buffer, g2.apply(value));
                c3.encode(buffer, g3.apply(value));
            },
            buffer -> constructor.apply(c0.decode(buffer), c1.decode(buffer), c2.decode(buffer), c3.decode(buffer))
        );
    }

    /**
     * Five-field form, following the same order rule.
     */
    static <B, A0, A1, A2, A3, A4, T> StreamCodec<B, T> composite(
        StreamCodec<? super B, A0> c0, Function<T, A0> g0,
        StreamCodec<? super B, A1> c1, Function<T, A1> g1,
        StreamCodec<? super B, A2> c2, Function<T, A2> g2,
        StreamCodec<? super B, A3> c3, Function<T, A3> g3,
        StreamCodec<? super B, A4> c4, Function<T, A4> g4,
        Factory5<A0, A1, A2, A3, A4, T> constructor
    ) {
        return StreamCodec.of(
            (buffer, value) -> {
                c0.encode(buffer, g0.apply(value));
                c1.encode(buffer, g1.apply(value));
                c2.encode(buffer, g2.apply(value));
                c3.encode(buffer, g3.apply(value));
                c4.encode(buffer, g4.apply(value));
            },
            buffer -> constructor.apply(c0.decode(buffer), c1.decode(buffer), c2.decode(buffer), c3.decode(buffer), c4.decode(buffer))
        );
    }

    /**
     * Six-field form; the argument list spread over several lines still evaluates left to right,
     * so reads stay in write order.
     */
    static <B, A0, A1, A2, A3, A4, A5, T> StreamCodec<B, T> composite(
        StreamCodec<? super B, A0> c0, Function<T, A0> g0,
        StreamCodec<? super B, A1> c1, Function<T, A1> g1,
        StreamCodec<? super B, A2> c2, Function<T, A2> g2,
        StreamCodec<? super B, A3> c3, Function<T, A3> g3,
        StreamCodec<? super B, A4> c4, Function<T, A4> g4,
        StreamCodec<? super B, A5> c5, Function<T, A5> g5,
        Factory6<A0, A1, A2, A3, A4, A5, T> constructor
    ) {
        return StreamCodec.of(
            (buffer, value) -> {
                c0.encode(buffer, g0.apply(value));
                c1.encode(buffer, g1.apply(value));
                c2.encode(buffer, g2.apply(value));
                c3.encode(buffer, g3.apply(value));
                c4.encode(buffer, g4.apply(value));
                c5.encode(buffer, g5.apply(value));
            },
            buffer -> constructor.apply(
                c0.decode(buffer), c1.decode(buffer), c2.decode(buffer),
                c3.decode(buffer), c4.decode(buffer), c5.decode(buffer)
            )
        );
    }

    /**
     * Constructor shapes for the composite overloads, such as a constructor reference whose
     * parameter order must match the codec order.
     */
    interface Factory2<A0, A1, T> {
        T apply(A0 first, A1 second);
    }

    interface Factory3<A0, A1, A2, T> {
        T apply(A0 first, A1 second, A2 third);
    }

    interface Factory4<A0, A1, A2, A3, T> {
        T apply(A0 first, A1 second, A2 third, A3 fourth);
    }

    interface Factory5<A0, A1, A2, A3, A4, T> {
        T apply(A0 first, A1 second, A2 third, A3 fourth, A4 fifth);
    }

    interface Factory6<A0, A1, A2, A3, A4, A5, T> {
        T apply(A0 first, A1 second, A2 third, A3 fourth, A4 fifth, A5 sixth);
    }
}
