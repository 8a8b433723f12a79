// Stand-in for Minecraft's BlockState, written from the mod's calls.
package net.minecraft.world.level.block.state;

import com.mojang.serialization.Codec;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class BlockState {
    /** "namespace:block[property=value,...]", the block by its registry id. */
    public static final Codec<BlockState> CODEC = Codec.STRING.xmap(BlockState::parse, BlockState::serialize);
    private static final double EPS = 1.0E-7;

    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block block, LinkedHashMap<Property<?>, Comparable<?>> values) {
        this.block = block;
        this.values = values;
    }

    public Block getBlock() {
        return block;
    }

    public boolean is(Block other) {
        return block == other;
    }

    public boolean is(TagKey<Block> tag) {
        return block.hasTag(tag);
    }

    public boolean hasProperty(Property<?> property) {
        return values.containsKey(property);
    }

    public <T extends Comparable<T>> T getValue(Property<T> property) {
        Comparable<?> value = values.get(property);
        if (value == null) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + block);
        return property.getValueClass().cast(value);
    }

    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        if (!values.containsKey(property)) throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + block);
        if (!property.getPossibleValues().contains(value)) throw new IllegalArgumentException("Cannot set property " + property + " to " + value);
        LinkedHashMap<Property<?>, Comparable<?>> changed = new LinkedHashMap<>(values);
        changed.put(property, value);
        return block.state(changed);
    }

    public boolean isAir() {
        return block.isAir();
    }

    public boolean canOcclude() {
        return block.canOcclude();
    }

    public boolean canBeReplaced() {
        return block.replaceable();
    }

    public boolean liquid() {
        return !block.fluid().defaultFluidState().isEmpty();
    }

    public FluidState getFluidState() {
        if (liquid()) return block.fluid().defaultFluidState();
        if (hasProperty(BlockStateProperties.WATERLOGGED) && getValue(BlockStateProperties.WATERLOGGED)) {
            return Fluids.WATER.defaultFluidState();
        }
        return Fluids.EMPTY.defaultFluidState();
    }

    public boolean hasBlockEntity() {
        return block.hasBlockEntity();
    }

    public float getDestroySpeed(BlockGetter level, BlockPos pos) {
        return block.destroyTime();
    }

    public boolean canSurvive(BlockGetter level, BlockPos pos) {
        return block.canSurvive(this, level, pos);
    }

    public int getLightEmission() {
        return block.lightEmission();
    }

    public SoundType getSoundType() {
        return block.getSoundType();
    }

    /**
     * This method and the collision and visual shape methods below ignore the CollisionContext;
     * Minecraft passes it to the block, so shapes that depend on the entity, such as
     * scaffolding's, come out the same for every entity here.
     */
    public VoxelShape getShape(BlockGetter level, BlockPos pos, CollisionContext context) {
        return block.getShape(this, level, pos);
    }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
        return block.getCollisionShape(this, level, pos);
    }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos, CollisionContext context) {
        return block.getCollisionShape(this, level, pos);
    }

    public VoxelShape getVisualShape(BlockGetter level, BlockPos pos, CollisionContext context) {
        return block.getCollisionShape(this, level, pos);
    }

    /** Solid in the old sense: a collision shape that fills most of the cell or is full height. */
    public boolean isSolid() {
        VoxelShape shape = block.getCollisionShape(this, EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
        if (shape.isEmpty()) return false;
        AABB bounds = shape.bounds();
        double size = (bounds.maxX - bounds.minX + bounds.maxY - bounds.minY + bounds.maxZ - bounds.minZ) / 3.0;
        return size >= 0.7291666666666666 || bounds.maxY - bounds.minY >= 1.0;
    }

    public boolean blocksMotion() {
        // Minecraft also excludes the bamboo sapling here; this stub excludes only cobweb.
        return block != Blocks.COBWEB && isSolid();
    }

    public boolean isSolidRender() {
        return canOcclude() && isFullCube(block.getShape(this, EmptyBlockGetter.INSTANCE, BlockPos.ZERO));
    }

    public boolean isCollisionShapeFullBlock(BlockGetter level, BlockPos pos) {
        return isFullCube(getCollisionShape(level, pos));
    }

    public boolean isFaceSturdy(BlockGetter level, BlockPos pos, Direction face) {
        for (AABB box : getCollisionShape(level, pos).toAabbs()) {
            boolean coversFace = switch (face.getAxis()) {
                case X -> box.minY <= EPS && box.maxY >= 1 - EPS && box.minZ <= EPS && box.maxZ >= 1 - EPS;
                case Y -> box.minX <= EPS && box.maxX >= 1 - EPS && box.minZ <= EPS && box.maxZ >= 1 - EPS;
                case Z -> box.minX <= EPS && box.maxX >= 1 - EPS && box.minY <= EPS && box.maxY >= 1 - EPS;
            };
            boolean touches = switch (face) {
                case DOWN -> box.minY <= EPS;
                case UP -> box.maxY >= 1 - EPS;
                case NORTH -> box.minZ <= EPS;
                case SOUTH -> box.maxZ >= 1 - EPS;
                case WEST -> box.minX <= EPS;
                case EAST -> box.maxX >= 1 - EPS;
            };
            if (coversFace && touches) return true;
        }
        return false;
    }

    private static boolean isFullCube(VoxelShape shape) {
        for (AABB box : shape.toAabbs()) {
            if (box.minX <= EPS && box.minY <= EPS && box.minZ <= EPS
                    && box.maxX >= 1 - EPS && box.maxY >= 1 - EPS && box.maxZ >= 1 - EPS) return true;
        }
        return false;
    }

    private static String serialize(BlockState state) {
        StringBuilder text = new StringBuilder(String.valueOf(BuiltInRegistries.BLOCK.getKey(state.block)));
        if (state.values.isEmpty()) return text.toString();
        text.append('[');
        state.values.forEach((property, value) -> text.append(property.getName()).append('=').append(nameOf(property, value)).append(','));
        text.setLength(text.length() - 1);
        return text.append(']').toString();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> String nameOf(Property<T> property, Comparable<?> value) {
        return property.getName((T) value);
    }

    /**
     * Minecraft's BlockState.CODEC encodes a map with Name and Properties entries, not this
     * bracketed string.
     */
    private static BlockState parse(String text) {
        int bracket = text.indexOf('[');
        Identifier id = Identifier.parse(bracket < 0 ? text : text.substring(0, bracket));
        Block block = BuiltInRegistries.BLOCK.getValue(id);
        if (block == null) throw new IllegalArgumentException("Unknown block " + id);
        BlockState state = block.defaultBlockState();
        if (bracket < 0) return state;
        for (String pair : text.substring(bracket + 1, text.length() - 1).split(",")) {
            String[] parts = pair.split("=", 2);
            for (Property<?> property : block.getProperties()) {
                if (property.getName().equals(parts[0])) state = withNamed(state, property, parts[1]);
            }
        }
        return state;
    }

    private static <T extends Comparable<T>> BlockState withNamed(BlockState state, Property<T> property, String name) {
        return property.getValue(name).map(value -> state.setValue(property, value)).orElse(state);
    }

    @Override
    public String toString() {
        if (values.isEmpty()) return block.toString();
        StringBuilder text = new StringBuilder(block.toString()).append('[');
        values.forEach((property, value) -> text.append(property.getName()).append('=').append(value).append(','));
        text.setLength(text.length() - 1);
        return text.append(']').toString();
    }
}
