// Stand-in for Minecraft's ChunkPos, written from the mod's calls.
package net.minecraft.world.level;

import com.mojang.serialization.Codec;
import io.netty.buffer.ByteBuf;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.network.codec.StreamCodec;

public record ChunkPos(int x, int z) {
    public static final Codec<ChunkPos> CODEC = Codec.INT.listOf().xmap(
            list -> {
                // A wrong size throws here, while Minecraft's codec returns an error result; this
                // codec also writes a list of ints where Minecraft's writes an int stream.
                if (list.size() != 2) throw new IllegalArgumentException("ChunkPos needs 2 ints, got " + list);
                return new ChunkPos(list.get(0), list.get(1));
            },
            pos -> List.of(pos.x, pos.z));
    public static final StreamCodec<ByteBuf, ChunkPos> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public ChunkPos decode(ByteBuf buf) { return ChunkPos.unpack(buf.readLong()); }

        @Override
        public void encode(ByteBuf buf, ChunkPos pos) { buf.writeLong(pos.pack()); }
    };

    public static ChunkPos containing(BlockPos pos) {
        return new ChunkPos(SectionPos.blockToSectionCoord(pos.getX()), SectionPos.blockToSectionCoord(pos.getZ()));
    }

    public static long pack(int x, int z) { return (long) x & 0xFFFFFFFFL | ((long) z & 0xFFFFFFFFL) << 32; }

    private static ChunkPos unpack(long packed) { return new ChunkPos((int) packed, (int) (packed >>> 32)); }

    public long pack() { return pack(x, z); }

    public int getMinBlockX() { return x << 4; }

    public int getMinBlockZ() { return z << 4; }

    public int getMaxBlockX() { return (x << 4) + 15; }

    public int getMaxBlockZ() { return (z << 4) + 15; }

    public int getMiddleBlockX() { return (x << 4) + 8; }

    public int getMiddleBlockZ() { return (z << 4) + 8; }

    public int getChessboardDistance(int otherX, int otherZ) { return Math.max(Math.abs(x - otherX), Math.abs(z - otherZ)); }

    @Override
    public String toString() { return "[" + x + ", " + z + "]"; }
}
