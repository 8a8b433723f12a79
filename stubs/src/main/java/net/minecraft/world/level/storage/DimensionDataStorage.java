// Stand-in for Minecraft's DimensionDataStorage: one JSON file per saved-data id under <world>/data/, read on first use, written by saveAll.
package net.minecraft.world.level.storage;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public class DimensionDataStorage {
    private final Path dataDir;
    private final Map<SavedDataType<?>, SavedData> cache = new LinkedHashMap<>();

    public DimensionDataStorage(Path dataDir) {
        this.dataDir = dataDir;
    }

    public synchronized <T extends SavedData> T computeIfAbsent(SavedDataType<T> type) {
        T value = get(type);
        if (value == null) {
            value = type.constructor().get();
            cache.put(type, value);
        }
        return value;
    }

    @SuppressWarnings("unchecked")
    public synchronized <T extends SavedData> T get(SavedDataType<T> type) {
        SavedData cached = cache.get(type);
        if (cached != null) return (T) cached;
        Path file = fileFor(type);
        if (!Files.isRegularFile(file)) return null;
        try {
            // Reads plain JSON and never uses the type's dataFixType, whereas the game reads a
            // compressed NBT file and upgrades old data through the data fixers first.
            JsonElement json = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8));
            T value = type.codec().parse(JsonOps.INSTANCE, json).result()
                    .orElseThrow(() -> new IllegalStateException("Cannot read saved data " + file));
            cache.put(type, value);
            return value;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Writes every loaded entry that changed since it was read or last written. */
    @SuppressWarnings("unchecked")
    public synchronized void saveAll() {
        for (Map.Entry<SavedDataType<?>, SavedData> entry : cache.entrySet()) {
            if (!entry.getValue().isDirty()) continue;
            SavedDataType<SavedData> type = (SavedDataType<SavedData>) entry.getKey();
            JsonElement json = type.codec().encodeStart(JsonOps.INSTANCE, entry.getValue()).result()
                    .orElseThrow(() -> new IllegalStateException("Cannot encode saved data " + type.id()));
            Path file = fileFor(type);
            try {
                Files.createDirectories(file.getParent());
                Files.writeString(file, json.toString(), StandardCharsets.UTF_8);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            entry.getValue().setDirty(false);
        }
    }

    private Path fileFor(SavedDataType<?> type) {
        return dataDir.resolve(type.id().getNamespace()).resolve(type.id().getPath() + ".json");
    }
}
