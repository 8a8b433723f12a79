/*
 * Registers the custom payload types in both directions and attaches server handlers for the
 * client-to-server ones. Heartbeats and withdrawal requests are checked against the slot that
 * ManifestationRegistry finds by sighting id. Placement and end reports go straight to
 * SightingOrchestrator. Outcome reports update the sender's PlayerMemory in the world state.
 * register must run before any of these payloads is sent or received, because a type that is not
 * in the registry cannot be encoded or decoded.
 */
package com.quararen.removed.network;

import com.quararen.removed.QuaraRenRemoved;
import com.quararen.removed.entity.ManifestationEntityService;
import com.quararen.removed.memory.HerobrineWorldState;
import com.quararen.removed.memory.PlayerMemory;
import com.quararen.removed.multiplayer.ManifestationRegistry;
import com.quararen.removed.multiplayer.SightingOrchestrator;
import com.quararen.removed.network.payload.ManifestationEntityPayload;
import com.quararen.removed.network.payload.ManifestationPayload;
import com.quararen.removed.network.payload.RemoveManifestationPayload;
import com.quararen.removed.network.payload.SharedSightingPayload;
import com.quararen.removed.network.payload.SightingEndPayload;
import com.quararen.removed.network.payload.SightingHeartbeatPayload;
import com.quararen.removed.network.payload.SightingOutcomePayload;
import com.quararen.removed.network.payload.SightingPlacedPayload;
import com.quararen.removed.network.payload.SightingRequestPayload;
import com.quararen.removed.network.payload.WithdrawalBeginPayload;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.server.level.ServerPlayer;

/** Registers payload codecs and server receivers. */
public final class HerobrineNetworking {
    private HerobrineNetworking() {
    }

    public static void register() {
        // Clientbound types carry data from the server to clients, so they need a codec but no
        // receiver here; only serverbound types get handlers below.
        PayloadTypeRegistry.clientboundPlay().register(
                SightingRequestPayload.TYPE, SightingRequestPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(
                ManifestationPayload.TYPE, ManifestationPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(
                RemoveManifestationPayload.TYPE, RemoveManifestationPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(
                SharedSightingPayload.TYPE, SharedSightingPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(
                ManifestationEntityPayload.TYPE, ManifestationEntityPayload.CODEC);
        // Fabric needs a serverbound type to be registered before a receiver is attached for it,
        // so each registration here comes before the matching receiver.
        PayloadTypeRegistry.serverboundPlay().register(
                SightingOutcomePayload.TYPE, SightingOutcomePayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(
                SightingPlacedPayload.TYPE, SightingPlacedPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(
                SightingEndPayload.TYPE, SightingEndPayload.CODEC);

        // Heartbeat: only accepted from a player in the slot's dimension and near its anchor.
        PayloadTypeRegistry.serverboundPlay().register(
                SightingHeartbeatPayload.TYPE, SightingHeartbeatPayload.CODEC);
        ServerPlayNetworking.registerGlobalReceiver(SightingHeartbeatPayload.TYPE, (payload, context) -> {
            ServerPlayer player = context.player();
            // A heartbeat naming a sighting id that is not in the registry is dropped with no
            // reply.
            ManifestationRegistry.find(payload.sightingId()).ifPresent(slot -> {
                if (!slot.dimension().equals(player.level().dimension())) {
                    return;
                }
                // This is plain distance, not squared, so 182 is in blocks: a player 200 blocks
                // from the anchor in the same dimension does not keep the slot busy.
                double playerToAnchor = player.position().distanceTo(slot.anchor());
                if (playerToAnchor <= 182.0) {
                    slot.keepBusyAlive(
                            player.getUUID(),
                            player.level().getServer().overworld().getGameTime());
                }
            });
        });
        PayloadTypeRegistry.serverboundPlay().register(
                WithdrawalBeginPayload.TYPE, WithdrawalBeginPayload.CODEC);

        ServerPlayNetworking.registerGlobalReceiver(SightingPlacedPayload.TYPE, (payload, context) ->
                SightingOrchestrator.handlePlacementReport(context.player(), payload));

        ServerPlayNetworking.registerGlobalReceiver(SightingEndPayload.TYPE, (payload, context) ->
                SightingOrchestrator.handleEndReport(context.player(), payload));

        ServerPlayNetworking.registerGlobalReceiver(WithdrawalBeginPayload.TYPE, (payload, context) ->
                ManifestationRegistry.find(payload.sightingId()).ifPresent(slot -> {
                    // Only a player listed as a viewer of the slot can start a withdrawal.
                    // Requests from anyone else, or for unknown ids, are ignored.
                    if (slot.isViewer(context.player().getUUID())) {
                        ManifestationEntityService.beginWithdrawal(
                                context.player(), payload.sightingId());
                    }
                }));

        ServerPlayNetworking.registerGlobalReceiver(SightingOutcomePayload.TYPE, (payload, context) -> {
            // getOrCreate means a report from a player who has no memory record yet starts a new
            // record instead of being dropped.
            PlayerMemory memory = HerobrineWorldState.get(context.server())
                    .getOrCreate(context.player().getUUID());
            // Each report adds exactly one observed count or one missed count to that player's
            // memory.
            if (payload.observed()) {
                memory.recordSightingObserved();
            } else {
                memory.recordSightingMissed();
            }
            QuaraRenRemoved.LOGGER.debug("Sighting outcome from {}: {}",
                    context.player().getScoreboardName(),
                    payload.observed() ? "observed" : "missed");
        });
    }
}
