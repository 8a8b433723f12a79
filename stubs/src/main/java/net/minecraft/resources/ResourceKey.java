// Stand-in for Minecraft's ResourceKey, written from the mod's calls.
package net.minecraft.resources;

import com.mojang.serialization.Codec;
import io.netty.buffer.ByteBuf;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.Registry;
import net.minecraft.network.codec.StreamCodec;

/** The id of a value in a given registry. Keys are interned, so equal keys are the same object. */
public final class ResourceKey<T> {
    private static final Map<String, ResourceKey<?>> INTERNED = new ConcurrentHashMap<>();
    private static final Identifier ROOT = Identifier.withDefaultNamespace("root");

    private final Identifier registryName;
    private final Identifier identifier;

    private ResourceKey(Identifier registryName, Identifier identifier) {
        this.registryName = registryName;
        this.identifier = identifier;
    }

    @SuppressWarnings("unchecked")
    private static <T> ResourceKey<T> intern(Identifier registryName, Identifier identifier) {
        return (ResourceKey<T>) INTERNED.computeIfAbsent(registryName + " / " + identifier,
                k -> new ResourceKey<>(registryName, identifier));
    }

    public static <T> ResourceKey<T> create(ResourceKey<? extends Registry<T>> registryKey, Identifier identifier) {
        return intern(registryKey.identifier, identifier);
    }

    public static <T> ResourceKey<Registry<T>> createRegistryKey(Identifier registryName) {
        return intern(ROOT, registryName);
    }

    public static <T> Codec<ResourceKey<T>> codec(ResourceKey<? extends Registry<T>> registryKey) {
        return Identifier.CODEC.xmap(id -> create(registryKey, id), ResourceKey::identifier);
    }

    public static <T> StreamCodec<ByteBuf, ResourceKey<T>> streamCodec(ResourceKey<? extends Registry<T>> registryKey) {
        return new StreamCodec<>() {
            @Override
            public ResourceKey<T> decode(ByteBuf buf) {
                // Reads an int length here; Minecraft's stream codec uses a VarInt-prefixed UTF-8
                // id, so the bytes differ.
                byte[] bytes = new byte[buf.readInt()];
                buf.readBytes(bytes);
                return create(registryKey, Identifier.parse(new String(bytes, StandardCharsets.UTF_8)));
            }

            @Override
            public void encode(ByteBuf buf, ResourceKey<T> key) {
                byte[] bytes = key.identifier().toString().getBytes(StandardCharsets.UTF_8);
                buf.writeInt(bytes.length);
                buf.writeBytes(bytes);
            }
        };
    }

    /**
     * Minecraft's ResourceKey also exposes its registry name, which has no getter here.
     */
    public Identifier identifier() { return identifier; }

    @Override
    public String toString() { return "ResourceKey[" + registryName + " / " + identifier + "]"; }
}
