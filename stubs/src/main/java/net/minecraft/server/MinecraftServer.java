// Stand-in for Minecraft's MinecraftServer: one flat overworld, a task queue, lifecycle and tick events, saved data.
package net.minecraft.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.commands.Commands;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.data.worldgen.features.TreeFeatures;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.clock.WorldClock;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelStorage;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;
import net.minecraft.world.level.storage.DimensionDataStorage;

/**
 * Only one overworld with a fixed seed exists here; Minecraft loads several dimensions and takes
 * the seed from world settings.
 */
public class MinecraftServer {
    /** The fixed seed of the stand-in's world (tree placement). */
    private static final long SEED = 20_240_601L;

    private final Path levelFile;
    private final RegistryAccess registryAccess = new RegistryAccess();
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final DimensionDataStorage dataStorage;
    private final PlayerList playerList = new PlayerList(this);
    private final Commands commands = new Commands();
    private final ServerAdvancementManager advancements = new ServerAdvancementManager();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private int tickCount;

    public MinecraftServer(Path worldDir) {
        this.levelFile = worldDir.resolve("level.json");
        this.dataStorage = new DimensionDataStorage(worldDir.resolve("data"));
        Registry<ConfiguredFeature<?, ?>> features = registryAccess.lookupOrThrow(Registries.CONFIGURED_FEATURE);
        TreeFeatures.bootstrap(features);
        ChunkGenerator generator = new ChunkGenerator(SEED, features.getOrThrow(TreeFeatures.OAK).value());
        levels.put(Level.OVERWORLD, new ServerLevel(this,
                new LevelStorage(Level.OVERWORLD, generator, registryAccess, WorldClock.overworld())));
        readLevelTime();
    }

    /** Game time and the overworld clock survive a restart (a small level.json beside data/). */
    private void readLevelTime() {
        // A missing file leaves fresh time; Minecraft keeps game time in level.dat as NBT, not
        // JSON.
        if (!Files.isRegularFile(levelFile)) return;
        try {
            JsonObject json = JsonParser.parseString(Files.readString(levelFile, StandardCharsets.UTF_8)).getAsJsonObject();
            ServerLevel level = overworld();
            level.storage().setGameTime(json.get("gameTime").getAsLong());
            level.dimensionType().defaultClock().ifPresent(clock -> level.clockManager().setTotalTicks(clock, json.get("clock").getAsLong()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void writeLevelTime() {
        ServerLevel level = overworld();
        JsonObject json = new JsonObject();
        json.addProperty("gameTime", level.getGameTime());
        json.addProperty("clock", level.getDefaultClockTime());
        try {
            Files.createDirectories(levelFile.getParent());
            Files.writeString(levelFile, json.toString(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Makes an operator player standing on the spawn (0, 64, 0) and fires the join event. */
    public ServerPlayer addPlayer(String name) {
        // Minecraft's server has no such method; its players join through network connections.
        ServerLevel level = overworld();
        ServerPlayer player = new ServerPlayer(this, level, name);
        player.snapTo(0.5, 64.0, 0.5, 0.0F, 0.0F);
        player.connection = new ServerGamePacketListenerImpl(player);
        playerList.op(player.getUUID());
        playerList.placeNewPlayer(player);
        level.addNewPlayer(player);
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(player.connection, ServerPlayNetworking.getSender(player), this);
        return player;
    }

    public void startServer() {
        ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(this);
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(this);
    }

    /**
     * Takes no argument here; Minecraft's tickServer takes a BooleanSupplier for its time budget.
     */
    public void tickServer() {
        Runnable task;
        while ((task = tasks.poll()) != null) task.run();
        ServerTickEvents.START_SERVER_TICK.invoker().onStartTick(this);
        for (ServerLevel level : getAllLevels()) level.tick();
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
        tickCount++;
    }

    public void stopServer() {
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(this);
        for (ServerPlayer player : List.copyOf(playerList.getPlayers())) {
            ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(player.connection, this);
            player.level().removePlayerImmediately(player);
            playerList.remove(player);
        }
        // Saves only saved data and time here; Minecraft also saves chunks and player data when
        // stopping.
        dataStorage.saveAll();
        writeLevelTime();
        ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(this);
    }

    public void execute(Runnable task) {
        tasks.add(task);
    }

    public Commands getCommands() {
        return commands;
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return new ArrayList<>(levels.values());
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    public ServerAdvancementManager getAdvancements() {
        return advancements;
    }

    public int getTickCount() {
        return tickCount;
    }
}
