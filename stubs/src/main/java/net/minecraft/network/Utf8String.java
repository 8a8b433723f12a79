// Stand-in for Minecraft's Utf8String, written from the mod's calls.
package net.minecraft.network;

import java.nio.charset.StandardCharsets;

import io.netty.buffer.ByteBuf;

/** A VarInt byte count followed by the UTF-8 bytes; both sides check the character limit. */
public final class Utf8String {
    private Utf8String() {
    }

    public static void write(ByteBuf buffer, CharSequence value, int maxLength) {
        if (value.length() > maxLength) {
            // Throws IllegalArgumentException here; Minecraft throws netty's EncoderException.
            throw new IllegalArgumentException("String too big (was " + value.length()
                    + " characters, max " + maxLength + ")");
        }
        byte[] bytes = value.toString().getBytes(StandardCharsets.UTF_8);
        VarInt.write(buffer, bytes.length);
        buffer.writeBytes(bytes);
    }

    public static String read(ByteBuf buffer, int maxLength) {
        int byteCount = VarInt.read(buffer);
        if (byteCount < 0 || byteCount > maxLength * 3 || byteCount > buffer.readableBytes()) {
            // IllegalStateException here and below; Minecraft throws netty's DecoderException.
            throw new IllegalStateException("Bad string length " + byteCount + " (max " + maxLength + " characters)");
        }
        String value = buffer.toString(buffer.readerIndex(), byteCount, StandardCharsets.UTF_8);
        buffer.skipBytes(byteCount);
        if (value.length() > maxLength) {
            throw new IllegalStateException("String too long (" + value.length() + " > " + maxLength + ")");
        }
        return value;
    }
}
