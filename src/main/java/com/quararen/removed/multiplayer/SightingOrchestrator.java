package com.quararen.removed.multiplayer;

import com.quararen.removed.QuaraRenRemoved;
import com.quararen.removed.entity.HerobrinePathingEntity;
import com.quararen.removed.entity.ManifestationEntityService;
import com.quararen.removed.memory.HerobrineWorldState;
import com.quararen.removed.network.payload.ManifestationEntityPayload;
import com.quararen.removed.network.payload.ManifestationPayload;
import com.quararen.removed.network.payload.RemoveManifestationPayload;
import com.quararen.removed.network.payload.SharedSightingPayload;
import com.quararen.removed.network.payload.SightingEndPayload;
import com.quararen.removed.network.payload.SightingPlacedPayload;
import com.quararen.removed.network.payload.SightingRequestPayload;
import com.quararen.removed.world.GroundSnap;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Single front door for sending a Herobrine model to a player.
 *
 * <p>Reserves a manifestation slot for the chosen viewers, sends the request to
 * the primary, and keeps the slot until the manifestation ends — by report,
 * catch, ender pearl, offline viewers, timeout or removal.</p>
 */
public final class SightingOrchestrator {

    /** Reserves a solo command slot at the viewer's own position, already placed. */
    public static Launch requestFilmingSlot(ServerPlayer viewer) {
        // Reserves a solo slot but sends no request, spawns no body and records no offer. The slot
        // is marked placed at the viewer's own position straight away.
        ManifestationRegistry.Reservation reservation = ManifestationRegistry.reserve(viewer,
                ManifestationSlot.Source.COMMAND_MANIFEST, ViewerSelection.solo(viewer.getUUID()),
                gameTime(viewer.level().getServer()));
        if (!reservation.granted()) {
            return Launch.refused(reservation.describe());
        }
        // A granted reservation carries a slot. requireNonNull makes a broken grant fail here
        // rather than later.
        ManifestationSlot slot = Objects.requireNonNull(reservation.slot());
        ManifestationRegistry.markPlaced(slot, viewer.position(), viewer.getYRot(),
                gameTime(viewer.level().getServer()));
        return Launch.started(slot, "filming reserved");
    }

    /**
     * Static entry points only; never instantiated.
     */
    private SightingOrchestrator() {}

    /** Outcome of a launch request. */
    public record Launch(boolean started, @Nullable ManifestationSlot slot, String detail) {
        static Launch refused(String detail) {
            return new Launch(false, null, detail);
        }

        static Launch started(ManifestationSlot slot, String detail) {
            return new Launch(true, slot, detail);
        }
    }

    /** Request a natural distant sighting for {@code primary}. */
    public static Launch requestSighting(ServerPlayer primary, ManifestationSlot.Source source) {
        return requestSighting(primary, source, SightingTypes.DISTANT_WATCHING);
    }

    /**
     * true maps to WATER_SIGHTING and false to DISTANT_WATCHING.
     */
    @Deprecated
    public static Launch requestSighting(ServerPlayer primary,
                                         ManifestationSlot.Source source,
                                         boolean waterSurfaceSighting) {
        return requestSighting(primary, source,
                waterSurfaceSighting ? SightingTypes.WATER_SIGHTING : SightingTypes.DISTANT_WATCHING);
    }

    @Deprecated
    public static Launch requestSighting(ServerPlayer primary,
                                         ManifestationSlot.Source source,
                                         SightingPlacementMode placementMode) {
        // Delegates to whatever type SightingTypes.forMode returns for the mode.
        return requestSighting(primary, source, SightingTypes.forMode(placementMode));
    }

    /**
     * Open a manifestation slot for the given type and send the sighting request
     * to the primary, which then reports back its placement.
     */
    public static Launch requestSighting(ServerPlayer primary,
                                         ManifestationSlot.Source source,
                                         SightingType type) {
        return requestSighting(primary, source, type, null);
    }

    /**
     * A null placementAnchor sends the request without an anchor. The log detail gets an " anchor"
     * suffix only when one is given.
     */
    public static Launch requestSighting(ServerPlayer primary,
                                         ManifestationSlot.Source source,
                                         SightingType type,
                                         @Nullable Vec3 placementAnchor) {
        Objects.requireNonNull(primary, "primary");
        Objects.requireNonNull(source, "source");
        Objects.requireNonNull(type, "type");
        MinecraftServer server = primary.level().getServer();
        // Refuse before reserving so a missing server never leaves a reserved slot behind.
        if (server == null) {
            return Launch.refused("no server");
        }
        // Every timestamp comes from the overworld clock, whatever dimension the primary is in.
        long now = gameTime(server);

        // Solo types never consult ViewerSelection.choose. Shared types draw viewers with the
        // primary's own random source.
        ViewerSelection.Selection selection = type.soloOnly()
                ? ViewerSelection.solo(primary.getUUID())
                : ViewerSelection.choose(primary, primary.getRandom());

        ManifestationRegistry.Reservation reservation =
                ManifestationRegistry.reserve(primary, source, selection, now);
        if (!reservation.granted()) {
            QuaraRenRemoved.LOGGER.debug("Sighting refused for {}: {}", primary.getScoreboardName(), reservation.describe());
            return Launch.refused(reservation.describe());
        }

        ManifestationSlot slot = Objects.requireNonNull(reservation.slot());
        // The type id must be set before the request goes out, because placement reports branch on
        // slot.typeId().
        slot.setTypeId(type.id());

        // The primary's current tension travels with the request.
        double tension = HerobrineWorldState.get(server).getOrCreate(primary.getUUID()).tension();
        ServerPlayNetworking.send(primary,
                SightingRequestPayload.of(slot.sightingId(), type, tension, placementAnchor));
        // Only the primary is recorded here. Shared viewers are recorded when the placement fans
        // out to them.
        recordOffered(server, primary.getUUID());

        String detail = String.format("slot#%d scope=%s viewers=%d type=%s mode=%s%s",
                slot.sightingId(), selection.scope(), selection.viewerCount(),
                type.id(), type.placementMode(), placementAnchor != null ? " anchor" : "");
        QuaraRenRemoved.LOGGER.debug("Sighting request sent to {} ({})",
                primary.getScoreboardName(), detail);
        return Launch.started(slot, detail);
    }

    /**
     * Developer-command variant: the server already knows the anchor, so no
     * placement roundtrip is needed — the slot is opened already placed, the
     * body is spawned, and the viewer receives the fixed payload.
     */
    public static Launch requestDevManifestation(ServerPlayer viewer, int manifestationId,
                                                 double x, double y, double z, float yaw) {
        Objects.requireNonNull(viewer, "viewer");
        MinecraftServer server = viewer.level().getServer();
        if (server == null) {
            return Launch.refused("no server");
        }
        long now = gameTime(server);

        // Developer commands target only the issuing player.
        ManifestationRegistry.Reservation reservation =
                ManifestationRegistry.reserve(viewer,
                        ManifestationSlot.Source.COMMAND_MANIFEST,
                        ViewerSelection.solo(viewer.getUUID()),
                        now);
        if (!reservation.granted()) {
            return Launch.refused(reservation.describe());
        }
        ManifestationSlot slot = Objects.requireNonNull(reservation.slot());
        Vec3 anchor = new Vec3(x, y, z);
        ManifestationRegistry.markPlaced(slot, anchor, yaw, now);
        // The viewer receives the payload first, so the client body exists when the pathing body
        // links to it. The slot stays placed even when no body can be spawned.
        ServerPlayNetworking.send(viewer,
                new ManifestationPayload(manifestationId, slot.sightingId(), x, y, z, yaw));
        if (viewer.level() instanceof ServerLevel level) {
            ManifestationEntityService.spawnForSlot(level, slot, anchor, yaw);
        }
        return Launch.started(slot, "slot#" + slot.sightingId());
    }

    // --- server-side report handlers (called by the payload receivers) -------

    /**
     * The client found a placement for an open slot. Only the primary may place;
     * accepted placements fan out to shared viewers before the body is spawned.
     */
    public static void handlePlacementReport(ServerPlayer reporter, SightingPlacedPayload payload) {
        Objects.requireNonNull(reporter, "reporter");
        Objects.requireNonNull(payload, "payload");
        MinecraftServer server = reporter.level().getServer();
        if (server == null) {
            return;
        }
        // A missing slot means it was already released, so late reports are dropped.
        Optional<ManifestationSlot> found = ManifestationRegistry.find(payload.sightingId());
        if (found.isEmpty()) {
            QuaraRenRemoved.LOGGER.debug("Ignoring stale placement report from {} for slot#{}",
                    reporter.getScoreboardName(), payload.sightingId());
            return;
        }
        ManifestationSlot slot = found.get();
        // Shared viewers cannot move or abort a slot; only the primary's report counts.
        if (!slot.primaryViewer().equals(reporter.getUUID())) {
            QuaraRenRemoved.LOGGER.debug("Ignoring placement report for slot#{} from non-primary {}",
                    payload.sightingId(), reporter.getScoreboardName());
            return;
        }
        long now = gameTime(server);
        // An aborted placement releases the whole slot, for every viewer, not just the primary.
        if (!payload.placed()) {
            ManifestationRegistry.release(slot, "placement aborted");
            return;
        }
        Vec3 placedAt = new Vec3(payload.x(), payload.y(), payload.z());
        // Tree crossings never fan out to shared viewers. treePositionInBounds also covers the
        // finite-value checks the general path does below.
        if (SightingTypes.TREE_CROSSING.id().equals(slot.typeId())) {
            // The server re-checks that the reporter is still a live viewer in
            // the slot's dimension, that the placement lies near both the anchor
            // and the player, and that its chunk is loaded. Once the slot is
            // ACTIVE, the report becomes a body handoff; otherwise it only marks
            // the slot placed.
            if (!slot.isLiveViewer(reporter.getUUID())
                    || !reporter.level().dimension().equals(slot.dimension())
                    || !treePositionInBounds(slot.anchor(), reporter.position(), placedAt, payload.yaw())
                    || !reporter.level().isLoaded(BlockPos.containing(placedAt))) {
                return;
            }
            // Before ACTIVE a report only moves the placement. Once ACTIVE it spawns the body.
            boolean live = slot.phase() == ManifestationSlot.Phase.ACTIVE;
            Optional<HerobrinePathingEntity> existing = ManifestationEntityService.find(slot.sightingId());
            if (live && existing.isPresent()) {
                // Duplicate report. Return the existing body without
                // creating a second one.
                ServerPlayNetworking.send(reporter,
                        new ManifestationEntityPayload(slot.sightingId(), existing.get().getId()));
                return;
            }
            // Ground is validated only for a live handoff. Non-live placements are stored without
            // a ground check.
            if (live && !validTreeHandoffGround(reporter, placedAt)) {
                return;
            }
            // Both the live and non-live paths store the reported placement before deciding
            // whether to spawn.
            ManifestationRegistry.markPlaced(slot, placedAt, payload.yaw(), now);
            if (!live) {
                return;
            }
            if (reporter.level() instanceof ServerLevel level) {
                ManifestationEntityService.spawnForSlot(level, slot, placedAt, payload.yaw());
            }
            return;
        }
        // Finite checks come before BlockPos.containing, so NaN or infinite coordinates never
        // reach the loaded-chunk lookup.
        if (!Double.isFinite(placedAt.x)
                || !Double.isFinite(placedAt.y)
                || !Double.isFinite(placedAt.z)
                || !Float.isFinite(payload.yaw())
                || !reporter.level().isLoaded(BlockPos.containing(placedAt))) {
            return;
        }
        // The slot is marked placed before fan-out. Fan-out may drop ineligible viewers, and only
        // then is the body spawned.
        ManifestationRegistry.markPlaced(slot, placedAt, payload.yaw(), now);
        fanOutSharedViewers(server, slot, placedAt, payload.yaw());
        // Some types declare no pathing body at placement; stage none for them.
        if (!SightingTypes.byId(slot.typeId()).pathingBodyAtPlacement()) {
            return;
        }
        if (reporter.level() instanceof ServerLevel level) {
            ManifestationEntityService.spawnForSlot(level, slot, placedAt, payload.yaw());
        }
    }

    /**
     * The reported position and yaw must be finite, and the position must lie
     * within 58.5 blocks and 16 blocks of height of both the anchor and the player.
     */
    static boolean treePositionInBounds(Vec3 origin, Vec3 player, Vec3 position, float yaw) {
        // 58.5 blocks squared is 3422.25. The same limit applies to both the anchor and the
        // player, plus a 16-block height band for each.
        double radius = 58.0 + 0.5;
        return Double.isFinite(position.x)
                && Double.isFinite(position.y)
                && Double.isFinite(position.z)
                && Float.isFinite(yaw)
                && position.distanceToSqr(origin) <= radius * radius
                && position.distanceToSqr(player) <= radius * radius
                && Math.abs(position.y - origin.y) <= 16.0
                && Math.abs(position.y - player.y) <= 16.0;
    }

    /**
     * A live handoff requires the body box to sit on loaded, fluid-free blocks
     * with standing room and a supported footprint.
     */
    private static boolean validTreeHandoffGround(ServerPlayer viewer, Vec3 feet) {
        ServerLevel level = viewer.level();
        AABB body = GroundSnap.bodyBox(feet.x, feet.y, feet.z);
        // The scan starts 0.05 below the feet so the supporting block is included. For example,
        // feet.y = 64.0 starts the scan at y = 63.
        for (BlockPos pos : BlockPos.betweenClosed(
                BlockPos.containing(body.minX, feet.y - 0.05, body.minZ),
                BlockPos.containing(body.maxX, body.maxY, body.maxZ))) {
            // Any unloaded or fluid block in the box rejects the handoff outright.
            if (!level.isLoaded(pos) || !level.getFluidState(pos).isEmpty()) {
                return false;
            }
        }
        return GroundSnap.hasStandingRoom(level, feet.x, feet.y, feet.z)
                && ManifestationEntityService.treeFootprintSupported(level, feet);
    }

    /** The client reported the sighting's end; mark that viewer finished. */
    public static void handleEndReport(ServerPlayer reporter, SightingEndPayload payload) {
        Objects.requireNonNull(reporter, "reporter");
        Objects.requireNonNull(payload, "payload");
        MinecraftServer server = reporter.level().getServer();
        if (server == null) {
            return;
        }
        Optional<ManifestationSlot> found = ManifestationRegistry.find(payload.sightingId());
        // Reports from players who are not viewers of the slot are treated as stale.
        if (found.isEmpty() || !found.get().isViewer(reporter.getUUID())) {
            QuaraRenRemoved.LOGGER.debug("Ignoring stale sighting end from {} for slot#{}",
                    reporter.getScoreboardName(), payload.sightingId());
            return;
        }
        // The observed flag only selects the reason string: "observed" or "missed".
        ManifestationRegistry.markViewerEnded(found.get(), reporter.getUUID(), gameTime(server),
                payload.observed() ? "observed" : "missed");
    }

    /**
     * The manifestation body vanishes when it catches someone: every live viewer
     * gets a portal removal and the slot is released. A body without a slot is
     * simply discarded.
     */
    public static void vanishCaught(ServerLevel level, HerobrinePathingEntity entity) {
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(entity, "entity");
        int slotId = entity.sightingId();
        Optional<ManifestationSlot> found = ManifestationRegistry.find(slotId);
        if (found.isEmpty()) {
            // A body without a slot is discarded only if still alive, avoiding a second discard.
            if (entity.isAlive()) {
                entity.discard();
            }
            return;
        }
        ManifestationSlot slot = found.get();
        MinecraftServer server = level.getServer();
        // Offline viewers and viewers who already ended get no portal removal. The slot is
        // released only after all sends.
        for (UUID viewer : slot.viewers()) {
            ServerPlayer player = server.getPlayerList().getPlayer(viewer);
            if (player != null && slot.isLiveViewer(viewer)) {
                ServerPlayNetworking.send(player, RemoveManifestationPayload.allWithPortal());
            }
        }
        ManifestationRegistry.release(slot, "caught");
        QuaraRenRemoved.LOGGER.debug("Catch teleport released slot#{}", slotId);
    }

    /**
     * Throwing an ender pearl ends the player's part in every slot they are
     * still watching, with a single portal removal sent to them.
     */
    public static void releaseViewerOnEnderPearl(ServerPlayer player) {
        Objects.requireNonNull(player, "player");
        MinecraftServer server = player.level().getServer();
        // isBusy is an early out so a throw with no open slots touches nothing.
        if (server == null || !ManifestationRegistry.isBusy()) {
            return;
        }
        UUID subject = player.getUUID();
        long now = gameTime(server);
        boolean removed = false;
        for (ManifestationSlot slot : ManifestationRegistry.slots()) {
            if (!slot.isLiveViewer(subject)) {
                continue;
            }
            // One portal removal covers every slot the player leaves in this call.
            if (!removed) {
                ServerPlayNetworking.send(player, RemoveManifestationPayload.allWithPortal());
                removed = true;
            }
            ManifestationRegistry.markViewerEnded(slot, subject, now, "ender_pearl");
            QuaraRenRemoved.LOGGER.debug("Released manifestation slot#{} for {} after ender pearl",
                    slot.sightingId(), player.getScoreboardName());
        }
    }

    // --- server tick: offline viewers + timeouts ------------------------------

    /** Ends offline viewers and releases expired slots. */
    public static void tick(MinecraftServer server) {
        Objects.requireNonNull(server, "server");
        if (!ManifestationRegistry.isBusy()) {
            return;
        }
        long now = gameTime(server);
        // Offline viewers are ended before expiry, so expired slots are judged after that pass.
        for (ManifestationSlot slot : ManifestationRegistry.slots()) {
            releaseOfflineViewers(server, slot, now);
        }
        for (ManifestationSlot slot : ManifestationRegistry.expiredSlots(now)) {
            // Only command manifestations and distant-busy sightings get
            // remove broadcasts on timeout.
            if (slot.source() == ManifestationSlot.Source.COMMAND_MANIFEST
                    || slot.typeId().equals(SightingTypes.DISTANT_BUSY.id())) {
                sendRemoveAll(server, slot);
            }
            QuaraRenRemoved.LOGGER.debug("Manifestation slot timed out after {} ticks: {}",
                    slot.timeoutTicks(), slot);
            ManifestationRegistry.release(slot, "timeout");
        }
    }

    /** Remove every manifestation everywhere. Returns slots affected. */
    public static int clearAll(MinecraftServer server, String reason) {
        Objects.requireNonNull(server, "server");
        int affected = 0;
        // Removals go to every listed viewer who is online, including ones who already ended. The
        // count is taken before releaseAll empties the registry.
        for (ManifestationSlot slot : ManifestationRegistry.slots()) {
            sendRemoveAll(server, slot);
            affected++;
        }
        ManifestationRegistry.releaseAll(reason);
        return affected;
    }

    private static void releaseOfflineViewers(MinecraftServer server, ManifestationSlot slot, long now) {
        for (UUID viewer : slot.viewers()) {
            if (slot.isLiveViewer(viewer) && server.getPlayerList().getPlayer(viewer) == null) {
                ManifestationRegistry.markViewerEnded(slot, viewer, now, "viewer offline");
            }
        }
    }

    /**
     * Second viewers receive the {@link SharedSightingPayload} at placement if
     * they are online, not spectating, in the slot's dimension and between 18
     * and 72 blocks away; everyone else is dropped from the slot.
     */
    private static void fanOutSharedViewers(MinecraftServer server, ManifestationSlot slot, Vec3 placedAt, float yaw) {
        // Works on a copy so removing the primary does not touch the slot's list. This also keeps
        // dropViewer from altering the list being iterated.
        List<UUID> shared = new ArrayList<>(slot.viewers());
        shared.remove(slot.primaryViewer());
        if (shared.isEmpty()) {
            return;
        }
        // 5184 is 72 squared and 324 is 18 squared, so eligible viewers are 18 to 72 blocks from
        // the placement.
        double maxSq = 5184.0;
        double minSq = 324.0;
        for (UUID viewer : shared) {
            ServerPlayer player = server.getPlayerList().getPlayer(viewer);
            // Offline viewers get MAX_VALUE so they fail the range test and are dropped.
            double distSq = player != null ? player.distanceToSqr(placedAt) : Double.MAX_VALUE;
            boolean eligible = player != null && !player.isSpectator()
                    && player.level().dimension().equals(slot.dimension())
                    && distSq <= maxSq
                    && distSq >= minSq;
            if (!eligible) {
                ManifestationRegistry.dropViewer(slot, viewer);
                continue;
            }
            ServerPlayNetworking.send(player, new SharedSightingPayload(slot.sightingId(), slot.typeId(),
                    placedAt.x, placedAt.y, placedAt.z, yaw));
            recordOffered(server, viewer);
            QuaraRenRemoved.LOGGER.debug("Shared manifestation slot#{} mirrored to {}",
                    slot.sightingId(), player.getScoreboardName());
        }
    }

    private static void sendRemoveAll(MinecraftServer server, ManifestationSlot slot) {
        for (UUID viewer : slot.viewers()) {
            ServerPlayer player = server.getPlayerList().getPlayer(viewer);
            if (player != null) {
                // Timeout and clear send the plain removal; catch and ender pearl send the portal
                // variant.
                ServerPlayNetworking.send(player, RemoveManifestationPayload.all());
            }
        }
    }

    private static void recordOffered(MinecraftServer server, UUID viewer) {
        HerobrineWorldState.get(server).getOrCreate(viewer).recordSightingOffered();
    }

    private static long gameTime(MinecraftServer server) {
        // The overworld game time is the shared clock for reservations, placements and expiry
        // across dimensions.
        return server.overworld().getGameTime();
    }
}
