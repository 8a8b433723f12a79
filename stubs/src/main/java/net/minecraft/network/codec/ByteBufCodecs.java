// Stand-in for Minecraft's ByteBufCodecs, written from the mod's calls.
package net.minecraft.network.codec;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntFunction;
import java.util.function.ToIntFunction;

import io.netty.buffer.ByteBuf;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.Utf8String;
import net.minecraft.network.VarInt;

/**
 * Only these codecs exist here; Minecraft's ByteBufCodecs declares many more.
 */
public interface ByteBufCodecs {
    StreamCodec<ByteBuf, Boolean> BOOL = StreamCodec.of(ByteBuf::writeBoolean, ByteBuf::readBoolean);
    StreamCodec<ByteBuf, Integer> VAR_INT = StreamCodec.of(VarInt::write, VarInt::read);
    StreamCodec<ByteBuf, Float> FLOAT = StreamCodec.of(ByteBuf::writeFloat, ByteBuf::readFloat);
    StreamCodec<ByteBuf, Double> DOUBLE = StreamCodec.of(ByteBuf::writeDouble, ByteBuf::readDouble);
    StreamCodec<ByteBuf, String> STRING_UTF8 = StreamCodec.of(
            (buffer, value) -> Utf8String.write(buffer, value, FriendlyByteBuf.MAX_STRING_LENGTH),
            buffer -> Utf8String.read(buffer, FriendlyByteBuf.MAX_STRING_LENGTH));

    static <T> StreamCodec<ByteBuf, T> idMapper(IntFunction<T> byId, ToIntFunction<T> toId) {
        return StreamCodec.of((buffer, value) -> VarInt.write(buffer, toId.applyAsInt(value)),
                buffer -> byId.apply(VarInt.read(buffer)));
    }

    /** A VarInt count then the elements; more than maxSize elements fails both ways. */
    static <B extends ByteBuf, V> StreamCodec.CodecOperation<B, V, List<V>> list(int maxSize) {
        return element -> StreamCodec.of(
                (buffer, list) -> {
                    if (list.size() > maxSize) {
                        // IllegalArgumentException here; Minecraft throws netty's EncoderException
                        // for an oversized list.
                        throw new IllegalArgumentException("List too big (" + list.size() + " > " + maxSize + ")");
                    }
                    VarInt.write(buffer, list.size());
                    for (V value : list) {
                        element.encode(buffer, value);
                    }
                },
                buffer -> {
                    int size = VarInt.read(buffer);
                    if (size < 0 || size > maxSize) {
                        // IllegalStateException here; Minecraft throws netty's DecoderException
                        // for an oversized count.
                        throw new IllegalStateException("List too big (" + size + " > " + maxSize + ")");
                    }
                    List<V> list = new ArrayList<>(size);
                    for (int i = 0; i < size; i++) {
                        list.add(element.decode(buffer));
                    }
                    return list;
                });
    }
}
