// Stand-in for DataFixerUpper's DynamicOps, written from the mod's calls.
package com.mojang.serialization;

import com.google.gson.JsonElement;

/** A serialized form; the stand-in's codecs work on gson trees and convert through this. */
public interface DynamicOps<T> {
    T fromJson(JsonElement json);

    JsonElement toJson(T value);
}
