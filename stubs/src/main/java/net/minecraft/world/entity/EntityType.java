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
    private final MobCategory category;
    private final EntityDimensions dimensions;
    private final boolean canSave;
    private final boolean canSummon;
    private final int clientTrackingRange;
    private final int updateInterval;
    private final ResourceKey<EntityType<?>> key;

    private EntityType(EntityFactory<T> factory, MobCategory category, EntityDimensions dimensions, boolean canSave,
                       boolean canSummon, int clientTrackingRange, int updateInterval, ResourceKey<EntityType<?>> key) {
        this.factory = factory;
        this.category = category;
        this.dimensions = dimensions;
        this.canSave = canSave;
        this.canSummon = canSummon;
        this.clientTrackingRange = clientTrackingRange;
        this.updateInterval = updateInterval;
        this.key = key;
    }

    public T create(Level level, EntitySpawnReason reason) {
        return factory.create(this, level);
    }

    public EntityDimensions getDimensions() {
        return dimensions;
    }

    public float getWidth() {
        return dimensions.width();
    }

    public float getHeight() {
        return dimensions.height();
    }

    public MobCategory getCategory() {
        return category;
    }

    public boolean canSerialize() {
        return canSave;
    }

    public boolean canSummon() {
        return canSummon;
    }

    public int clientTrackingRange() {
        return clientTrackingRange;
    }

    public int updateInterval() {
        return updateInterval;
    }

    public ResourceKey<EntityType<?>> key() {
        return key;
    }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private float width = 0.6F;
        private float height = 1.8F;
        private Float eyeHeight;
        private boolean canSave = true;
        private boolean canSummon = true;
        private int clientTrackingRange = 5;
        private int updateInterval = 3;

        private Builder(EntityFactory<T> factory, MobCategory category) {
            this.factory = factory;
            this.category = category;
        }

        public static <T extends Entity> Builder<T> of(EntityFactory<T> factory, MobCategory category) {
            return new Builder<>(factory, category);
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
            this.clientTrackingRange = range;
            return this;
        }

        public Builder<T> updateInterval(int interval) {
            this.updateInterval = interval;
            return this;
        }

        public Builder<T> noSave() {
            this.canSave = false;
            return this;
        }

        public Builder<T> noSummon() {
            this.canSummon = false;
            return this;
        }

        public Builder<T> noLootTable() {
            return this;
        }

        public EntityType<T> build(ResourceKey<EntityType<?>> key) {
            float eye = eyeHeight != null ? eyeHeight : height * 0.85F;
            return new EntityType<>(factory, category, new EntityDimensions(width, height, eye), canSave, canSummon,
                    clientTrackingRange, updateInterval, key);
        }
    }
}
