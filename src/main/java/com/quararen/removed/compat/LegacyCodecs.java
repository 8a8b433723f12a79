/*
 * Holds a named-field Codec for class_1923, with field_9181 under x and field_9180 under z,
 * rebuilt through the two-int constructor. nearest narrows doubles to float before calling
 * class_2350.method_10147.
 */
package com.quararen.removed.compat;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.class_1923;
import net.minecraft.class_2350;

public final class LegacyCodecs {
    private LegacyCodecs() {
    }

    public static final Codec<class_1923> CHUNK_POS = RecordCodecBuilder.create(instance -> instance.group(
        Codec.INT.fieldOf("x").forGetter(pos -> pos.field_9181),
        Codec.INT.fieldOf("z").forGetter(pos -> pos.field_9180)
    ).apply(instance, class_1923::new));

    public static class_2350 nearest(double x, double y, double z) {
        return class_2350.method_10147((float) x, (float) y, (float) z);
    }
}
