// Stand-in for Minecraft's VarInt, written from the mod's calls.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

/** Seven bits per byte, low bits first, high bit set while more bytes follow. */
public final class VarInt {
    private static final int MAX_BYTES = 5;

    private VarInt() {
    }

    public static ByteBuf write(ByteBuf buffer, int value) {
        while ((value & ~0x7F) != 0) {
            buffer.writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        buffer.writeByte(value);
        return buffer;
    }

    public static int read(ByteBuf buffer) {
        int value = 0;
        for (int i = 0; i < MAX_BYTES; i++) {
            byte b = buffer.readByte();
            value |= (b & 0x7F) << (7 * i);
            if ((b & 0x80) == 0) {
                return value;
            }
        }
        throw new IllegalStateException("VarInt too big");
    }
}
