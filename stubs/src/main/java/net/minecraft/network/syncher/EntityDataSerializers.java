// Stand-in for Minecraft's EntityDataSerializers, written from the mod's calls.
package net.minecraft.network.syncher;

import net.minecraft.network.codec.ByteBufCodecs;

public final class EntityDataSerializers {
    public static final EntityDataSerializer<Boolean> BOOLEAN = EntityDataSerializer.forValueType(ByteBufCodecs.BOOL);

    private EntityDataSerializers() {
    }
}
