// Stand-in for Minecraft's ServerLevel, written from the mod's calls.
package net.minecraft.server.level;

import com.mojang.datafixers.util.Pair;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelStorage;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;

public class ServerLevel extends Level implements WorldGenLevel {
    /** Chunks kept generated around each player, like a view distance. */
    private static final int PLAYER_CHUNK_RADIUS = 6;

    private final MinecraftServer server;
    private final ServerChunkCache chunkSource;

    public ServerLevel(MinecraftServer server, LevelStorage storage) {
        super(storage, false);
        this.server = server;
        this.chunkSource = new ServerChunkCache(storage.generator());
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    @Override
    public List<ServerPlayer> players() {
        List<ServerPlayer> players = new ArrayList<>();
        for (Entity entity : allEntities()) {
            if (entity instanceof ServerPlayer player && !player.isRemoved()) players.add(player);
        }
        return players;
    }

    public void addNewPlayer(ServerPlayer player) {
        addFreshEntity(player);
        loadChunksAround(player);
    }

    public void removePlayerImmediately(ServerPlayer player) {
        storage.removeEntity(player);
    }

    /** Marks a chunk as forced (or not); true when that changed the mark. Forced chunks are generated at once. */
    public boolean setChunkForced(int chunkX, int chunkZ, boolean forced) {
        long key = ChunkPos.pack(chunkX, chunkZ);
        boolean changed = forced ? storage.forcedChunks().add(key) : storage.forcedChunks().remove(key);
        if (forced) getChunk(chunkX, chunkZ);
        return changed;
    }

    /** The nearest sampled column (on a grid of horizontalStep) whose biome matches, searching outward in rings. */
    public Pair<BlockPos, Holder<Biome>> findClosestBiome3d(Predicate<Holder<Biome>> predicate, BlockPos origin, int radius,
            int horizontalStep, int verticalStep) {
        // verticalStep is ignored and only the origin's Y level is sampled, while Minecraft's
        // search also steps through heights.
        int rings = Math.max(1, radius / Math.max(1, horizontalStep));
        for (int ring = 0; ring <= rings; ring++) {
            BlockPos best = null;
            Holder<Biome> bestBiome = null;
            for (int dx = -ring; dx <= ring; dx++) {
                for (int dz = -ring; dz <= ring; dz++) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != ring) continue;
                    BlockPos at = new BlockPos(origin.getX() + dx * horizontalStep, origin.getY(), origin.getZ() + dz * horizontalStep);
                    Holder<Biome> biome = getBiome(at);
                    if (predicate.test(biome) && (best == null || at.distSqr(origin) < best.distSqr(origin))) {
                        best = at;
                        bestBiome = biome;
                    }
                }
            }
            if (best != null) return Pair.of(best, bestBiome);
        }
        return null;
    }

    private void loadChunksAround(ServerPlayer player) {
        int cx = player.getBlockX() >> 4, cz = player.getBlockZ() >> 4;
        for (int dx = -PLAYER_CHUNK_RADIUS; dx <= PLAYER_CHUNK_RADIUS; dx++) {
            for (int dz = -PLAYER_CHUNK_RADIUS; dz <= PLAYER_CHUNK_RADIUS; dz++) getChunk(cx + dx, cz + dz);
        }
    }

    /** One level tick: level tick events, time, chunks around players, then entities. */
    public void tick() {
        ServerTickEvents.START_LEVEL_TICK.invoker().onStartTick(this);
        storage.advanceTime();
        for (ServerPlayer player : players()) loadChunksAround(player);
        tickEntities();
        ServerTickEvents.END_LEVEL_TICK.invoker().onEndTick(this);
    }
}
