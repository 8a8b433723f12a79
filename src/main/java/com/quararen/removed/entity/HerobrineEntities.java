/*
 * Registers the pathing manifestation entity type while the class initializes: a 0.6 by 1.8
 * miscellaneous mob with eye height 1.62 that is never saved, summoned or given loot. register()
 * must run afterward to attach default attributes from HerobrinePathingEntity.createAttributes.
 */
package com.quararen.removed.entity;

import com.quararen.removed.QuaraRenRemoved;

import net.fabricmc.fabric.api.object.builder.v1.entity.FabricDefaultAttributeRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;

/**
 * Entity-type registration for manifestations.
 */
public final class HerobrineEntities {
	public static final ResourceKey<EntityType<?>> HEROBRINE_PATHING_KEY = ResourceKey.create(
		Registries.ENTITY_TYPE,
		QuaraRenRemoved.id("herobrine_pathing")
	);

	public static final EntityType<HerobrinePathingEntity> HEROBRINE_PATHING = register(
		"herobrine_pathing",
		EntityType.Builder.of(HerobrinePathingEntity::new, MobCategory.MISC)
			.sized(0.6F, 1.8F)
			.eyeHeight(1.62F)
			.clientTrackingRange(64)
			.updateInterval(1)
			.noSave()
			.noSummon()
			.noLootTable()
			.build(HEROBRINE_PATHING_KEY)
	);

	private HerobrineEntities() {
	}

	public static void register() {
		FabricDefaultAttributeRegistry.register(HEROBRINE_PATHING, HerobrinePathingEntity.createAttributes());
	}

	private static EntityType<HerobrinePathingEntity> register(String path, EntityType<HerobrinePathingEntity> type) {
		// The registry id uses the literal namespace buthewasremoved together with the given path.
		return Registry.register(BuiltInRegistries.ENTITY_TYPE, Identifier.fromNamespaceAndPath("buthewasremoved", path), type);
	}
}
