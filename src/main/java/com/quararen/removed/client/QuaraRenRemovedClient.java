/*
 * Client entry point: it registers renderers, drives ClientManifestationManager once per client
 * tick while a level is loaded, clears it on disconnect, and wires four server payload types to
 * the manifestation manager and ClientSightingBridge. Every payload handler queues its work with
 * context.client().execute, so the shared manager and bridge are only touched on the client's main
 * thread.
 */
package com.quararen.removed.client;

import com.quararen.removed.client.debug.HerobrineDebugClient;
import com.quararen.removed.client.filming.ClientFilm;
import com.quararen.removed.client.manifestation.ClientManifestationManager;
import com.quararen.removed.client.multiplayer.ClientSightingBridge;
import com.quararen.removed.client.render.HerobrineRenderer;
import com.quararen.removed.client.test.ClientTestHelper;
import com.quararen.removed.entity.HerobrineEntities;
import com.quararen.removed.network.payload.ManifestationEntityPayload;
import com.quararen.removed.network.payload.ManifestationPayload;
import com.quararen.removed.network.payload.RemoveManifestationPayload;
import com.quararen.removed.network.payload.SightingRequestPayload;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.minecraft.client.renderer.entity.NoopRenderer;

public class QuaraRenRemovedClient implements ClientModInitializer {

	@Override
	public void onInitializeClient() {

		// NoopRenderer draws nothing, so the pathing entity has no visible model of its own.
		EntityRendererRegistry.register(
				HerobrineEntities.HEROBRINE_PATHING,
				NoopRenderer::new);

		new HerobrineRenderer().register();

		ClientTickEvents.END_CLIENT_TICK.register(
				client -> {
					// The level is null outside a world, such as on the title screen, and the
					// manager is not ticked then.
					if (client.level != null) {
						ClientManifestationManager.get().tick();
					}
				});

		// Drops client-side manifestation state so none of it carries over into the next
		// connection.
		ClientPlayConnectionEvents.DISCONNECT.register(
				(handler, client) -> ClientManifestationManager.get()
						.clearOnDisconnect());

		ClientSightingBridge.register();
		ClientFilm.register();
		ClientTestHelper.register();
		HerobrineDebugClient.register();

		// Forwards the sighting fields unchanged; the anchor may be null.
		ClientPlayNetworking.registerGlobalReceiver(
				SightingRequestPayload.TYPE,
				(payload, context) ->
						context.client().execute(() ->
								ClientSightingBridge.onSightingRequest(
										payload.sightingId(),
										payload.typeId(),
										payload.mode(),
										payload.tension(),
										payload.anchorOrNull())));

		ClientPlayNetworking.registerGlobalReceiver(
				ManifestationPayload.TYPE,
				(payload, context) ->
						context.client().execute(() -> {

							ClientManifestationManager.get()
									.create(
											payload.id(),
											payload.x(),
											payload.y(),
											payload.z(),
											payload.yaw());

							// Records which manifestation id belongs to the payload's sighting,
							// after the manifestation itself has been created.
							ClientSightingBridge.trackDevManifestation(
									payload.sightingId(),
									payload.id());
						}));

		ClientPlayNetworking.registerGlobalReceiver(
				ManifestationEntityPayload.TYPE,
				(payload, context) ->
						context.client().execute(() ->
								ClientManifestationManager.get()
										.linkEntity(
												payload.sightingId(),
												payload.entityId())));

		ClientPlayNetworking.registerGlobalReceiver(
				RemoveManifestationPayload.TYPE,
				(payload, context) ->
						context.client().execute(() -> {

							// The particle flag is checked before the -1 sentinel, so a payload
							// with portalParticles set and id -1 goes through
							// removeWithPortalParticles(-1) rather than removeAll.
							if (payload.portalParticles()) {

								ClientManifestationManager.get()
										.removeWithPortalParticles(
												payload.id());

								ClientSightingBridge
										.clearTrackedAfterForceRemove();

							} else if (payload.id() == -1) {

								// An id of -1 clears every manifestation.
								ClientManifestationManager.get()
										.removeAll();

								ClientSightingBridge
										.clearTrackedAfterForceRemove();

							} else {

								// Unlike the other two branches, a plain removal leaves the
								// sighting bridge's tracking untouched.
								ClientManifestationManager.get()
										.remove(payload.id());
							}
						}));
	}
}
