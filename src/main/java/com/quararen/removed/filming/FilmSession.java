/*
 * Runs one server-wide filming session. A gamemaster's /film command finds the closest forest and
 * builds a set there while the player waits in spectator. The server then teleports the player in,
 * takes a manifestation slot and, 30 ticks later, sends the client START. All of this shares the
 * static active session, which the command, the network receiver, the tick handler and the
 * lifecycle hooks read. stop restores the player and marks the session as cleaning; the tick
 * handler then removes the set in batches and clears active only when that finishes.
 */
package com.quararen.removed.filming;

import static com.mojang.brigadier.arguments.IntegerArgumentType.getInteger;
import static com.mojang.brigadier.arguments.IntegerArgumentType.integer;
import static net.minecraft.commands.Commands.argument;
import static net.minecraft.commands.Commands.literal;

import com.quararen.removed.QuaraRenRemoved;
import com.quararen.removed.director.BundleRunner;
import com.quararen.removed.multiplayer.ManifestationRegistry;
import com.quararen.removed.multiplayer.SightingOrchestrator;
import com.quararen.removed.test.TestRunner;
import com.quararen.removed.world.GroundSnap;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.Set;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/*
  Lifecycle: build the set in the nearest forest -> launch the manifestation and wait 30 ticks
  -> client reports ready, entities are cleared and walking starts -> client finishes or the
  session expires -> restore the player and clean up the set.
 */
public final class FilmSession {
    /**
     * The single running session; it stays non-null until set cleanup completes, and while it is
     * non-null start refuses new sessions.
     */
    private static FilmSession active;
    private static int nextId;
    private final ServerPlayer player;
    /**
     * Every session gets a fresh id, and the receiver ignores payloads whose session id differs,
     * so late messages from an earlier session have no effect.
     */
    private final int id = ++nextId;
    /**
     * Sighting id of the manifestation slot granted at launch; tick polls the registry with it and
     * stops the session once the slot is gone.
     */
    private int slot;
    private final int distance;
    private final boolean debug;
    private final ResourceKey<Level> dimension;
    /**
     * Counts ticks while the set is built and is reset to zero at launch, so the 1200 and 2300
     * limits in tick each measure their own phase.
     */
    private int ticks;
    private final FilmSet set;
    private final FilmNight night;
    /**
     * Captured at construction so stop can put the player back where and how they were.
     */
    private final Vec3 returnPosition; private final float returnYaw, returnPitch; private final boolean returnFlying; private final GameType returnMode;
    /**
     * launched marks that a slot was granted; cleaning makes tick only tear down the set;
     * launchDelay counts down to the START payload; walking lets the WALK request be honoured at
     * most once.
     */
    private boolean launched, cleaning; private int launchDelay; private boolean walking;

    /**
     * The origin has y 0 and is derived from the forest position; the night helper exists only for
     * night variants.
     */
    private FilmSession(ServerPlayer player, boolean debug, int distance, BlockPos origin, boolean night) {
        this.player = player; this.debug = debug; this.distance = distance; this.dimension = player.level().dimension();
        this.returnPosition = player.position(); this.returnYaw = player.getYRot(); this.returnPitch = player.getXRot();
        this.returnFlying = player.getAbilities().flying; this.returnMode = player.gameMode.getGameModeForPlayer();
        this.set = new FilmSet(player.level(), origin, distance); this.night = night ? new FilmNight(player.level()) : null;
    }

    public static boolean isActive() { return active != null; }

    /**
     * Every variant defaults to distance 75 when no argument is given, and Brigadier rejects
     * arguments outside 50 to 100 before start runs.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> command() {
        return literal("film")
                .executes(c -> start(c.getSource().getPlayerOrException(), false, 75))
                .then(argument("distance", integer(50, 100))
                        .executes(c -> start(c.getSource().getPlayerOrException(), false, getInteger(c, "distance"))))
                .then(literal("debug")
                        .executes(c -> start(c.getSource().getPlayerOrException(), true, 75))
                        .then(argument("distance", integer(50, 100))
                                .executes(c -> start(c.getSource().getPlayerOrException(), true, getInteger(c, "distance")))))
                .then(literal("night")
                        .executes(c -> start(c.getSource().getPlayerOrException(), false, 75, true))
                        .then(argument("distance", integer(50, 100))
                                .executes(c -> start(c.getSource().getPlayerOrException(), false, getInteger(c, "distance"), true)))
                        .then(literal("debug")
                                .executes(c -> start(c.getSource().getPlayerOrException(), true, 75, true))
                                .then(argument("distance", integer(50, 100))
                                        .executes(c -> start(c.getSource().getPlayerOrException(), true, getInteger(c, "distance"), true)))))
                .then(literal("stop").executes(c -> { stopFor(c.getSource().getPlayerOrException()); return 1; }));
    }

    public static int start(ServerPlayer player, boolean debug, int distance) {
        return start(player, debug, distance, false);
    }

    private static int start(ServerPlayer player, boolean debug, int distance, boolean night) {
        // Refuses when another session, manifestation, test or bundle run is busy, or for a
        // non-operator, a player outside the overworld, a spectator, a dead player, or a client
        // that cannot receive the payload. Returns 0 as a command failure.
        if (active != null || ManifestationRegistry.isBusy() || TestRunner.isBusy() || distance < 50 || distance > 100
                || !player.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER)
                || player.level().getServer().getPlayerList().getPlayers().stream().anyMatch(p -> BundleRunner.isActive(p.getUUID()))
                || !player.level().dimension().equals(Level.OVERWORLD)
                || player.isSpectator() || !player.isAlive() || !ServerPlayNetworking.canSend(player, FilmPayload.TYPE)) {
            if (debug) player.sendSystemMessage(Component.literal("[Film] Cannot start: busy, invalid target, or missing client support."));
            return 0;
        }
        // Searches up to 2048 blocks from the player for the closest forest, sampling every 32
        // blocks horizontally and 64 vertically; null means none was found.
        var biome = player.level().findClosestBiome3d(b -> b.is(Biomes.FOREST), player.blockPosition(), 2048, 32, 64);
        if (biome == null) { if (debug) player.sendSystemMessage(Component.literal("[Film] No forest biome found within 2048 blocks.")); return 0; }
        BlockPos centre = biome.getFirst();
        // Shifts the origin so the layout's CENTRE_X and START_Z offsets land on the forest point;
        // a forest found at x=c, z=d gives an origin of (c − CENTRE_X, 0, d − START_Z).
        BlockPos origin = new BlockPos(centre.getX() - FilmSetLayout.CENTRE_X, 0, centre.getZ() - FilmSetLayout.START_Z);
        active = new FilmSession(player, debug, distance, origin, night);
        // The player stays in spectator while the set is built; launch or stop restores
        // returnMode.
        player.setGameMode(GameType.SPECTATOR);
        return 1;
    }

    public static void stopFor(ServerPlayer player) {
        if (active != null && active.player == player) stop("stopped");
    }

    // Action 0 carries the set's terrain heights; other actions send none.
    private FilmPayload payload(int action) {
        return new FilmPayload(id, action, debug, slot, distance, set.origin, action == FilmPayload.START ? set.heights() : new int[0]);
    }

    public static void register() {
        PayloadTypeRegistry.clientboundPlay().register(FilmPayload.TYPE, FilmPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(FilmPayload.TYPE, FilmPayload.CODEC);
        // Both client and server send FilmPayload, so the type is registered in both directions.
        // The handler runs on the server thread, so it never races the tick handler over active.
        ServerPlayNetworking.registerGlobalReceiver(FilmPayload.TYPE, (payload, context) -> context.server().execute(() -> {
            if (active != null && active.player == context.player() && active.id == payload.session() && payload.action() == FilmPayload.STOP) stop("client finished or cancelled");
            else if (active != null && active.player == context.player() && active.id == payload.session() && payload.action() == FilmPayload.WALK
                    && active.launched && !active.cleaning && active.launchDelay == 0 && !active.walking) {
                int removed = active.set.clearEntities(); active.walking = true;
                if (active.debug) QuaraRenRemoved.LOGGER.info("Film: cleared {} non-player entities before walking", removed);
                ServerPlayNetworking.send(active.player, active.payload(FilmPayload.WALK));
            }
        }));
        ServerTickEvents.END_SERVER_TICK.register(FilmSession::tick);
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> { if (active != null && active.player == handler.player) stop("disconnected"); });
        // No further ticks will finish cleanup during shutdown, so after stop marks the session
        // the set is cleaned with no batch limit and the session is dropped at once.
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> { stop("server stopping"); if (active != null) { active.set.clean(Integer.MAX_VALUE); active = null; } });
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> active = null);
    }

    private static void tick(MinecraftServer server) {
        FilmSession take = active;
        if (take == null) {
            return;
        }

        if (take.cleaning) {
            // clean removes up to 2000 units of work per tick and returns true when done; only
            // then does active become null and new sessions become possible.
            if (take.set.clean(2000)) {
                active = null;
            }
            return;
        }

        // Also ends the session if the manifestation vanished, or if the online player for this
        // UUID is no longer the same object. It also ends on death, a change of dimension, or lost
        // operator permission.
        if (++take.ticks > (take.launched ? 2300 : 1200)
                || take.launched && ManifestationRegistry.find(take.slot).isEmpty()
                || server.getPlayerList().getPlayer(take.player.getUUID()) != take.player
                || !take.player.isAlive()
                || !take.dimension.equals(take.player.level().dimension())
                || !take.player.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER)) {
            stop("session ended or expired");
            return;
        }

        // Before launch, each tick advances set construction until it reports ready or failed.
        if (!take.launched) {
            take.set.tick();
            if (take.set.failed) {
                stop("forest set could not be completed");
                return;
            }
            if (!take.set.ready) {
                return;
            }
            if (take.night != null) {
                take.night.begin();
            }

            Vec3 start = take.set.start();
            // Places the player at the set's start facing yaw 0 with a slight downward pitch of 5.
            take.player.teleportTo(take.set.level, start.x, start.y, start.z, Set.of(), 0F, 5F, false);
            take.player.setGameMode(take.returnMode);
            take.player.getAbilities().flying = false;
            take.player.onUpdateAbilities();
            // Flying is turned off and fall distance is reset so the player walks from the start
            // without fall damage.
            take.player.fallDistance = 0D;
            SightingOrchestrator.Launch launch = SightingOrchestrator.requestFilmingSlot(take.player);
            if (!launch.started()) {
                stop("manifestation slot unavailable");
                return;
            }
            take.slot = launch.slot().sightingId();
            take.launched = true;
            // Resetting ticks makes the 2300-tick limit count from launch rather than from the
            // command.
            take.ticks = 0;
            ManifestationRegistry.markPlaced(launch.slot(), start, 0F, take.set.level.getGameTime());
            take.launchDelay = 30;
            return;
        }

        // Example: launch sets launchDelay to 30, and the next 30 ticks bring it to 0. On the tick
        // it reaches 0, START is sent once; after that the first condition is false, so it is
        // never sent again.
        if (take.launchDelay > 0 && --take.launchDelay == 0) {
            ServerPlayNetworking.send(take.player, take.payload(FilmPayload.START));
        }
    }

    /**
     * Calling it twice is harmless because of the cleaning check. It leaves active set so that
     * tick can finish the cleanup.
     */
    private static void stop(String reason) {
        FilmSession take = active;
        if (take == null || take.cleaning) return;
        take.cleaning = true;
        if (take.night != null) take.night.restore();
        // The slot and the client STOP message exist only after launch, so sessions that end
        // during building skip both.
        if (take.launched) { ManifestationRegistry.find(take.slot).ifPresent(slot -> ManifestationRegistry.release(slot, "film ended")); ServerPlayNetworking.send(take.player, take.payload(FilmPayload.STOP)); }
        take.player.setGameMode(take.returnMode);
        // The player is only moved back when alive and still in the set's level; otherwise only
        // game mode and flying are restored.
        if (take.player.isAlive() && take.player.level() == take.set.level) {
            Vec3 pos = take.returnPosition;
            double y = GroundSnap.snapNearest(take.set.level, pos.x, pos.y, pos.z, 32, 32);
            // If no ground is found near the original position, the world-surface height of that
            // column is used instead.
            if (!Double.isFinite(y)) y = take.set.level.getHeight(Heightmap.Types.WORLD_SURFACE, (int) Math.floor(pos.x), (int) Math.floor(pos.z));
            // A player who was flying keeps their original height unless the ground found is
            // higher.
            take.player.teleportTo(take.set.level, pos.x, take.returnFlying ? Math.max(pos.y, y) : y, pos.z, Set.of(), take.returnYaw, take.returnPitch, false);
            take.player.fallDistance = 0D;
        }
        take.player.getAbilities().flying = take.returnFlying; take.player.onUpdateAbilities();
        if (take.debug) QuaraRenRemoved.LOGGER.info("Film: {}", reason);
    }
}
