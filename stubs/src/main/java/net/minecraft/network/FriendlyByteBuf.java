// Stand-in for Minecraft's FriendlyByteBuf, written from the mod's calls.
package net.minecraft.network;

import io.netty.buffer.UnpooledByteBufAllocator;
import io.netty.buffer.UnpooledHeapByteBuf;
import net.minecraft.core.BlockPos;

/** A growable netty heap buffer with Minecraft's wire helpers (VarInt, UTF-8 strings, positions). */
public class FriendlyByteBuf extends UnpooledHeapByteBuf {
    public static final int MAX_STRING_LENGTH = 32767;

    /**
     * Owns a fresh heap buffer here; Minecraft's FriendlyByteBuf wraps a ByteBuf given to its
     * constructor.
     */
    public FriendlyByteBuf() {
        super(UnpooledByteBufAllocator.DEFAULT, 256, Integer.MAX_VALUE);
    }

    public FriendlyByteBuf writeVarInt(int value) {
        VarInt.write(this, value);
        return this;
    }

    public int readVarInt() {
        return VarInt.read(this);
    }

    public FriendlyByteBuf writeUtf(String value) {
        return writeUtf(value, MAX_STRING_LENGTH);
    }

    public FriendlyByteBuf writeUtf(String value, int maxLength) {
        Utf8String.write(this, value, maxLength);
        return this;
    }

    public String readUtf() {
        return readUtf(MAX_STRING_LENGTH);
    }

    public String readUtf(int maxLength) {
        return Utf8String.read(this, maxLength);
    }

    /**
     * Writes three ints, 12 bytes; Minecraft packs the position into one long.
     */
    public FriendlyByteBuf writeBlockPos(BlockPos pos) {
        writeInt(pos.getX());
        writeInt(pos.getY());
        writeInt(pos.getZ());
        return this;
    }

    public BlockPos readBlockPos() {
        return new BlockPos(readInt(), readInt(), readInt());
    }

    public FriendlyByteBuf writeVarIntArray(int[] values) {
        writeVarInt(values.length);
        for (int value : values) {
            writeVarInt(value);
        }
        return this;
    }

    public int[] readVarIntArray(int maxSize) {
        int size = readVarInt();
        if (size < 0 || size > maxSize) {
            throw new IllegalStateException("VarIntArray with size " + size + " is bigger than allowed " + maxSize);
        }
        int[] values = new int[size];
        for (int i = 0; i < size; i++) {
            values[i] = readVarInt();
        }
        return values;
    }
}
