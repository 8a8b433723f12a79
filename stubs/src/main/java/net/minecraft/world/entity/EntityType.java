// Stand-in for Minecraft's EntityType, written from the mod's calls.
package net.minecraft.world.entity;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {
    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    private final EntityFactory<T> factory;
    private final EntityDimensions dimensions;

    private EntityType(EntityFactory<T> factory, EntityDimensions dimensions) {
        this.factory = factory;
        this.dimensions = dimensions;
    }

    public T create(Level level, EntitySpawnReason reason) {
        // The spawn reason is ignored and no feature-flag check is made, so this never gives null
        // for a disabled type as Minecraft's create can.
        return factory.create(this, level);
    }

    public EntityDimensions getDimensions() {
        return dimensions;
    }

    /**
     * Keeps the size; the category, saving, summoning, tracking and loot settings have nothing to
     * act on here (entities are not saved, summoned by command or sent over a network).
     */
    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private float width = 0.6F;
        private float height = 1.8F;
        private Float eyeHeight;

        private Builder(EntityFactory<T> factory) {
            this.factory = factory;
        }

        public static <T extends Entity> Builder<T> of(EntityFactory<T> factory, MobCategory category) {
            return new Builder<>(factory);
        }

        public Builder<T> sized(float width, float height) {
            this.width = width;
            this.height = height;
            return this;
        }

        public Builder<T> eyeHeight(float eyeHeight) {
            this.eyeHeight = eyeHeight;
            return this;
        }

        public Builder<T> clientTrackingRange(int range) {
            return this;
        }

        public Builder<T> updateInterval(int interval) {
            return this;
        }

        public Builder<T> noSave() {
            return this;
        }

        public Builder<T> noSummon() {
            return this;
        }

        public Builder<T> noLootTable() {
            return this;
        }

        public EntityType<T> build(ResourceKey<EntityType<?>> key) {
            float eye = eyeHeight != null ? eyeHeight : height * 0.85F;
            return new EntityType<>(factory, new EntityDimensions(width, height, eye));
        }
    }
}
