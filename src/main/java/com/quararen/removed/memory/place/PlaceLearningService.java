/*
 * Feeds each player's place memory from server events and periodic samples. register hooks block
 * use, which records actions on landmark blocks, and disconnect, which drops per-player state.
 * sample runs once per call for one player: it records the standing cell, logs a sleep once,
 * sweeps a slice of a cube around the player, re-checks nearby landmarks, then classifies the room
 * and hands on to room and mine learning. The blockChanged overloads record player edits. SCANS
 * and SLEEPING live only in memory and are emptied by forget or clearSession.
 */
package com.quararen.removed.memory.place;

import com.quararen.removed.filming.FilmSession;
import com.quararen.removed.memory.HerobrineWorldState;
import com.quararen.removed.memory.PlayerMemory;
import com.quararen.removed.test.TestRunner;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

public final class PlaceLearningService {
    /**
     * Per player, the cube centre and how far the sweep has got, so each sample continues where
     * the previous one stopped.
     */
    private static final Map<UUID, Scan> SCANS = new HashMap<>();
    /**
     * Players already logged for their current sleep; this keeps a sleep from being recorded again
     * on every sample while it lasts.
     */
    private static final Set<UUID> SLEEPING = new HashSet<>();
    private static final List<BlockPos> OFFSETS = scanOffsets();

    private PlaceLearningService() {
    }

    public static void register() {
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) ->
                forget(handler.getPlayer().getUUID()));
        UseBlockCallback.EVENT.register((player, level, hand, hit) -> {
            // Every path returns PASS, so the listener records but never changes the outcome of
            // the interaction.
            if (!(player instanceof ServerPlayer serverPlayer)
                    || player.isSpectator()
                    || !recordingAllowed()) {
                return InteractionResult.PASS;
            }
            PlayerMemory memory = HerobrineWorldState.get(serverPlayer.level().getServer())
                    .getOrCreate(player.getUUID());
            // Time is read from the overworld clock, so actions in every dimension share one
            // timeline.
            long now = serverPlayer.level().getServer().overworld().getGameTime();
            BlockPos used = hit.getBlockPos();
            var usedState = level.getBlockState(used);
            // A use on the upper half of a door is filed at its lower half, so both halves land on
            // one position.
            if (usedState.getBlock() instanceof DoorBlock
                    && usedState.getValue(DoorBlock.HALF) == DoubleBlockHalf.UPPER) {
                used = used.below();
            }
            String kind = PlaceSurvey.kind(serverPlayer.level(), used);
            // An empty kind means the block is not a landmark kind and nothing is recorded;
            // otherwise the action is the kind prefixed with "use_", as "door" becomes "use_door".
            if (!kind.isEmpty()) {
                memory.places().action(level.dimension(), used, "use_" + kind, now);
                PlaceSurvey.observe(serverPlayer.level(), memory.places(), used, now);
            }
            return InteractionResult.PASS;
        });
    }

    public static void sample(ServerPlayer player, PlayerMemory memory, long now) {
        if (player.isSpectator() || !recordingAllowed()) {
            return;
        }
        PlaceMap map = memory.places();
        ServerLevel level = player.level();
        BlockPos feet = player.blockPosition();
        map.sample(level.dimension(), feet, now, level.getDefaultClockTime());
        // Waking removes the player, so the next sleep counts again; add returns true only on the
        // first sample of a sleep.
        if (!player.isSleeping()) {
            SLEEPING.remove(player.getUUID());
        }
        if (player.isSleeping() && SLEEPING.add(player.getUUID())) {
            player.getSleepingPos().ifPresent(bed -> {
                map.action(level.dimension(), bed, "sleep", now);
                map.rooms().action(level.dimension(), bed, "sleep", "", 1, now);
                RoomLearning.enqueue(player, level, bed);
                PlaceSurvey.observe(level, map, bed, now);
            });
        }

        Scan scan = SCANS.get(player.getUUID());
        // The sweep restarts at cursor 0, nearest offsets first, when there is no scan, the
        // dimension changed, or the player is more than 8 blocks (distSqr above 64) from the
        // centre.
        if (scan == null || !scan.dimension().equals(level.dimension())
                || scan.center().distSqr(feet) > 64.0) {
            scan = new Scan(level.dimension(), feet.immutable(), 0);
        }
        int volume = OFFSETS.size();
        int cursor = scan.cursor();
        for (int i = 0; i < PlaceDefaults.SCAN_BLOCKS; i++) {
            // The cursor wraps around the offset list: from cursor 3700 with 3757 offsets, this
            // visits 3700..3756 and then 0..134, and 3892 % 3757 = 135 is stored.
            int at = cursor++ % volume;
            BlockPos pos = scan.center().offset(OFFSETS.get(at));
            PlaceSurvey.observe(level, map, pos, now);
        }
        SCANS.put(player.getUUID(), new Scan(scan.dimension(), scan.center(), cursor % volume));
        // Up to 16 of the closest active landmarks within 12 blocks are re-checked on every
        // sample, even when the sweep is working elsewhere in the cube.
        for (PlaceLandmark landmark : map.nearby(level.dimension(), feet,
                PlaceDefaults.CONTEXT_RADIUS, PlaceDefaults.REVALIDATE_COUNT)) {
            PlaceSurvey.observe(level, map, landmark.pos(), now);
        }
        // The cell the player stands in takes its room role (bedroom, entrance, balcony, stairs)
        // from the landmarks just refreshed.
        PlaceSurvey.classifyRoom(level, map, feet);
        RoomLearning.sample(player, map, now);
        MineLearning.sample(player, map, now);
    }

    public static void blockChanged(ServerPlayer player, BlockPos pos, String action) {
        blockChanged(player.level(), player, pos, action);
    }

    public static void blockChanged(ServerLevel level, ServerPlayer player, BlockPos pos, String action) {
        // The crop check runs first and rewrites the action, so the flower check only ever sees a
        // "building" action on a block that is not a crop.
        if (action.equals("building") && level.getBlockState(pos).getBlock() instanceof CropBlock) {
            action = "plant";
        }
        if (action.equals("building") && level.getBlockState(pos).is(BlockTags.FLOWERS)) {
            action = "garden_plant";
        }
        blockChanged(level, player, pos, action,
                BuiltInRegistries.BLOCK.getKey(level.getBlockState(pos).getBlock()).toString());
    }

    public static void blockChanged(ServerLevel level, ServerPlayer player, BlockPos pos,
                                    String action, String blockId) {
        HerobrineWorldState state = HerobrineWorldState.get(level.getServer());
        long now = level.getServer().overworld().getGameTime();
        PlayerMemory memory = state.getOrCreate(player.getUUID());
        // The trace update comes before the recordingAllowed check, so it still happens during
        // tests or filming.
        state.placeTraces().playerChanged(level.dimension(), pos, now);
        if (!recordingAllowed()) {
            return;
        }
        memory.places().rooms().action(level.dimension(), pos, action, blockId, 1, now);
        OutdoorLearning.refresh(level, memory.places(), pos, now);
        RoomLearning.changed(player, level, pos);
        // Both branches record in the level where the change happened, since in the else branch
        // player.level() is that same level.
        if (player.level() != level) {
            memory.places().action(level.dimension(), pos, action, now);
            PlaceSurvey.observe(level, memory.places(), pos, now);
        } else {
            memory.places().action(player.level().dimension(), pos, action, now);
            PlaceSurvey.observe(player.level(), memory.places(), pos, now);
        }
    }

    /**
     * Drops only in-memory per-player state; the saved PlayerMemory is left as is.
     */
    public static void forget(UUID player) {
        SCANS.remove(player);
        SLEEPING.remove(player);
        RoomLearning.forget(player);
        MineLearning.forget(player);
    }

    public static void clearSession() {
        SCANS.clear();
        SLEEPING.clear();
        RoomLearning.clear();
        MineLearning.clear();
        PlaceActionCapture.clear();
    }

    /**
     * Recording is off while a test run or a film session is active.
     */
    public static boolean recordingAllowed() {
        return !TestRunner.isBusy() && !FilmSession.isActive();
    }

    /**
     * Offsets are sorted by squared distance from the origin, so a fresh sweep checks the blocks
     * nearest the player first; List.copyOf makes the result unmodifiable.
     */
    private static List<BlockPos> scanOffsets() {
        ArrayList<BlockPos> offsets = new ArrayList<>();
        for (int x = -PlaceDefaults.SCAN_RADIUS; x <= PlaceDefaults.SCAN_RADIUS; x++) {
            for (int y = -PlaceDefaults.SCAN_VERTICAL; y <= PlaceDefaults.SCAN_VERTICAL; y++) {
                for (int z = -PlaceDefaults.SCAN_RADIUS; z <= PlaceDefaults.SCAN_RADIUS; z++) {
                    offsets.add(new BlockPos(x, y, z));
                }
            }
        }
        offsets.sort(Comparator.comparingDouble(p -> p.distSqr(BlockPos.ZERO)));
        return List.copyOf(offsets);
    }

    private record Scan(ResourceKey<Level> dimension, BlockPos center, int cursor) {
    }
}
