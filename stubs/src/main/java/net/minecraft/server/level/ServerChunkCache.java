// Stand-in for Minecraft's ServerChunkCache, written from the mod's calls.
package net.minecraft.server.level;

import net.minecraft.world.level.chunk.ChunkGenerator;

public final class ServerChunkCache {
    private final ChunkGenerator generator;

    ServerChunkCache(ChunkGenerator generator) {
        this.generator = generator;
    }

    public ChunkGenerator getGenerator() {
        return generator;
    }
}
