/*
 * Acts as the mod's common Fabric entry point: onInitialize calls a fixed run of static register
 * hooks across the mod's packages, starting with HerobrineEntities and ending with
 * StructureServices, then hands command setup to Fabric's command event and logs one line when
 * done. The static id helper turns a path into an identifier under MOD_ID, giving every caller one
 * shared namespace.
 */
package com.quararen.removed;

import com.quararen.removed.command.HerobrineCommands;
import com.quararen.removed.debug.CandidateOverlayService;
import com.quararen.removed.debug.DirectorNotifications;
import com.quararen.removed.debug.HeatmapOverlayService;
import com.quararen.removed.debug.HerobrineDebugNetworking;
import com.quararen.removed.debug.ManifestationBeaconOverlayService;
import com.quararen.removed.debug.PlaceLabelsService;
import com.quararen.removed.director.HerobrineDirector;
import com.quararen.removed.entity.HerobrineEntities;
import com.quararen.removed.event.HerobrineEvents;
import com.quararen.removed.filming.FilmSession;
import com.quararen.removed.memory.HerobrineMemoryService;
import com.quararen.removed.multiplayer.MultiplayerServices;
import com.quararen.removed.network.HerobrineNetworking;
import com.quararen.removed.structure.StructureServices;
import com.quararen.removed.test.TestNetworking;
import com.quararen.removed.test.TestRunner;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.resources.Identifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QuaraRenRemoved implements ModInitializer {

	/**
	 * Doubles as the logger name and as the namespace of every identifier built by id, so changing
	 * it renames all of them.
	 */
	public static final String MOD_ID = "buthewasremoved";

	public static final Logger LOGGER =
			LoggerFactory.getLogger(MOD_ID);

	@Override
	public void onInitialize() {

		HerobrineEntities.register();

		HerobrineNetworking.register();
		TestNetworking.register();
		FilmSession.register();
		TestRunner.register();
		HerobrineDebugNetworking.register();
		HeatmapOverlayService.register();
		CandidateOverlayService.register();
		ManifestationBeaconOverlayService.register();
		PlaceLabelsService.register();
		DirectorNotifications.register();

		HerobrineMemoryService.register();
		MultiplayerServices.register();
		HerobrineDirector.register();

		HerobrineEvents.registerAll();

		StructureServices.register();

		// Commands are not registered here directly; the lambda runs whenever Fabric fires the
		// event, and only the dispatcher is passed on.
		CommandRegistrationCallback.EVENT.register(
				(dispatcher, registryAccess, environment) ->
						HerobrineCommands.register(dispatcher));

		LOGGER.info("QuaraRenRemoved initialized");
	}

	/**
	 * For example, id("marker") yields the identifier buthewasremoved:marker.
	 */
	public static Identifier id(String path) {

		return Identifier.fromNamespaceAndPath(
				MOD_ID,
				path);
	}
}
