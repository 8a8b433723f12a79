// Stand-in for Minecraft's UUIDUtil, written from the mod's calls.
package net.minecraft.core;

import com.mojang.serialization.Codec;
import java.util.List;
import java.util.UUID;

public final class UUIDUtil {
    /** Four ints, most significant first, as Minecraft stores UUIDs. */
    public static final Codec<UUID> CODEC = Codec.INT.listOf().xmap(
            ints -> {
                // A wrong length throws here, whereas Minecraft's int-stream codec returns an
                // error result.
                if (ints.size() != 4) throw new IllegalArgumentException("UUID needs 4 ints, got " + ints);
                return new UUID((long) ints.get(0) << 32 | ints.get(1) & 0xFFFFFFFFL,
                        (long) ints.get(2) << 32 | ints.get(3) & 0xFFFFFFFFL);
            },
            uuid -> List.of((int) (uuid.getMostSignificantBits() >>> 32), (int) uuid.getMostSignificantBits(),
                    (int) (uuid.getLeastSignificantBits() >>> 32), (int) uuid.getLeastSignificantBits()));
    public static final Codec<UUID> STRING_CODEC = Codec.STRING.xmap(UUID::fromString, UUID::toString);

    private UUIDUtil() {
    }
}
