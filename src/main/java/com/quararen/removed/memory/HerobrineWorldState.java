/*
 * Persists the mod's world-wide memory as one saved-data entry on the server: a map of player
 * memories, a capped event history, protected blocks, up to 24 global regions, evidence sites and
 * place traces. get loads it through the server's data storage or creates it with createEmpty;
 * decoding goes through fromCodec, which fills any absent part with an empty one and runs the
 * version ladder. Nested parts that support it receive setDirty as a callback, so their own
 * changes flag the state for saving, and the other mutators call setDirty directly.
 */
package com.quararen.removed.memory;

import com.quararen.removed.QuaraRenRemoved;
import com.quararen.removed.memory.place.PlaceTraceLedger;
import com.quararen.removed.structure.EvidenceSiteTracker;
import com.quararen.removed.structure.ProtectedBlockTracker;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * Root persisted state for Herobrine intelligence: player memories, a small rolling event history,
 * protected blocks, global regions, evidence sites and place traces.
 */
public final class HerobrineWorldState extends SavedData {
    public static final int SCHEMA_VERSION = MemoryDefaults.SCHEMA_VERSION;

    /**
     * Every field is optional with a default, so saves lacking newer sections still decode; the
     * getters always wrap values in Optional.of, so every section is written on save. The saved
     * schema version is the migrated value held in the field.
     */
    public static final Codec<HerobrineWorldState> CODEC = RecordCodecBuilder.create(instance -> instance.group(
        Codec.INT.optionalFieldOf("schemaVersion", SCHEMA_VERSION).forGetter(HerobrineWorldState::schemaVersion),
        Codec.unboundedMap(UUIDUtil.STRING_CODEC, PlayerMemory.CODEC)
            .optionalFieldOf("players", Map.of())
            .forGetter(HerobrineWorldState::playersForCodec),
        EventHistory.CODEC.optionalFieldOf("eventHistory")
            .forGetter(s -> Optional.of(s.eventHistory())),
        ProtectedBlockTracker.CODEC.optionalFieldOf("protectedBlocks")
            .forGetter(s -> Optional.of(s.protectedBlocks())),
        GroupActivityRegion.CODEC.listOf().optionalFieldOf("globalRegions", List.of())
            .forGetter(s -> List.copyOf(s.globalRegions)),
        EvidenceSiteTracker.CODEC.optionalFieldOf("evidenceSites")
            .forGetter(s -> Optional.of(s.evidenceSites())),
        PlaceTraceLedger.CODEC.optionalFieldOf("placeTraces")
            .forGetter(s -> Optional.of(s.placeTraces()))
    ).apply(instance, (schemaVersion, players, eventHistory, protectedBlocks, globalRegions, evidenceSites, placeTraces) -> fromCodec(
        schemaVersion, players, eventHistory, protectedBlocks, globalRegions, evidenceSites, placeTraces)));

    /**
     * Binds the state to an id from the mod, createEmpty as the factory for a world with no saved
     * entry, and the codec for loading and saving.
     */
    public static final SavedDataType<HerobrineWorldState> TYPE = new SavedDataType<>(
        QuaraRenRemoved.id("world_state"),
        HerobrineWorldState::createEmpty,
        CODEC,
        DataFixTypes.LEVEL
    );

    private final int schemaVersion;
    private final Map<java.util.UUID, PlayerMemory> players;
    private final EventHistory eventHistory;
    private final ProtectedBlockTracker protectedBlocks;
    private final List<GroupActivityRegion> globalRegions;
    private final EvidenceSiteTracker evidenceSites;
    private final PlaceTraceLedger placeTraces;

    private HerobrineWorldState(
        int schemaVersion,
        Map<java.util.UUID, PlayerMemory> players,
        EventHistory eventHistory,
        ProtectedBlockTracker protectedBlocks,
        List<GroupActivityRegion> globalRegions,
        EvidenceSiteTracker evidenceSites,
        PlaceTraceLedger placeTraces
    ) {
        this.schemaVersion = schemaVersion;
        this.players = players;
        this.eventHistory = eventHistory;
        this.protectedBlocks = protectedBlocks;
        // Copied into a mutable list because decoded or List.of input may be immutable and
        // setGlobalRegions clears and refills it.
        this.globalRegions = new ArrayList<>(globalRegions);
        this.evidenceSites = evidenceSites;
        this.placeTraces = placeTraces;
        // Must run after all fields are set, since it hands setDirty to every player memory and to
        // the three trackers.
        wireDirtyCallbacks();
    }

    private static HerobrineWorldState fromCodec(
        int declaredSchema,
        Map<UUID, PlayerMemory> players,
        Optional<EventHistory> eventHistory,
        Optional<ProtectedBlockTracker> protectedBlocks,
        List<GroupActivityRegion> globalRegions,
        Optional<EvidenceSiteTracker> evidenceSites,
        Optional<PlaceTraceLedger> placeTraces
    ) {
        // The decoded map is copied into a HashMap because getOrCreate later inserts into it.
        Map<UUID, PlayerMemory> mutable = new HashMap<>();
        for (Map.Entry<UUID, PlayerMemory> entry : players.entrySet()) {
            mutable.put(entry.getKey(), entry.getValue());
        }
        int migrated = migrate(declaredSchema, mutable);
        return new HerobrineWorldState(
            migrated,
            mutable,
            eventHistory.orElseGet(EventHistory::empty),
            protectedBlocks.orElseGet(ProtectedBlockTracker::empty),
            globalRegions == null ? List.of() : globalRegions,
            evidenceSites.orElseGet(EvidenceSiteTracker::empty),
            placeTraces.orElseGet(PlaceTraceLedger::new)
        );
    }

    /** Placeholder migration ladder: each step must update data here when codec changes. */
    private static int migrate(int fromVersion, Map<UUID, PlayerMemory> players) {
        // Each step only raises the number, so any version below 10 comes out as 10, for example 3
        // becomes 10, while a higher version passes through unchanged; the player map is checked
        // for null but not altered.
        Objects.requireNonNull(players, "players");
        int v = fromVersion;
        if (v < 2) {
            v = 2;
        }
        if (v < 3) {
            v = 3;
        }
        if (v < 4) {
            v = 4;
        }
        if (v < 5) {
            v = 5;
        }
        if (v < 6) {
            v = 6;
        }
        if (v < 7) {
            v = 7;
        }
        if (v < 8) {
            v = 8;
        }
        if (v < 9) {
            v = 9;
        }
        if (v < 10) {
            v = 10;
        }
        return v;
    }

    public static HerobrineWorldState createEmpty() {
        return new HerobrineWorldState(
            SCHEMA_VERSION,
            new HashMap<>(),
            EventHistory.empty(),
            ProtectedBlockTracker.empty(),
            List.of(),
            EvidenceSiteTracker.empty(),
            new PlaceTraceLedger()
        );
    }

    public static HerobrineWorldState get(MinecraftServer server) {
        Objects.requireNonNull(server, "server");
        // computeIfAbsent returns the stored instance if already loaded, otherwise loads it from
        // disk through TYPE or builds it with createEmpty.
        return server.getDataStorage().computeIfAbsent(TYPE);
    }

    // ------------------------------------------------------------------ dirty wiring

    private void wireDirtyCallbacks() {
        // Only memories present at construction are wired here; memories added later get their
        // callback in getOrCreate.
        for (PlayerMemory memory : players.values()) {
            memory.setDirtyCallback(this::setDirty);
        }
        protectedBlocks.setDirtyCallback(this::setDirty);
        evidenceSites.setDirtyCallback(this::setDirty);
        placeTraces.setDirtyCallback(this::setDirty);
    }

    private Map<java.util.UUID, PlayerMemory> playersForCodec() {
        // Hands the codec an immutable copy rather than the live map.
        return Map.copyOf(players);
    }

    // ------------------------------------------------------------------ accessors

    public int schemaVersion() {
        return schemaVersion;
    }

    public EventHistory eventHistory() {
        return eventHistory;
    }

    public PlaceTraceLedger placeTraces() {
        return placeTraces;
    }

    public ProtectedBlockTracker protectedBlocks() {
        return protectedBlocks;
    }

    public List<GroupActivityRegion> globalRegions() {
        // Returns a copy so callers cannot alter the stored list.
        return List.copyOf(globalRegions);
    }

    public EvidenceSiteTracker evidenceSites() {
        return evidenceSites;
    }

    public void setGlobalRegions(List<GroupActivityRegion> regions) {
        Objects.requireNonNull(regions, "regions");
        globalRegions.clear();
        // Keeps at most the first 24 entries in the given order; a list of 30 stores items 0
        // through 23 and discards the rest.
        int n = Math.min(regions.size(), 24);
        for (int i = 0; i < n; i++) {
            globalRegions.add(regions.get(i));
        }
        setDirty();
    }

    public PlayerMemory getOrCreate(java.util.UUID playerId) {
        Objects.requireNonNull(playerId, "playerId");
        PlayerMemory existing = players.get(playerId);
        if (existing != null) {
            return existing;
        }
        // A new memory is wired before insertion and the state is marked dirty, so a freshly
        // created empty memory is saved even if nothing else changes.
        PlayerMemory created = PlayerMemory.createDefault();
        created.setDirtyCallback(this::setDirty);
        players.put(playerId, created);
        setDirty();
        return created;
    }

    /**
     * Per-player eviction is disabled — the archive is never deleted. Always returns 0.
     */
    public int evictColdPlayers(Set<java.util.UUID> online) {
        Objects.requireNonNull(online, "online");
        return 0;
    }

    /**
     * Unlike getOrCreate, a lookup miss creates nothing and leaves the state clean.
     */
    public Optional<PlayerMemory> get(java.util.UUID playerId) {
        return Optional.ofNullable(players.get(playerId));
    }

    /**
     * Immutable snapshot of all player memories.
     */
    public Map<java.util.UUID, PlayerMemory> playersView() {
        return Map.copyOf(players);
    }

    // ------------------------------------------------------------------ events

    public void recordEvent(EventRecord record) {
        Objects.requireNonNull(record, "record");
        eventHistory.add(record);
        // The target player's memory is created if absent, so recording an event for a player
        // never seen before adds an entry to the archive; the event history itself keeps only the
        // newest 64 records.
        PlayerMemory memory = getOrCreate(record.targetPlayer());
        memory.noteEvent(record.gameTime(), record.category());
        setDirty();
    }

    /** Call after mutating nested structures without other persisted setters (defensive). */
    public void markChanged() {
        setDirty();
    }

    private static long lastTouched(Map.Entry<UUID, PlayerMemory> entry) {
        return entry.getValue().lastTouchedGameTime();
    }
}
