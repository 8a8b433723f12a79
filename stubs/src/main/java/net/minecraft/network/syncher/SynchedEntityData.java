// Stand-in for Minecraft's SynchedEntityData, written from the mod's calls.
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/** An entity's tracked values, defined once by the builder and then read and written by accessor. */
public class SynchedEntityData {
    private static final AtomicInteger NEXT_ID = new AtomicInteger();

    private final Object entity;
    private final Map<EntityDataAccessor<?>, Object> values;

    private SynchedEntityData(Object entity, Map<EntityDataAccessor<?>, Object> values) {
        this.entity = entity;
        this.values = values;
    }

    public static <T> EntityDataAccessor<T> defineId(Class<?> clazz, EntityDataSerializer<T> serializer) {
        // One global counter here; Minecraft numbers ids per entity class, continuing after its
        // superclass's ids.
        return new EntityDataAccessor<>(NEXT_ID.getAndIncrement(), serializer);
    }

    public <T> T get(EntityDataAccessor<T> accessor) {
        if (!values.containsKey(accessor)) {
            throw new IllegalArgumentException("Data value id " + accessor.id() + " is not defined for " + entity);
        }
        @SuppressWarnings("unchecked")
        T value = (T) values.get(accessor);
        return value;
    }

    public <T> void set(EntityDataAccessor<T> accessor, T value) {
        get(accessor); // throws for a value the builder did not define
        // Only stores the value; Minecraft also marks a changed value dirty for syncing to
        // clients.
        values.put(accessor, value);
    }

    public static class Builder {
        private final Object entity;
        private final Map<EntityDataAccessor<?>, Object> values = new HashMap<>();

        public Builder(Object entity) {
            this.entity = entity;
        }

        public <T> Builder define(EntityDataAccessor<T> accessor, T value) {
            if (values.containsKey(accessor)) {
                throw new IllegalArgumentException("Duplicate id value for " + accessor.id() + "!");
            }
            values.put(accessor, value);
            return this;
        }

        public SynchedEntityData build() {
            return new SynchedEntityData(entity, values);
        }
    }
}
