// Stand-in for Minecraft's Block (with the parts of BlockBehaviour the mod reaches), written from the mod's calls.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class Block {
    public static final int UPDATE_NEIGHBORS = 1;
    public static final int UPDATE_CLIENTS = 2;

    private static final List<BlockState> STATE_IDS = new ArrayList<>();
    private static final Map<BlockState, Integer> IDS = new HashMap<>();

    final Properties properties;
    final Set<TagKey<Block>> tags = new java.util.HashSet<>();
    String name = "unregistered";
    private final List<Property<?>> stateProperties = new ArrayList<>();
    private final Map<Map<Property<?>, Comparable<?>>, BlockState> states = new HashMap<>();
    private BlockState defaultState;

    public Block(Properties properties) {
        this.properties = properties;
        createBlockStateDefinition(stateProperties);
        Map<Property<?>, Comparable<?>> values = new LinkedHashMap<>();
        for (Property<?> property : stateProperties) values.put(property, property.getPossibleValues().getFirst());
        defaultState = state(values);
    }

    protected void createBlockStateDefinition(List<Property<?>> builder) {
    }

    protected final void registerDefaultState(BlockState state) {
        defaultState = state;
    }

    /** The one canonical state of this block with these property values. */
    public final BlockState state(Map<Property<?>, Comparable<?>> values) {
        return states.computeIfAbsent(Map.copyOf(values), v -> new BlockState(this, new LinkedHashMap<>(values)));
    }

    public final List<Property<?>> getProperties() {
        return stateProperties;
    }

    public final BlockState defaultBlockState() {
        return defaultState;
    }

    public static VoxelShape box(double x1, double y1, double z1, double x2, double y2, double z2) {
        return Shapes.box(x1 / 16.0, y1 / 16.0, z1 / 16.0, x2 / 16.0, y2 / 16.0, z2 / 16.0);
    }

    public static synchronized int getId(BlockState state) {
        if (state == null) return 0;
        // Ids are handed out in order of first request, so they depend on call order and do not
        // match the game's block state ids.
        return IDS.computeIfAbsent(state, s -> {
            STATE_IDS.add(s);
            return STATE_IDS.size() - 1;
        });
    }

    /** Outline shape; subclasses with partial shapes override it. */
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos) {
        return properties.shape != null ? properties.shape : properties.air ? Shapes.empty() : Shapes.block();
    }

    public VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos) {
        return properties.collision ? getShape(state, level, pos) : Shapes.empty();
    }

    public boolean isAir() {
        return properties.air;
    }

    public boolean canOcclude() {
        return properties.occlusion;
    }

    public boolean replaceable() {
        return properties.replaceable;
    }

    public Fluid fluid() {
        return properties.fluid;
    }

    public int lightEmission() {
        return properties.lightLevel;
    }

    public float destroyTime() {
        return properties.destroyTime;
    }

    public boolean hasBlockEntity() {
        return properties.blockEntity;
    }

    /** Whether the block can stay at pos: instantly broken blocks without collision (plants, torches, dust) need a sturdy floor. */
    public boolean canSurvive(BlockState state, BlockGetter level, BlockPos pos) {
        // In the game, a base block always survives. In this stub, any instabreak block without
        // collision needs a sturdy face below it.
        if (properties.collision || properties.air || properties.destroyTime > 0.0F) return true;
        return level.getBlockState(pos.below()).isFaceSturdy(level, pos.below(), net.minecraft.core.Direction.UP);
    }

    public SoundType getSoundType() {
        return properties.sound;
    }

    public boolean hasTag(TagKey<Block> tag) {
        return tags.contains(tag);
    }

    @Override
    public String toString() {
        return "Block{" + name + "}";
    }

    /** The few behaviour switches the stand-in's blocks need. */
    public static final class Properties {
        boolean collision = true;
        boolean occlusion = true;
        boolean replaceable;
        boolean air;
        Fluid fluid = Fluids.EMPTY;
        SoundType sound = SoundType.STONE;
        VoxelShape shape;
        int lightLevel;
        /**
         * Hardness defaults to 1.5 here, while the game's properties default to 0 until a strength
         * is set, which also changes which blocks canSurvive treats as instabreak.
         */
        float destroyTime = 1.5F;
        boolean blockEntity;

        public static Properties of() {
            return new Properties();
        }

        public Properties noCollision() {
            collision = false;
            occlusion = false;
            return this;
        }

        public Properties noOcclusion() {
            occlusion = false;
            return this;
        }

        public Properties replaceable() {
            replaceable = true;
            return this;
        }

        public Properties instabreak() {
            destroyTime = 0.0F;
            return this;
        }

        public Properties hasBlockEntity() {
            blockEntity = true;
            return this;
        }

        public Properties air() {
            air = true;
            destroyTime = 0.0F;
            return noCollision().replaceable();
        }

        public Properties liquid(Fluid fluid) {
            this.fluid = fluid;
            this.destroyTime = 100.0F;
            return noCollision().replaceable();
        }

        public Properties sound(SoundType sound) {
            this.sound = sound;
            return this;
        }

        public Properties lightLevel(int level) {
            this.lightLevel = level;
            return this;
        }

        public Properties shape(VoxelShape shape) {
            this.shape = shape;
            return this;
        }
    }
}
