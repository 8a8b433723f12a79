// Stand-in for Minecraft's Level, written from the mod's calls (blocks in generated chunks, entities, heights, light, clock).
package net.minecraft.world.level;

import com.mojang.serialization.Codec;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.clock.ClockManager;
import net.minecraft.world.clock.WorldClock;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;

public abstract class Level implements BlockGetter {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("overworld"));

    private static final int SKY_KIND = 4;
    private static final int SKY_BELOW_WATER_KIND = 5;

    protected final LevelStorage storage;
    private final boolean clientSide;
    private final RandomSource random = RandomSource.create();

    public static final Codec<ResourceKey<Level>> RESOURCE_KEY_CODEC = ResourceKey.codec(Registries.DIMENSION);

    /** A client-side view sharing the blocks, entities and clock of the given (server) level. */
    protected Level(Level shared) {
        this(shared.storage, true);
    }

    protected Level(LevelStorage storage, boolean clientSide) {
        this.storage = storage;
        this.clientSide = clientSide;
    }

    /** The storage shared with client views of this level. */
    public LevelStorage storage() {
        return storage;
    }

    public ResourceKey<Level> dimension() {
        return storage.dimension;
    }

    public DimensionType dimensionType() {
        return storage.dimensionType;
    }

    public boolean isClientSide() {
        return clientSide;
    }

    public RandomSource getRandom() {
        return random;
    }

    /** The server running this level; null for a client view. */
    public MinecraftServer getServer() {
        return null;
    }

    public RegistryAccess registryAccess() {
        return storage.registryAccess;
    }

    // ---- chunks and blocks

    public LevelChunk getChunk(int chunkX, int chunkZ) {
        return storage.chunks.computeIfAbsent(ChunkPos.pack(chunkX, chunkZ),
                key -> storage.generator.generate(new ChunkPos(chunkX, chunkZ)));
    }

    public boolean hasChunk(int chunkX, int chunkZ) {
        return storage.chunks.containsKey(ChunkPos.pack(chunkX, chunkZ));
    }

    public boolean isLoaded(BlockPos pos) {
        return !isOutsideBuildHeight(pos.getY()) && hasChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    public int getMinY() {
        // Every dimension gets the same build limits in this stub, while the game reads the
        // minimum height and height from each dimension type.
        return LevelChunk.MIN_Y;
    }

    public int getMaxY() {
        return LevelChunk.MIN_Y + LevelChunk.HEIGHT - 1;
    }

    public int getHeight() {
        return LevelChunk.HEIGHT;
    }

    private boolean isOutsideBuildHeight(int y) {
        return y < getMinY() || y > getMaxY();
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        // Outside the build height this stub gives plain air, while the game returns void air
        // there.
        if (isOutsideBuildHeight(pos.getY())) return Blocks.AIR.defaultBlockState();
        return getChunk(pos.getX() >> 4, pos.getZ() >> 4).get(pos.getX(), pos.getY(), pos.getZ());
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        // The flags are ignored in this stub, so no neighbour updates, client syncing or
        // block-entity handling happen, unlike the game, which acts on them.
        if (isOutsideBuildHeight(pos.getY())) return false;
        BlockState previous = getChunk(pos.getX() >> 4, pos.getZ() >> 4).set(pos.getX(), pos.getY(), pos.getZ(), state);
        return previous != state;
    }

    // ---- heights, sky and light

    public int getHeight(Heightmap.Types type, int x, int z) {
        return getChunk(x >> 4, z >> 4).height(type.ordinal(), type.isOpaque(), x, z);
    }

    public int getSeaLevel() {
        // This stub fixes sea level at 63 for every dimension, while the game's value depends on
        // the dimension, for example 32 in the Nether.
        return 63;
    }

    /** Blocks that stop sky light going straight down: fluids, leaves and full opaque cubes. */
    private static boolean blocksSky(BlockState state) {
        return !state.getFluidState().isEmpty() || blocksSkyIgnoringFluid(state);
    }

    private static boolean blocksSkyIgnoringFluid(BlockState state) {
        return state.getBlock() instanceof LeavesBlock || state.isSolidRender();
    }

    public boolean canSeeSky(BlockPos pos) {
        return pos.getY() >= getChunk(pos.getX() >> 4, pos.getZ() >> 4)
                .height(SKY_KIND, Level::blocksSky, pos.getX(), pos.getZ());
    }

    public boolean canSeeSkyFromBelowWater(BlockPos pos) {
        return pos.getY() >= getChunk(pos.getX() >> 4, pos.getZ() >> 4)
                .height(SKY_BELOW_WATER_KIND, Level::blocksSkyIgnoringFluid, pos.getX(), pos.getZ());
    }

    /**
     * Sky light is 15 under open sky, block light is the emitter's level; both fall by one per step through
     * cells that are not opaque cubes (a breadth-first walk of at most 15 steps).
     */
    public int getBrightness(LightLayer layer, BlockPos pos) {
        if (pos.getY() > getMaxY()) return layer == LightLayer.SKY ? 15 : 0;
        int best = source(layer, pos);
        if (best >= 15) return best;
        ArrayDeque<long[]> queue = new ArrayDeque<>();
        Set<Long> seen = new HashSet<>();
        queue.add(new long[] {pos.asLong(), 0});
        seen.add(pos.asLong());
        // The game reads stored light data, but this stub recomputes light on every call and stops
        // searching once 40,000 cells are seen, so the value can fall short in very open spaces.
        while (!queue.isEmpty() && seen.size() < 40_000) {
            long[] entry = queue.poll();
            int distance = (int) entry[1] + 1;
            if (15 - distance <= best) break;
            BlockPos at = BlockPos.of(entry[0]);
            for (Direction direction : Direction.values()) {
                BlockPos next = at.relative(direction);
                if (isOutsideBuildHeight(next.getY()) || !seen.add(next.asLong())) continue;
                BlockState state = getBlockState(next);
                if (state.isSolidRender() && state.getLightEmission() == 0) continue;
                best = Math.max(best, source(layer, next) - distance);
                if (!state.isSolidRender()) queue.add(new long[] {next.asLong(), distance});
            }
        }
        return Math.max(0, best);
    }

    private int source(LightLayer layer, BlockPos pos) {
        return layer == LightLayer.SKY ? (canSeeSky(pos) ? 15 : 0) : getBlockState(pos).getLightEmission();
    }

    public Holder<Biome> getBiome(BlockPos pos) {
        // The y coordinate is ignored, so biomes vary only by column here, unlike the game's
        // three-dimensional biomes.
        return storage.generator.getBiome(pos.getX(), pos.getZ());
    }

    public WorldBorder getWorldBorder() {
        return storage.worldBorder;
    }

    // ---- time

    public long getGameTime() {
        return storage.gameTime;
    }

    public ClockManager clockManager() {
        return storage.clockManager;
    }

    public long getDefaultClockTime() {
        return dimensionType().defaultClock().map(clock -> clockManager().getTotalTicks(clock)).orElse(0L);
    }

    /** Dark from dusk (13000) to dawn (23000) of the default clock's day. */
    public boolean isDarkOutside() {
        if (dimensionType().defaultClock().isEmpty()) return false;
        long time = Math.floorMod(getDefaultClockTime(), WorldClock.DAY_LENGTH);
        return time >= 13000L && time < 23000L;
    }

    public boolean isThundering() {
        // Always false in this stub, while the game reports thunder from the current weather.
        return false;
    }

    // ---- collisions

    public boolean noCollision(AABB box) {
        // This stub tests only block collision shapes, while the game's check also counts
        // hard-colliding entities and the world border.
        int x0 = floor(box.minX), x1 = floor(box.maxX);
        int y0 = floor(box.minY) - 1, y1 = floor(box.maxY);
        int z0 = floor(box.minZ), z1 = floor(box.maxZ);
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int x = x0; x <= x1; x++) {
            for (int y = y0; y <= y1; y++) {
                for (int z = z0; z <= z1; z++) {
                    cursor.set(x, y, z);
                    BlockState state = getBlockState(cursor);
                    if (state.isAir()) continue;
                    for (AABB part : state.getCollisionShape(this, cursor).toAabbs()) {
                        if (overlaps(box, part, x, y, z)) return false;
                    }
                }
            }
        }
        return true;
    }

    public boolean noCollision(Entity entity, AABB box) {
        // The entity argument is ignored in this stub.
        return noCollision(box);
    }

    private static boolean overlaps(AABB box, AABB part, int x, int y, int z) {
        return box.minX < part.maxX + x && box.maxX > part.minX + x
                && box.minY < part.maxY + y && box.maxY > part.minY + y
                && box.minZ < part.maxZ + z && box.maxZ > part.minZ + z;
    }

    private static int floor(double value) {
        return (int) Math.floor(value);
    }

    // ---- entities

    public List<? extends Player> players() {
        List<Player> players = new ArrayList<>();
        for (Entity entity : storage.entities) {
            if (entity instanceof Player player && !entity.isRemoved()) players.add(player);
        }
        return players;
    }

    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> predicate) {
        List<Entity> found = new ArrayList<>();
        for (Entity entity : List.copyOf(storage.entities)) {
            if (entity != except && !entity.isRemoved() && intersects(entity.getBoundingBox(), box) && predicate.test(entity)) {
                found.add(entity);
            }
        }
        return found;
    }

    private static boolean intersects(AABB a, AABB b) {
        return a.minX < b.maxX && a.maxX > b.minX && a.minY < b.maxY && a.maxY > b.minY && a.minZ < b.maxZ && a.maxZ > b.minZ;
    }

    public Entity getEntity(int id) {
        for (Entity entity : storage.entities) {
            if (entity.getId() == id && !entity.isRemoved()) return entity;
        }
        return null;
    }

    public boolean addFreshEntity(Entity entity) {
        if (entity.isRemoved() || storage.entities.contains(entity)) return false;
        storage.entities.add(entity);
        return true;
    }

    /** Every entity of the dimension, players included (a copy). */
    protected List<Entity> allEntities() {
        return List.copyOf(storage.entities);
    }

    /** Ticks every entity (players too: their controller moves them, their tick does not), then drops removed ones. */
    protected void tickEntities() {
        for (Entity entity : List.copyOf(storage.entities)) {
            if (!entity.isRemoved()) entity.tick();
        }
        storage.entities.removeIf(Entity::isRemoved);
    }

    // ---- sounds and particles: nothing is played or drawn; what a player is sent is recorded on its connection

    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch,
            boolean distanceDelay) {
    }

    public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
    }
}
