// Stand-in for Minecraft's BlockPos, written from the mod's calls.
package net.minecraft.core;

import com.mojang.serialization.Codec;
import io.netty.buffer.ByteBuf;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.util.Mth;

public class BlockPos extends Vec3i {
    public static final BlockPos ZERO = new BlockPos(0, 0, 0);
    public static final Codec<BlockPos> CODEC = Codec.INT.listOf().xmap(
            list -> {
                // A wrong length throws here, whereas Minecraft's codec, built on an int stream,
                // returns an error result.
                if (list.size() != 3) throw new IllegalArgumentException("BlockPos needs 3 ints, got " + list);
                return new BlockPos(list.get(0), list.get(1), list.get(2));
            },
            pos -> List.of(pos.getX(), pos.getY(), pos.getZ()));
    public static final StreamCodec<ByteBuf, BlockPos> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public BlockPos decode(ByteBuf buf) { return BlockPos.of(buf.readLong()); }

        @Override
        public void encode(ByteBuf buf, BlockPos pos) { buf.writeLong(pos.asLong()); }
    };

    // 26 bits x, 26 bits z, 12 bits y.
    private static final int XZ_BITS = 26;
    private static final int Y_BITS = 12;
    private static final long XZ_MASK = (1L << XZ_BITS) - 1;
    private static final long Y_MASK = (1L << Y_BITS) - 1;
    private static final int Z_SHIFT = Y_BITS;
    private static final int X_SHIFT = Y_BITS + XZ_BITS;

    public BlockPos(int x, int y, int z) {
        super(x, y, z);
    }

    public BlockPos(Vec3i v) {
        this(v.getX(), v.getY(), v.getZ());
    }

    public static BlockPos containing(double x, double y, double z) {
        return new BlockPos(Mth.floor(x), Mth.floor(y), Mth.floor(z));
    }

    public static BlockPos containing(Position p) {
        return containing(p.x(), p.y(), p.z());
    }

    public static long asLong(int x, int y, int z) {
        return ((x & XZ_MASK) << X_SHIFT) | ((z & XZ_MASK) << Z_SHIFT) | (y & Y_MASK);
    }

    public long asLong() { return asLong(getX(), getY(), getZ()); }

    private static int getX(long packed) { return (int) (packed << (64 - X_SHIFT - XZ_BITS) >> (64 - XZ_BITS)); }

    private static int getY(long packed) { return (int) (packed << (64 - Y_BITS) >> (64 - Y_BITS)); }

    private static int getZ(long packed) { return (int) (packed << (64 - Z_SHIFT - XZ_BITS) >> (64 - XZ_BITS)); }

    public static BlockPos of(long packed) { return new BlockPos(getX(packed), getY(packed), getZ(packed)); }

    public BlockPos offset(int dx, int dy, int dz) {
        return dx == 0 && dy == 0 && dz == 0 ? this : new BlockPos(getX() + dx, getY() + dy, getZ() + dz);
    }

    public BlockPos offset(Vec3i v) { return offset(v.getX(), v.getY(), v.getZ()); }

    public BlockPos subtract(Vec3i v) { return offset(-v.getX(), -v.getY(), -v.getZ()); }

    public BlockPos above() { return offset(0, 1, 0); }

    public BlockPos above(int n) { return offset(0, n, 0); }

    public BlockPos below() { return offset(0, -1, 0); }

    public BlockPos below(int n) { return offset(0, -n, 0); }

    public BlockPos north() { return offset(0, 0, -1); }

    public BlockPos south() { return offset(0, 0, 1); }

    public BlockPos south(int n) { return offset(0, 0, n); }

    public BlockPos west() { return offset(-1, 0, 0); }

    public BlockPos east() { return offset(1, 0, 0); }

    public BlockPos relative(Direction d) { return offset(d.getStepX(), d.getStepY(), d.getStepZ()); }

    public BlockPos relative(Direction d, int n) {
        return offset(d.getStepX() * n, d.getStepY() * n, d.getStepZ() * n);
    }

    public BlockPos immutable() { return this; }

    public MutableBlockPos mutable() { return new MutableBlockPos(getX(), getY(), getZ()); }

    /** Every position in the box, reusing one mutable position while iterating. */
    public static Iterable<BlockPos> betweenClosed(int x0, int y0, int z0, int x1, int y1, int z1) {
        int minX = Math.min(x0, x1), minY = Math.min(y0, y1), minZ = Math.min(z0, z1);
        int sx = Math.max(x0, x1) - minX + 1, sy = Math.max(y0, y1) - minY + 1, sz = Math.max(z0, z1) - minZ + 1;
        long total = (long) sx * sy * sz;
        return () -> new Iterator<>() {
            private final MutableBlockPos cursor = new MutableBlockPos();
            private long index;

            @Override
            public boolean hasNext() { return index < total; }

            @Override
            public BlockPos next() {
                if (index >= total) throw new NoSuchElementException();
                int dx = (int) (index % sx);
                int dy = (int) (index / sx % sy);
                int dz = (int) (index / sx / sy);
                index++;
                return cursor.set(minX + dx, minY + dy, minZ + dz);
            }
        };
    }

    public static Iterable<BlockPos> betweenClosed(BlockPos a, BlockPos b) {
        return betweenClosed(a.getX(), a.getY(), a.getZ(), b.getX(), b.getY(), b.getZ());
    }

    public static class MutableBlockPos extends BlockPos {
        public MutableBlockPos() {
            this(0, 0, 0);
        }

        public MutableBlockPos(int x, int y, int z) {
            super(x, y, z);
        }

        @Override
        public BlockPos offset(int dx, int dy, int dz) {
            return new BlockPos(getX() + dx, getY() + dy, getZ() + dz);
        }

        public MutableBlockPos set(int x, int y, int z) {
            setX(x);
            setY(y);
            setZ(z);
            return this;
        }

        public MutableBlockPos setWithOffset(Vec3i v, Direction d) {
            return set(v.getX() + d.getStepX(), v.getY() + d.getStepY(), v.getZ() + d.getStepZ());
        }

        public MutableBlockPos move(Direction d, int n) {
            return set(getX() + d.getStepX() * n, getY() + d.getStepY() * n, getZ() + d.getStepZ() * n);
        }

        public MutableBlockPos move(int dx, int dy, int dz) { return set(getX() + dx, getY() + dy, getZ() + dz); }

        @Override
        public BlockPos immutable() { return new BlockPos(this); }
    }
}
