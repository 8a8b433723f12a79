package com.quararen.removed.multiplayer;

import com.quararen.removed.QuaraRenRemoved;
import com.quararen.removed.entity.ManifestationEntityService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Registry of live manifestation slots. Each slot tracks who a manifestation
 * is primarily for, who else may witness it, and which of those viewers have
 * ended their part of it. Entity spawn/despawn stays with
 * {@link com.quararen.removed.entity.ManifestationEntityService}.
 *
 * <h3>Concurrency</h3>
 * By default one manifestation is active world-wide at a time
 * ({@link MultiplayerDefaults#MAX_CONCURRENT_MANIFESTATIONS}). With {@link
 * MultiplayerDefaults#allowFarApartConcurrent} more may run if they are far
 * enough apart.
 */
public final class ManifestationRegistry {
    /**
     * Static state that lasts for the server session and is emptied by clearSession.
     */
    private static final List<ManifestationSlot> SLOTS = new ArrayList<>(2);
    /**
     * Ids start at 1 and rise with each granted reservation. clearSession resets them, so ids
     * repeat across sessions.
     */
    private static int nextSightingId = 1;

    private ManifestationRegistry() {
    }

    /** Why {@link #reserve} refused a slot. */
    public enum Refusal {
        SLOT_BUSY,
        TOO_CLOSE_TO_ACTIVE,
        INVALID_TARGET
    }

    /** Outcome of {@link #reserve}: either a granted slot or a refusal reason. */
    public record Reservation(@Nullable ManifestationSlot slot, @Nullable Refusal refusal) {
        public boolean granted() {
            return this.slot != null;
        }

        public String describe() {
            if (this.granted()) {
                return "granted " + this.slot;
            }
            // A reservation with neither a slot nor a refusal is described as SLOT_BUSY.
            return switch (Objects.requireNonNullElse(this.refusal, Refusal.SLOT_BUSY)) {
                case SLOT_BUSY -> "a manifestation is already active (one Herobrine at a time)";
                case TOO_CLOSE_TO_ACTIVE -> "an active manifestation is within " + (int) MultiplayerDefaults.FAR_APART_MIN_SEPARATION_BLOCKS + " blocks";
                case INVALID_TARGET -> "target cannot host a manifestation right now";
            };
        }
    }

    public static List<ManifestationSlot> slots() {
        // A snapshot, so callers can iterate it while reserve or release changes SLOTS. releaseAll
        // depends on this.
        return Collections.unmodifiableList(new ArrayList<>(SLOTS));
    }

    public static boolean isBusy() {
        return !SLOTS.isEmpty();
    }

    public static int activeCount() {
        return SLOTS.size();
    }

    /** True iff {@code target} may start a new manifestation right now. */
    public static boolean canStartFor(final ServerPlayer target) {
        Objects.requireNonNull(target, "target");
        // Same policy as reserve, but nothing is held, so a later reserve can still be refused.
        return admit(target) == null;
    }

    /**
     * Reserves a slot for a new manifestation, or refuses without reserving
     * anything.
     */
    public static Reservation reserve(final ServerPlayer primary,
                                      final ManifestationSlot.Source source,
                                      final ViewerSelection.Selection selection,
                                      final long gameTime) {
        Objects.requireNonNull(primary, "primary");
        Objects.requireNonNull(source, "source");
        Objects.requireNonNull(selection, "selection");
        // Admission runs before the id counter advances, so refusals use up no sighting ids.
        final Refusal refusal = admit(primary);
        if (refusal != null) {
            return new Reservation(null, refusal);
        }
        // The primary's current position is the anchor until markPlaced replaces it.
        final ManifestationSlot slot = new ManifestationSlot(
                nextSightingId++,
                primary.getUUID(),
                primary.level().dimension(),
                source,
                selection,
                primary.position(),
                gameTime);
        SLOTS.add(slot);
        QuaraRenRemoved.LOGGER.debug("Manifestation slot reserved: {}", slot);
        return new Reservation(slot, null);
    }

    /** Finds a live slot by id. */
    public static Optional<ManifestationSlot> find(final int sightingId) {
        for (final ManifestationSlot slot : SLOTS) {
            if (slot.sightingId() == sightingId) return Optional.of(slot);
        }
        return Optional.empty();
    }

    /** True iff {@code player} is a non-ended viewer of the live slot {@code sightingId}. */
    public static boolean isLiveViewer(final int sightingId, final UUID player) {
        // An unknown or already released id gives false.
        return find(sightingId).filter(slot -> slot.isLiveViewer(player)).isPresent();
    }

    /** The first live slot a player is a viewer of, if any. */
    public static Optional<ManifestationSlot> findForViewer(final UUID player) {
        for (final ManifestationSlot slot : SLOTS) {
            // isViewer also matches ended viewers, so a player stays tied to a slot until it is
            // released or they are dropped.
            if (slot.isViewer(player)) return Optional.of(slot);
        }
        return Optional.empty();
    }

    /** Marks a slot active at its placed position. */
    public static void markPlaced(final ManifestationSlot slot, final Vec3 position, final float yaw, final long gameTime) {
        Objects.requireNonNull(slot, "slot");
        slot.markPlaced(position, yaw, gameTime);
        QuaraRenRemoved.LOGGER.debug("Manifestation slot placed: {}", slot);
    }

    /**
     * Drops {@code viewer} from the slot entirely. Use {@link #markViewerEnded}
     * instead to keep the viewer on record while counting them as ended.
     */
    public static void dropViewer(final ManifestationSlot slot, final UUID viewer) {
        Objects.requireNonNull(slot, "slot");
        slot.dropViewer(viewer);
    }

    /**
     * Records that {@code viewer}'s part of the manifestation ended. The slot
     * itself is released only once every viewer has ended (see
     * {@link #release}). Returns {@code true} iff all viewers have ended.
     */
    public static boolean markViewerEnded(final ManifestationSlot slot, final UUID viewer, final long gameTime, final String reason) {
        Objects.requireNonNull(slot, "slot");
        slot.markViewerEnded(viewer, gameTime);
        // Also true when every viewer was dropped, because an empty viewer set counts as all
        // ended.
        if (slot.allViewersEnded()) {
            release(slot, reason);
            return true;
        }
        return false;
    }

    /** Unconditionally removes a slot and despawns its manifestation entities. */
    public static void release(final ManifestationSlot slot, final String reason) {
        Objects.requireNonNull(slot, "slot");
        // Despawn and logging run only when the slot was still held, so releasing twice does
        // nothing.
        if (SLOTS.remove(slot)) {
            ManifestationEntityService.despawnForSlot(slot.sightingId());
            QuaraRenRemoved.LOGGER.debug("Manifestation slot released ({}): {}", reason, slot);
        }
    }

    public static int releaseAll(final String reason) {
        // The count is taken before releasing; each release shrinks SLOTS, so the loop runs over a
        // snapshot.
        final int held = SLOTS.size();
        for (final ManifestationSlot slot : slots()) {
            release(slot, reason);
        }
        return held;
    }

    /** Returns every slot that has met its timeout rule at {@code gameTime} (does not release them). */
    public static List<ManifestationSlot> expiredSlots(final long gameTime) {
        // Expired slots are only reported; the caller decides how to release them.
        if (SLOTS.isEmpty()) return List.of();
        final List<ManifestationSlot> expired = new ArrayList<>(1);
        for (final ManifestationSlot slot : SLOTS) {
            if (slot.isExpired(gameTime)) expired.add(slot);
        }
        return expired;
    }

    public static void clearSession() {
        // Despawns every manifestation entity, not only those linked to a slot, and logs nothing
        // per slot.
        ManifestationEntityService.despawnAll();
        SLOTS.clear();
        nextSightingId = 1;
    }

    /** Admission policy: why {@code target} may not start a manifestation right now, or null if it may. */
    @Nullable
    private static Refusal admit(final ServerPlayer target) {
        // Spectators are rejected first, before any slot checks.
        if (target.isSpectator()) {
            return Refusal.INVALID_TARGET;
        }
        // A player already on any slot, ended or not, is refused even when the cap would allow
        // another slot.
        if (findForViewer(target.getUUID()).isPresent()) {
            return Refusal.SLOT_BUSY;
        }
        // With nothing active, the cap and distance checks are skipped.
        if (SLOTS.isEmpty()) {
            return null;
        }
        // The volatile flag is read on every call, so changing it affects the next admission.
        final int cap = MultiplayerDefaults.allowFarApartConcurrent
                ? MultiplayerDefaults.MAX_CONCURRENT_MANIFESTATIONS_FAR_APART
                : MultiplayerDefaults.MAX_CONCURRENT_MANIFESTATIONS;
        // With the defaults the cap is 1, so any live slot refuses. With the flag set, a second
        // slot may start.
        if (SLOTS.size() >= cap) {
            return Refusal.SLOT_BUSY;
        }
        final ResourceKey<Level> dimension = target.level().dimension();
        final Vec3 position = target.position();
        // 512 squared is 262144. The test is strict, so anchors exactly 512 blocks apart are
        // allowed.
        final double minSq = MultiplayerDefaults.FAR_APART_MIN_SEPARATION_BLOCKS * MultiplayerDefaults.FAR_APART_MIN_SEPARATION_BLOCKS;
        for (final ManifestationSlot slot : SLOTS) {
            // Slots in other dimensions never block, however close their coordinates are.
            if (slot.dimension().equals(dimension) && slot.anchor().distanceToSqr(position) < minSq) {
                return Refusal.TOO_CLOSE_TO_ACTIVE;
            }
        }
        return null;
    }
}
