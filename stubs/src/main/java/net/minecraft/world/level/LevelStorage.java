// Stand-in helper with no Minecraft counterpart: one dimension's blocks, entities, clock and forced chunks, shared by ServerLevel and ClientLevel.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.clock.ClockManager;
import net.minecraft.world.clock.WorldClock;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;

public final class LevelStorage {
    final ResourceKey<Level> dimension;
    final ChunkGenerator generator;
    final RegistryAccess registryAccess;
    final Map<Long, LevelChunk> chunks = new ConcurrentHashMap<>();
    final List<Entity> entities = new ArrayList<>();
    final Set<Long> forcedChunks = new HashSet<>();
    final ClockManager clockManager = new ClockManager();
    final DimensionType dimensionType;
    final WorldBorder worldBorder = new WorldBorder(59_999_968);
    long gameTime;

    public LevelStorage(ResourceKey<Level> dimension, ChunkGenerator generator, RegistryAccess registryAccess, WorldClock clock) {
        this.dimension = dimension;
        this.generator = generator;
        this.registryAccess = registryAccess;
        this.dimensionType = new DimensionType(Optional.ofNullable(clock).map(Holder::direct));
    }

    public ChunkGenerator generator() {
        return generator;
    }

    public Set<Long> forcedChunks() {
        return forcedChunks;
    }

    public void setGameTime(long gameTime) {
        this.gameTime = gameTime;
    }

    public void removeEntity(Entity entity) {
        entities.remove(entity);
    }

    /** Advances game time and the dimension's clock by one tick. */
    public void advanceTime() {
        gameTime++;
        dimensionType.defaultClock().ifPresent(clockManager::tick);
    }
}
