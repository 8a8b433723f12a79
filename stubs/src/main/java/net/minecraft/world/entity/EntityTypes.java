// Stand-in for Minecraft's EntityTypes, written from the mod's calls.
package net.minecraft.world.entity;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.animal.cow.Cow;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;

public final class EntityTypes {
    public static final EntityType<Cow> COW = EntityType.Builder.of(Cow::new, MobCategory.CREATURE)
            .sized(0.9F, 1.4F).eyeHeight(1.3F).build(key("cow"));
    public static final EntityType<ItemEntity> ITEM = EntityType.Builder.<ItemEntity>of(ItemEntity::new, MobCategory.MISC)
            .sized(0.25F, 0.25F).eyeHeight(0.2125F).build(key("item"));
    public static final EntityType<Player> PLAYER = EntityType.Builder.<Player>of((type, level) -> null, MobCategory.MISC)
            .sized(0.6F, 1.8F).eyeHeight(1.62F).noSummon().build(key("player"));

    private EntityTypes() {
    }

    private static ResourceKey<EntityType<?>> key(String name) {
        return ResourceKey.create(Registries.ENTITY_TYPE, Identifier.fromNamespaceAndPath("minecraft", name));
    }
}
