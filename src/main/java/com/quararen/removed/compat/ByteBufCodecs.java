/*
 * Supplies StreamCodec instances over class_2540 buffers. Fixed codecs are built from the buffer's
 * own write and read method pairs, and factories build codecs for registry keys, int-mapped values
 * and size-capped lists.
 */
package com.quararen.removed.compat;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.function.ToIntFunction;

import net.minecraft.class_1923;
import net.minecraft.class_2338;
import net.minecraft.class_2378;
import net.minecraft.class_2540;
import net.minecraft.class_5321;

public final class ByteBufCodecs {
    private ByteBufCodecs() {
    }

    /**
     * StreamCodec.of takes the writer first and the reader second, so each pair below lists the
     * write method before its matching read method.
     */
    public static final StreamCodec<class_2540, Integer> VAR_INT = StreamCodec.of(class_2540::method_10804, class_2540::method_10816);
    public static final StreamCodec<class_2540, Float> FLOAT = StreamCodec.of(class_2540::writeFloat, class_2540::readFloat);
    public static final StreamCodec<class_2540, Double> DOUBLE = StreamCodec.of(class_2540::writeDouble, class_2540::readDouble);
    public static final StreamCodec<class_2540, Boolean> BOOL = StreamCodec.of(class_2540::writeBoolean, class_2540::readBoolean);
    public static final StreamCodec<class_2540, String> STRING_UTF8 = StreamCodec.of(class_2540::method_10814, class_2540::method_19772);
    public static final StreamCodec<class_2540, class_2338> BLOCK_POS = StreamCodec.of(class_2540::method_10807, class_2540::method_10811);
    public static final StreamCodec<class_2540, class_1923> CHUNK_POS = StreamCodec.of(class_2540::method_36130, class_2540::method_36133);

    /**
     * Only the key's method_29177 value is written; the registry comes from the argument, so both
     * sides must build this codec with the same registry.
     */
    public static <T> StreamCodec<class_2540, class_5321<T>> resourceKey(class_5321<? extends class_2378<T>> registry) {
        return StreamCodec.of(
            (buffer, value) -> buffer.method_10812(value.method_29177()),
            buffer -> class_5321.method_29179(registry, buffer.method_10810())
        );
    }

    /**
     * Each value is sent as the int that encode maps it to, using the VAR_INT methods, and decode
     * maps the int back; what an unknown int yields is up to decode.
     */
    public static <T> StreamCodec<class_2540, T> idMapper(IntFunction<T> decode, ToIntFunction<T> encode) {
        return StreamCodec.of(
            (buffer, value) -> buffer.method_10804(encode.applyAsInt(value)),
            buffer -> decode.apply(buffer.method_10816())
        );
    }

    /**
     * Returns a transform for StreamCodec.apply that writes a count and then each element in
     * order. With max 3, a four-element list throws before the count is written; an empty list
     * writes only 0.
     */
    public static <B extends class_2540, T> Function<StreamCodec<B, T>, StreamCodec<B, List<T>>> list(int max) {
        return codec -> StreamCodec.of(
            (buffer, values) -> {
                if (values.size() > max) {
                    throw new IllegalArgumentException("Packet list exceeds " + max);
                }

                buffer.method_10804(values.size());

                for (T value : values) {
                    codec.encode(buffer, value);
                }
            },
            buffer -> {
                int size = buffer.method_10816();

                // The count is checked before the ArrayList is sized, so a negative or oversized
                // count fails at once instead of driving a large allocation.
                if (size < 0 || size > max) {
                    throw new IllegalArgumentException("Packet list exceeds " + max);
                }

                List<T> values = new ArrayList<>(size);

                for (int index = 0; index < size; index++) {
                    values.add(codec.decode(buffer));
                }

                return values;
            }
        );
    }
}
