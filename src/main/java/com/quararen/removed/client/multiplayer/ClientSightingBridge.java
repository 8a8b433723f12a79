/*
 * Runs the client half of server-directed sightings: a server request places a body, either
 * through a type-specific recipe or through the placement engine by mode, and reports the placed
 * spot or an abort. A shared payload recreates a body at a spot the server gives. Each body that
 * succeeds is stored in a static map from sighting id to manifestation id and linked in the
 * manifestation manager. An end-of-tick pass then polls the manager: it refreshes each body's
 * observed flag, sends heartbeats for distant-busy sightings, and reports a sighting as ended once
 * its body leaves the active list. Disconnect clears the map, so bodies from a past connection
 * never report an end.
 */
package com.quararen.removed.client.multiplayer;

import com.quararen.removed.QuaraRenRemoved;
import com.quararen.removed.client.manifestation.ActiveSighting;
import com.quararen.removed.client.manifestation.ClientManifestationManager;
import com.quararen.removed.client.manifestation.HerobrineManifestation;
import com.quararen.removed.client.manifestation.behaviour.ManifestationRecipes;
import com.quararen.removed.client.placement.SightingPlacementEngine;
import com.quararen.removed.multiplayer.SightingPlacementMode;
import com.quararen.removed.multiplayer.SightingType;
import com.quararen.removed.multiplayer.SightingTypes;
import com.quararen.removed.network.payload.SharedSightingPayload;
import com.quararen.removed.network.payload.SightingEndPayload;
import com.quararen.removed.network.payload.SightingHeartbeatPayload;
import com.quararen.removed.network.payload.SightingPlacedPayload;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Client side of server-directed sightings: places or shows sightings and reports each body's
 * end (and whether it was observed) back to the server.
 */
public final class ClientSightingBridge {
    /** sightingId -> tracked manifestation. */
    private static final Map<Integer, TrackedSighting> TRACKED = new LinkedHashMap<>();

    private ClientSightingBridge() {}

    /**
     * Each call adds another tick listener and another disconnect listener, so this belongs in
     * one-time client setup.
     */
    public static void register() {
        ClientTickEvents.END_CLIENT_TICK.register(client -> tick());
        ClientPlayConnectionEvents.DISCONNECT.register(
                (handler, client) -> TRACKED.clear());

        // The handler defers showShared to the client's task queue through execute, so it runs on
        // the client thread, like the tick pass that reads the same map.
        ClientPlayNetworking.registerGlobalReceiver(SharedSightingPayload.TYPE,
                (payload, context) -> context.client().execute(() -> showShared(payload)));
    }

    /**
     * The server asked this client to place a sighting of the given type and mode. Reports the
     * placed position back, or an abort when placement or the recipe attach fails.
     */
    public static void onSightingRequest(int sightingId, String typeId,
            SightingPlacementMode mode, float tension, @Nullable Vec3 home) {
        // Tree crossings and flusters skip the engine, the mode and the tension: their recipe
        // places the body directly. No recipe id is set or attached for them, and a null result is
        // reported as an abort.
        if (SightingTypes.TREE_CROSSING.id().equals(typeId)) {
            HerobrineManifestation crossing = ManifestationRecipes.placeTreeCrossing();
            if (crossing == null) {
                send(SightingPlacedPayload.aborted(sightingId));
                return;
            }
            TRACKED.put(sightingId, new TrackedSighting(crossing.id(), false));
            ClientManifestationManager.get().linkSighting(crossing.id(), sightingId);
            send(new SightingPlacedPayload(sightingId, true,
                    crossing.x(), crossing.y(), crossing.z(), crossing.yaw()));
            return;
        }
        if (SightingTypes.TELEPORT_FLUSTER.id().equals(typeId)) {
            HerobrineManifestation fluster = ManifestationRecipes.placeFluster();
            if (fluster == null) {
                send(SightingPlacedPayload.aborted(sightingId));
                return;
            }
            TRACKED.put(sightingId, new TrackedSighting(fluster.id(), false));
            ClientManifestationManager.get().linkSighting(fluster.id(), sightingId);
            send(new SightingPlacedPayload(sightingId, true,
                    fluster.x(), fluster.y(), fluster.z(), fluster.yaw()));
            return;
        }
        SightingPlacementEngine engine = SightingPlacementEngine.get();
        // The tension is handed to the shared engine before any of the placement calls below.
        engine.setPlacementTension(tension);

        // Land placements prepare the recipe for this type before placing.
        if (mode == SightingPlacementMode.LAND) {
            engine.prepareRecipe(typeId, home);
        }

        // Place by mode; the new body is the newest sighting not present before placement.
        Set<Integer> preTrack = trackedManifestationIds();
        boolean placed = switch (mode) {
            case WATER -> engine.tryPlaceWaterSighting();
            case SKY -> engine.tryPlaceSkySighting();
            case WINDOW -> engine.tryPlaceWindowSighting(home);
            case LAND -> engine.tryPlaceSighting();
        };
        // A placement that reports success but leaves no new active sighting still aborts.
        HerobrineManifestation manifestation = placed ? newestSightingExcluding(preTrack) : null;
        if (manifestation == null) {
            send(SightingPlacedPayload.aborted(sightingId));
            return;
        }
        // The recipe id is set before attach. If attach fails, the just-placed body is removed,
        // because it is not yet tracked and its end would never be reported.
        manifestation.setRecipeId(typeId);
        if (!ManifestationRecipes.attach(manifestation, home)) {
            ClientManifestationManager.get().remove(manifestation.id());
            QuaraRenRemoved.LOGGER.debug("Sighting {} recipe {} aborted after place (no path/focus)",
                    sightingId, typeId);
            send(SightingPlacedPayload.aborted(sightingId));
            return;
        }
        // The body is tracked and linked only after attach succeeds, so the tick pass never sees a
        // body whose placement was aborted.
        TRACKED.put(sightingId, new TrackedSighting(manifestation.id(), false));
        ClientManifestationManager.get().linkSighting(manifestation.id(), sightingId);
        send(new SightingPlacedPayload(sightingId, true,
                manifestation.x(), manifestation.y(), manifestation.z(), manifestation.yaw()));
    }

    /**
     * Tracks a dev-spawned manifestation under a sighting id; its end is reported once the body
     * is gone.
     */
    public static void trackDevManifestation(int sightingId, int manifestationId) {
        // Dev entries end only when their body disappears and never pick up an observed flag, so
        // their end is always reported with observed false. An existing entry with the same
        // sighting id is replaced.
        TRACKED.put(sightingId, new TrackedSighting(manifestationId, true));
        ClientManifestationManager.get().linkSighting(manifestationId, sightingId);
    }

    /**
     * Shows a sighting shared by the server at its given spot; tree crossings and failed attaches
     * are reported as ended right away.
     */
    private static void showShared(SharedSightingPayload payload) {
        // A tree crossing is not recreated at a shared spot; its end is reported at once with
        // observed false.
        if (SightingTypes.TREE_CROSSING.id().equals(payload.typeId())) {
            send(new SightingEndPayload(payload.sightingId(), false));
            return;
        }
        SightingType sharedType = SightingTypes.byId(payload.typeId());
        HerobrineManifestation manifestation = ClientManifestationManager.get().createSighting(
                payload.x(), payload.y(), payload.z(), payload.yaw(),
                sharedType.waterSurface(), sharedType.skyWatcher(),
                sharedType.windowWatcher(), -1);
        manifestation.setRecipeId(sharedType.id());
        // Shared sightings attach with no home position.
        if (!ManifestationRecipes.attach(manifestation, null)) {
            ClientManifestationManager.get().remove(manifestation.id());
            QuaraRenRemoved.LOGGER.debug("Shared sighting {} recipe {} aborted (no path/focus)",
                    payload.sightingId(), sharedType.id());
            send(new SightingEndPayload(payload.sightingId(), false));
            return;
        }
        // Unlike placed sightings, nothing is sent back on success; the server hears of this body
        // only when it ends.
        TRACKED.put(payload.sightingId(), new TrackedSighting(manifestation.id(), false));
        ClientManifestationManager.get().linkSighting(manifestation.id(), payload.sightingId());
        QuaraRenRemoved.LOGGER.debug("Shared sighting {} shown at {}, {}, {}",
                payload.sightingId(), payload.x(), payload.y(), payload.z());
    }

    /** Drops all trackers after a forced removal so no end is reported. */
    public static void clearTrackedAfterForceRemove() {
        // Unlike the tick pass, this sends no end report for the dropped entries, and it drops dev
        // entries too.
        TRACKED.clear();
    }

    /** Watch for each tracked body ending; report its end + observed flag to the server. */
    private static void tick() {
        if (TRACKED.isEmpty()) {
            return;
        }
        // Ended ids are collected first and removed after the loop, because removing from TRACKED
        // while iterating its entry set would throw ConcurrentModificationException. Since the map
        // is a LinkedHashMap, ends go out in the order the sightings were tracked.
        List<Integer> ended = new ArrayList<>(1);
        for (Map.Entry<Integer, TrackedSighting> entry : TRACKED.entrySet()) {
            TrackedSighting tracked = entry.getValue();
            if (tracked.dev) {
                // Dev sighting: ends once its body is gone.
                if (ClientManifestationManager.get().get(tracked.manifestationId) == null) {
                    ended.add(entry.getKey());
                }
                continue;
            }
            // A non-dev sighting ends as soon as its manifestation is missing from the active
            // list, even if the manager still holds the body.
            ActiveSighting active = findActive(tracked.manifestationId);
            if (active != null) {
                // The flag is overwritten every tick, so the reported value is the one from the
                // last tick the sighting was active, not whether it was ever observed.
                tracked.observed = active.likelyObserved();
                // Distant-busy sightings send a heartbeat every 100 ticks while active.
                HerobrineManifestation body = ClientManifestationManager.get().get(tracked.manifestationId);
                // Fires when the age read at tick end is 0, 100, 200 and so on.
                if (body != null && body.recipeId().equals(SightingTypes.DISTANT_BUSY.id())
                        && active.ageTicks() % 100 == 0) {
                    send(new SightingHeartbeatPayload(entry.getKey()));
                }
                continue;
            }
            ended.add(entry.getKey());
        }
        for (int sightingId : ended) {
            TrackedSighting tracked = TRACKED.remove(sightingId);
            // A missing entry reports observed as false.
            boolean observed = tracked != null && tracked.observed;
            send(new SightingEndPayload(sightingId, observed));
            QuaraRenRemoved.LOGGER.debug("Reported sighting {} ended (observed={})", sightingId, observed);
        }
    }

    // ---------------------------------------------------------------------
    // Manager lookups
    // ---------------------------------------------------------------------

    private static java.util.Set<Integer> trackedManifestationIds() {
        // Collects ids from every active sighting in the manager, whether or not it is in TRACKED;
        // this is the before-placement snapshot.
        java.util.Set<Integer> ids = new java.util.HashSet<>();
        for (ActiveSighting sighting : ClientManifestationManager.get().activeSightings()) {
            ids.add(sighting.manifestationId());
        }
        return ids;
    }

    /** The most recently placed sighting body that wasn't already tracked before placement. */
    private static @Nullable HerobrineManifestation newestSightingExcluding(
            java.util.Set<Integer> exclude) {
        // Keeps the highest manifestation id outside exclude. For example, with exclude {3, 5} and
        // active ids 3, 5, 7, 9, it returns body 9. Active sightings whose body lookup is null are
        // skipped, and the result is null when none remain.
        HerobrineManifestation newest = null;
        for (ActiveSighting sighting : ClientManifestationManager.get().activeSightings()) {
            if (exclude.contains(sighting.manifestationId())) {
                continue;
            }
            HerobrineManifestation manifestation = ClientManifestationManager.get()
                    .get(sighting.manifestationId());
            if (manifestation != null && (newest == null || manifestation.id() > newest.id())) {
                newest = manifestation;
            }
        }
        return newest;
    }

    private static @Nullable ActiveSighting findActive(int manifestationId) {
        // Linear scan of the active list, run once per tracked non-dev sighting each tick.
        for (ActiveSighting sighting : ClientManifestationManager.get().activeSightings()) {
            if (sighting.manifestationId() == manifestationId) {
                return sighting;
            }
        }
        return null;
    }

    private static void send(SightingPlacedPayload payload) {
        // Payloads are dropped silently when the server has not declared it accepts this type.
        if (ClientPlayNetworking.canSend(SightingPlacedPayload.TYPE)) {
            ClientPlayNetworking.send(payload);
        }
    }

    private static void send(SightingEndPayload payload) {
        // The tick pass removes the entry before this send, so a dropped end report is never
        // retried.
        if (ClientPlayNetworking.canSend(SightingEndPayload.TYPE)) {
            ClientPlayNetworking.send(payload);
        }
    }

    private static void send(SightingHeartbeatPayload payload) {
        if (ClientPlayNetworking.canSend(SightingHeartbeatPayload.TYPE)) {
            ClientPlayNetworking.send(payload);
        }
    }

    /**
     * Per-sighting record: manifestationId and dev are fixed when it is created, while observed
     * changes over its life.
     */
    private static final class TrackedSighting {
        private final int manifestationId;
        private final boolean dev;
        /**
         * Starts false and is written only in the non-dev branch of tick.
         */
        private boolean observed;

        private TrackedSighting(int manifestationId, boolean dev) {
            this.manifestationId = manifestationId;
            this.dev = dev;
        }
    }
}
