// Stand-in for DataFixerUpper's Codec, written from the mod's calls.
package com.mojang.serialization;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;

/**
 * Converts values to and from gson trees. write and read throw a RuntimeException on bad input;
 * encodeStart and parse turn that into a DataResult error.
 */
public interface Codec<A> {
    Codec<String> STRING = of(JsonPrimitive::new, json -> primitive(json).getAsString());
    Codec<Integer> INT = of(JsonPrimitive::new, json -> number(json).getAsInt());
    Codec<Long> LONG = of(JsonPrimitive::new, json -> number(json).getAsLong());
    Codec<Double> DOUBLE = of(JsonPrimitive::new, json -> number(json).getAsDouble());
    /**
     * Only a JSON boolean is accepted here, unlike JsonOps, which also reads a JSON number as true
     * when it is nonzero.
     */
    Codec<Boolean> BOOL = of(JsonPrimitive::new, json -> {
        JsonPrimitive p = primitive(json);
        if (!p.isBoolean()) throw new IllegalArgumentException("Not a boolean: " + json);
        return p.getAsBoolean();
    });

    JsonElement write(A value);

    A read(JsonElement json);

    static <A> Codec<A> of(Function<A, JsonElement> writer, Function<JsonElement, A> reader) {
        return new Codec<>() {
            @Override
            public JsonElement write(A value) { return writer.apply(value); }

            @Override
            public A read(JsonElement json) { return reader.apply(json); }
        };
    }

    private static JsonPrimitive primitive(JsonElement json) {
        if (json == null || !json.isJsonPrimitive()) throw new IllegalArgumentException("Not a primitive value: " + json);
        return json.getAsJsonPrimitive();
    }

    /**
     * Unlike JsonOps, a boolean is rejected here instead of being read as 1 or 0, while a numeric
     * string such as "5" passes, since gson's getAs methods parse strings.
     */
    private static JsonPrimitive number(JsonElement json) {
        JsonPrimitive p = primitive(json);
        if (p.isBoolean()) throw new IllegalArgumentException("Not a number: " + json);
        return p;
    }

    default <T> DataResult<T> encodeStart(DynamicOps<T> ops, A value) {
        try {
            return DataResult.success(ops.fromJson(write(value)));
        } catch (RuntimeException e) {
            return DataResult.error(() -> "Failed to encode " + value + ": " + e.getMessage());
        }
    }

    default <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
        try {
            return DataResult.success(read(ops.toJson(input)));
        } catch (RuntimeException e) {
            return DataResult.error(() -> "Failed to decode " + input + ": " + e.getMessage());
        }
    }

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        Codec<A> self = this;
        return of(value -> self.write(from.apply(value)), json -> to.apply(self.read(json)));
    }

    default Codec<List<A>> listOf() { return list(this); }

    static <A> Codec<List<A>> list(Codec<A> element) {
        return of(values -> {
            JsonArray array = new JsonArray();
            for (A value : values) array.add(element.write(value));
            return array;
        }, json -> {
            if (json == null || !json.isJsonArray()) throw new IllegalArgumentException("Not a list: " + json);
            List<A> out = new ArrayList<>();
            for (JsonElement e : json.getAsJsonArray()) out.add(element.read(e));
            return List.copyOf(out);
        });
    }

    /** A map written as a JSON object; keys are written by keyCodec and must come out as strings or numbers. */
    static <K, V> Codec<Map<K, V>> unboundedMap(Codec<K> keyCodec, Codec<V> valueCodec) {
        return of(map -> {
            JsonObject obj = new JsonObject();
            for (Map.Entry<K, V> e : map.entrySet()) obj.add(primitive(keyCodec.write(e.getKey())).getAsString(), valueCodec.write(e.getValue()));
            return obj;
        }, json -> {
            if (json == null || !json.isJsonObject()) throw new IllegalArgumentException("Not a map: " + json);
            Map<K, V> out = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> e : json.getAsJsonObject().entrySet()) {
                out.put(keyCodec.read(new JsonPrimitive(e.getKey())), valueCodec.read(e.getValue()));
            }
            return java.util.Collections.unmodifiableMap(out);
        });
    }

    default MapCodec<A> fieldOf(String name) {
        Codec<A> self = this;
        return MapCodec.of(
                (obj, value) -> obj.add(name, self.write(value)),
                obj -> {
                    if (!obj.has(name)) throw new IllegalArgumentException("No key " + name + " in " + obj);
                    return self.read(obj.get(name));
                });
    }

    default MapCodec<Optional<A>> optionalFieldOf(String name) {
        Codec<A> self = this;
        return MapCodec.of(
                (obj, value) -> value.ifPresent(v -> obj.add(name, self.write(v))),
                obj -> obj.has(name) && !obj.get(name).isJsonNull() ? Optional.of(self.read(obj.get(name))) : Optional.empty());
    }

    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        return optionalFieldOf(name).xmap(o -> o.orElse(defaultValue), v -> Objects.equals(v, defaultValue) ? Optional.empty() : Optional.of(v));
    }
}
