/*
 * Keeps a server-wide set of player UUIDs subscribed to debug place labels and, every 100 server
 * ticks, sends each subscriber a payload of labels built from that player's remembered place map
 * within 32 blocks. Subscribing needs gamemaster command permission, checked on enable and again
 * at every broadcast, and losing it unsubscribes the player. register must run once to hook the
 * stop, disconnect and tick events. Labels are gathered in a fixed order (mines, rooms, zones,
 * doors and trapdoors, then open-air cells), and the later stages stop adding once the list
 * reaches 16.
 */
package com.quararen.removed.debug;

import com.quararen.removed.memory.HerobrineWorldState;
import com.quararen.removed.memory.place.ActivitySite;
import com.quararen.removed.memory.place.MappedRoom;
import com.quararen.removed.memory.place.PlaceCell;
import com.quararen.removed.memory.place.PlaceLandmark;
import com.quararen.removed.memory.place.PlaceMap;
import com.quararen.removed.memory.place.PlaceSurvey;
import com.quararen.removed.memory.place.RoomUnderstanding;
import com.quararen.removed.network.payload.PlaceLabelsPayload;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;

public final class PlaceLabelsService {
    private static final Set<UUID> SUBSCRIBERS = new HashSet<>();
    private static final int INTERVAL = 100;
    private static final int RADIUS = 32;

    private PlaceLabelsService() {}

    public static void register() {
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> SUBSCRIBERS.clear());
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) ->
                SUBSCRIBERS.remove(handler.getPlayer().getUUID()));
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            if (server.getTickCount() % INTERVAL != 0) return;
            // Iterates over a copy because the body removes ids from SUBSCRIBERS, directly or
            // through setEnabled, which would break iteration over the live set.
            for (UUID id : List.copyOf(SUBSCRIBERS)) {
                ServerPlayer p = server.getPlayerList().getPlayer(id);
                // A subscriber who is no longer on the player list is dropped without sending
                // anything.
                if (p == null) { SUBSCRIBERS.remove(id); continue; }
                if (!p.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER)) {
                    // Revokes the subscription and sends a payload with no labels instead of the
                    // snapshot.
                    setEnabled(p, false); continue;
                }
                ServerPlayNetworking.send(p, snapshot(p));
            }
        });
    }

    public static boolean isEnabled(ServerPlayer p) { return SUBSCRIBERS.contains(p.getUUID()); }

    public static void setEnabled(ServerPlayer p, boolean enabled) {
        // Enabling without permission returns silently, so nothing is stored or sent.
        if (enabled && !p.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER)) return;
        if (enabled) SUBSCRIBERS.add(p.getUUID()); else SUBSCRIBERS.remove(p.getUUID());
        // Disabling still sends a message: a payload for the player's current dimension with an
        // empty label list.
        ServerPlayNetworking.send(p, enabled ? snapshot(p) : new PlaceLabelsPayload(p.level().dimension(), List.of()));
    }

    private static PlaceLabelsPayload snapshot(ServerPlayer p) {
        ServerLevel level = p.level();
        PlaceMap map = HerobrineWorldState.get(level.getServer()).getOrCreate(p.getUUID()).places();
        List<MappedRoom> rooms = map.rooms().nearby(level.dimension(), p.blockPosition(), RADIUS);
        List<PlaceLabelsPayload.Label> labels = new ArrayList<>();
        // Mine landmarks count only when PlaceSurvey.mineFloor confirms them against the live
        // level.
        List<PlaceLandmark> mineLabels = map.nearby(level.dimension(), p.blockPosition(), RADIUS, 8, Set.of("mine"));
        for (PlaceLandmark mine : mineLabels) {
            if (!PlaceSurvey.mineFloor(level, mine.pos())) continue;
            // Drops a mine label within 8 blocks (squared distance under 64) of one already added.
            if (labels.stream().anyMatch(l -> l.pos().distSqr(mine.pos().above(2)) < 64)) continue;
            labels.add(new PlaceLabelsPayload.Label(mine.pos().above(2), "player_mine", 0.85F));
        }
        for (MappedRoom room : rooms) {
            if (!room.active() || !level.isLoaded(room.centre())) continue;
            // Skips a room or mine room that contains a confirmed mine landmark, since that spot
            // already has a mine label.
            if ((room.role().equals("room") || room.role().equals("mine")) && mineLabels.stream().anyMatch(m -> PlaceSurvey.mineFloor(level, m.pos()) && map.rooms().contains(room, m.pos()))) continue;
            RoomUnderstanding.Description description = RoomUnderstanding.describe(room);
            labels.add(new PlaceLabelsPayload.Label(room.centre().above(), description.text(), (float) description.confidence()));
            if (labels.size() == 16) break;
        }
        for (MappedRoom room : rooms) if (room.active()) for (var zone : map.rooms().zones(room)) {
            if (labels.size() == 16) break;
            if (!zone.description().purposes().isEmpty() && level.isLoaded(zone.centre())) labels.add(new PlaceLabelsPayload.Label(zone.centre().above(), zone.description().text(), (float) zone.description().confidence()));
        }
        for (PlaceLandmark portal : map.nearby(level.dimension(), p.blockPosition(), RADIUS, 4, Set.of("door", "trapdoor"))) {
            if (labels.size() == 16) break;
            BlockPos pos = portal.pos();
            // Skips doors and trapdoors whose three checked positions are not all loaded, or whose
            // block no longer matches the remembered kind.
            if (!level.isLoaded(pos) || !level.isLoaded(pos.below()) || !level.isLoaded(pos.above(2)) || !portal.kind().equals(PlaceSurvey.kind(level, pos))) continue;
            ActivitySite activity = map.rooms().site(level.dimension(), pos);
            long uses = activity == null ? 0 : activity.actions().getOrDefault(portal.kind() + "_open", 0L) + activity.actions().getOrDefault(portal.kind() + "_close", 0L);
            boolean framed = portal.kind().equals("door") && level.getBlockState(pos.below()).blocksMotion() && level.getBlockState(pos.above(2)).blocksMotion();
            // Framed doors with at least three recorded open and close actions get 0.95 and other
            // framed doors 0.85; unframed ones get 0.8 or 0.7. For example, a door with
            // motion-blocking blocks below it and two above it, opened twice and closed once, gets
            // 0.95.
            float confidence = framed ? uses >= 3 ? 0.95F : 0.85F : uses >= 3 ? 0.8F : 0.7F;
            labels.add(new PlaceLabelsPayload.Label(pos.above(), portal.kind().equals("door") ? "entrance" : "trapdoor_access", confidence));
        }
        // Cells are visited nearest first, so the closest ones fill any remaining slots.
        for (PlaceCell c : map.nearbyCells(level.dimension(), p.blockPosition(), RADIUS).stream().sorted(Comparator.comparingDouble(c -> c.distanceSquared(p.blockPosition()))).toList()) {
            if (labels.size() == 16) break;
            if (!Set.of("farm", "garden", "riverside", "mine", "entrance", "balcony", "stairs").contains(c.role())) continue;
            // Without a survey origin the cell position is offset by (4, 1, 4).
            BlockPos pos = c.surveyOrigin().orElse(c.pos().offset(4, 1, 4));
            // Adds the label only where the sky is visible and no nearby room contains the
            // position.
            if (level.isLoaded(pos) && level.canSeeSky(pos.above()) && !rooms.stream().anyMatch(r -> map.rooms().contains(r, pos)))
                labels.add(new PlaceLabelsPayload.Label(pos.above(), c.role(), (float) c.confidence()));
        }
        return new PlaceLabelsPayload(level.dimension(), List.copyOf(labels));
    }
}
