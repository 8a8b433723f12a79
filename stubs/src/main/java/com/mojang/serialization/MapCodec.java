// Stand-in for DataFixerUpper's MapCodec, written from the mod's calls.
package com.mojang.serialization;

import com.google.gson.JsonObject;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.function.BiConsumer;
import java.util.function.Function;

/** Writes a value into fields of a JSON object and reads it back. */
public abstract class MapCodec<A> {
    public abstract void writeInto(JsonObject obj, A value);

    public abstract A readFrom(JsonObject obj);

    public static <A> MapCodec<A> of(BiConsumer<JsonObject, A> writer, Function<JsonObject, A> reader) {
        return new MapCodec<>() {
            @Override
            public void writeInto(JsonObject obj, A value) { writer.accept(obj, value); }

            @Override
            public A readFrom(JsonObject obj) { return reader.apply(obj); }
        };
    }

    public <S> MapCodec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        MapCodec<A> self = this;
        return of((obj, value) -> self.writeInto(obj, from.apply(value)), obj -> to.apply(self.readFrom(obj)));
    }

    public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) { return new RecordCodecBuilder<>(this, getter); }

    /** This map codec as a codec of a whole JSON object. */
    public Codec<A> codec() {
        MapCodec<A> self = this;
        return Codec.of(value -> {
            JsonObject obj = new JsonObject();
            self.writeInto(obj, value);
            return obj;
        }, json -> {
            if (json == null || !json.isJsonObject()) throw new IllegalArgumentException("Not a map: " + json);
            return self.readFrom(json.getAsJsonObject());
        });
    }
}
