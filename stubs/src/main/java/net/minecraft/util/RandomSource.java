// Stand-in for Minecraft's RandomSource, written from the mod's calls.
package net.minecraft.util;

/** A seeded pseudo-random source (a 48-bit linear congruential generator). */
public interface RandomSource {
    static RandomSource create() { return new Lcg(System.nanoTime() ^ Thread.currentThread().threadId() * 0x9E3779B97F4A7C15L); }

    static RandomSource create(long seed) { return new Lcg(seed); }

    /**
     * Only these five draws exist here; Minecraft's RandomSource also offers setSeed, fork,
     * nextGaussian and a ranged nextInt.
     */
    int nextInt(int bound);

    long nextLong();

    boolean nextBoolean();

    float nextFloat();

    double nextDouble();

    final class Lcg implements RandomSource {
        private static final long MULTIPLIER = 0x5DEECE66DL;
        private static final long INCREMENT = 0xBL;
        private static final long MASK = (1L << 48) - 1;

        private long seed;

        Lcg(long seed) {
            this.seed = (seed ^ MULTIPLIER) & MASK;
        }

        private int next(int bits) {
            seed = seed * MULTIPLIER + INCREMENT & MASK;
            return (int) (seed >>> 48 - bits);
        }

        @Override
        public int nextInt(int bound) {
            if (bound <= 0) throw new IllegalArgumentException("Bound must be positive");
            if ((bound & -bound) == bound) return (int) ((long) bound * next(31) >> 31);
            int bits, value;
            do {
                bits = next(31);
                value = bits % bound;
            } while (bits - value + (bound - 1) < 0);
            return value;
        }

        @Override
        public long nextLong() { return ((long) next(32) << 32) + next(32); }

        @Override
        public boolean nextBoolean() { return next(1) != 0; }

        @Override
        public float nextFloat() { return next(24) * 0x1.0p-24F; }

        @Override
        public double nextDouble() { return (((long) next(26) << 27) + next(27)) * 0x1.0p-53; }

    }
}
