/*
 * Keeps the client's Herobrine bodies in an id-keyed map, plus a parallel map of ActiveSighting
 * state for bodies created as sightings, and drives both from one shared instance. Every body
 * starts in a watching behaviour. Each tick() advances each body and keeps its sighting's position
 * and age in step. It then observes the body and derives an anti-comedy reason from the blocks
 * around it. That reason may force an end or a behaviour switch; otherwise the behaviour's own
 * tick result decides. Endings are gathered during the loop and applied afterwards, and tracked
 * endings send one outcome to the server. linkEntity finds bodies by sighting id, so it only takes
 * effect after linkSighting has set that id.
 */
package com.quararen.removed.client.manifestation;

import com.quararen.removed.QuaraRenRemoved;
import com.quararen.removed.client.manifestation.behaviour.BehaviourContext;
import com.quararen.removed.client.manifestation.behaviour.Departures;
import com.quararen.removed.client.manifestation.behaviour.LandWithdrawalBehaviour;
import com.quararen.removed.client.manifestation.behaviour.SightingBehaviour;
import com.quararen.removed.client.manifestation.behaviour.WatchingBehaviour;
import com.quararen.removed.multiplayer.SightingTypes;
import com.quararen.removed.network.payload.SightingOutcomePayload;
import com.quararen.removed.world.GroundSnap;
import com.quararen.removed.world.TreeCrossingMotion;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

import org.jspecify.annotations.Nullable;

/**
 * Owns all client-side Herobrine sighting state: manifestation bodies, their attached
 * {@link SightingBehaviour}s and {@link ActiveSighting} state. Each tick an anti-comedy check
 * may force a body to end or switch behaviour before its behaviour runs.
 */
public final class ClientManifestationManager {

    /**
     * Eager singleton; every caller shares these maps through get().
     */
    private static final ClientManifestationManager INSTANCE = new ClientManifestationManager();

    /**
     * Reason string compared in several places, both when deriving reasons and when deciding
     * whether a body can still be considered rendered.
     */
    private static final String UNRENDERABLE_CANCEL = "unloaded";

    /**
     * Insertion order is kept, so ticking and findBySightingId visit bodies in creation order.
     */
    private final Map<Integer, HerobrineManifestation> manifestations = new LinkedHashMap<>();
    /**
     * Holds entries only for bodies made through createSighting, keyed by the same id as the body;
     * bodies from plain create() have no entry here.
     */
    private final Map<Integer, ActiveSighting> activeSightings = new LinkedHashMap<>();
    /**
     * Next automatic id; it starts at 1 and is pushed past any explicit id passed to create.
     */
    private int nextId = 1;

    private ClientManifestationManager() {
    }

    public static ClientManifestationManager get() {
        return INSTANCE;
    }

    // --- create ---

    public HerobrineManifestation create(double x, double y, double z, float yaw) {
        // Post-increments before delegating. For example, with nextId 1 the body gets id 1 and
        // nextId becomes 2, so the id >= nextId bump inside the full overload does not fire.
        return create(nextId++, x, y, z, yaw, false, false);
    }

    public HerobrineManifestation create(double x, double y, double z, float yaw, boolean waterSurface) {
        return create(nextId++, x, y, z, yaw, waterSurface, false);
    }

    public HerobrineManifestation create(double x, double y, double z, float yaw, boolean waterSurface, boolean skyWatcher) {
        return create(nextId++, x, y, z, yaw, waterSurface, skyWatcher, false);
    }

    public HerobrineManifestation create(double x, double y, double z, float yaw, boolean waterSurface, boolean skyWatcher, boolean windowWatcher) {
        return create(nextId++, x, y, z, yaw, waterSurface, skyWatcher, windowWatcher);
    }

    /**
     * Explicit-id overloads; Map.put replaces any body already stored under that id.
     */
    public HerobrineManifestation create(int id, double x, double y, double z, float yaw) {
        return create(id, x, y, z, yaw, false, false, false);
    }

    public HerobrineManifestation create(int id, double x, double y, double z, float yaw, boolean waterSurface) {
        return create(id, x, y, z, yaw, waterSurface, false, false);
    }

    public HerobrineManifestation create(int id, double x, double y, double z, float yaw, boolean waterSurface, boolean skyWatcher) {
        return create(id, x, y, z, yaw, waterSurface, skyWatcher, false);
    }

    public HerobrineManifestation create(int id, double x, double y, double z, float yaw, boolean waterSurface, boolean skyWatcher, boolean windowWatcher) {
        HerobrineManifestation manifestation = new HerobrineManifestation(id, x, y, z, yaw);
        if (waterSurface) manifestation.setWaterSurface(true);
        if (skyWatcher) manifestation.setSkyWatcher(true);
        if (windowWatcher) manifestation.setWindowWatcher(true);
        manifestations.put(id, manifestation);
        // Keeps later automatic ids clear of explicit ones. For example, create(10, ...) while
        // nextId is 3 sets nextId to 11.
        if (id >= nextId) nextId = id + 1;
        // Every body starts in the watching behaviour.
        WatchingBehaviour watching = new WatchingBehaviour();
        manifestation.setBehaviour(watching);
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        Level level = minecraft.level;
        // The behaviour is installed either way, but enter runs only when a player and level
        // exist. Its context has no sighting, an unseen observation and distance 0, because none
        // of these exist yet.
        if (player != null && level != null) {
            watching.enter(new BehaviourContext(minecraft, player, level, manifestation, null,
                    new Observation(false, false), 0.0, null));
        }
        return manifestation;
    }

    public HerobrineManifestation createSighting(double x, double y, double z, float yaw) {
        return createSighting(x, y, z, yaw, false, false);
    }

    public HerobrineManifestation createSighting(double x, double y, double z, float yaw, boolean waterSurface) {
        return createSighting(x, y, z, yaw, waterSurface, false);
    }

    public HerobrineManifestation createSighting(double x, double y, double z, float yaw, boolean waterSurface, boolean skyWatcher) {
        return createSighting(x, y, z, yaw, waterSurface, skyWatcher, false, -1);
    }

    public HerobrineManifestation createSighting(double x, double y, double z, float yaw, boolean waterSurface, boolean skyWatcher, int autoDepartureOverride) {
        return createSighting(x, y, z, yaw, waterSurface, skyWatcher, false, autoDepartureOverride);
    }

    public HerobrineManifestation createSighting(double x, double y, double z, float yaw, boolean waterSurface, boolean skyWatcher, boolean windowWatcher, int autoDepartureOverride) {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        UUID target = player != null ? player.getUUID() : new UUID(0L, 0L);
        // The body is created, and its watching behaviour entered, before its ActiveSighting is
        // stored, so that enter sees a null sighting.
        HerobrineManifestation manifestation = create(x, y, z, yaw, waterSurface, skyWatcher, windowWatcher);
        int autoDeparture;
        // Precedence for the auto-departure value: a positive override, then 400 for sky watchers,
        // then 2400 for window watchers, then a random 600 to 1200 inclusive, since nextInt
        // excludes 1201. An override of 0 or -1 falls through, and a body flagged both sky and
        // window gets 400.
        if (autoDepartureOverride > 0) {
            autoDeparture = autoDepartureOverride;
        } else if (manifestation.isSkyWatcher()) {
            autoDeparture = 400;
        } else if (manifestation.isWindowWatcher()) {
            autoDeparture = 2400;
        } else {
            autoDeparture = ThreadLocalRandom.current().nextInt(600, 1201);
        }
        activeSightings.put(manifestation.id(), new ActiveSighting(
                target, manifestation.id(), manifestation.x(), manifestation.y(), manifestation.z(),
                autoDeparture));
        return manifestation;
    }

    // --- remove ---

    public boolean remove(int id) {
        // Drops sighting state without reporting an outcome, unlike endSighting; returns whether a
        // body was actually stored.
        activeSightings.remove(id);
        return manifestations.remove(id) != null;
    }

    /**
     * An id of -1 means every body: each one gets particles before removeAll. Otherwise the single
     * body gets particles if present, and remove still runs when it is absent.
     */
    public void removeWithPortalParticles(int id) {
        Minecraft minecraft = Minecraft.getInstance();
        Level level = minecraft.level;
        if (id == -1) {
            if (level != null) {
                for (HerobrineManifestation manifestation : manifestations.values()) {
                    spawnPortalParticles(level, manifestation);
                }
            }
            removeAll();
        } else {
            HerobrineManifestation manifestation = manifestations.get(id);
            if (manifestation != null && level != null) {
                spawnPortalParticles(level, manifestation);
            }
            remove(id);
        }
    }

    /**
     * Emits 64 portal particles starting one block above the feet and spread over two more blocks
     * of height. Horizontal velocity is within ±1 and vertical within ±0.25, and the teleport
     * sound plays at foot height.
     */
    private static void spawnPortalParticles(Level level, HerobrineManifestation manifestation) {
        double x = manifestation.x();
        double y = manifestation.y() + 1.0;
        double z = manifestation.z();
        ThreadLocalRandom random = ThreadLocalRandom.current();
        int count = 64;
        for (int i = 0; i < count; i++) {
            level.addParticle(ParticleTypes.PORTAL, x, y + random.nextDouble() * 2.0, z,
                    (random.nextDouble() - 0.5) * 2.0, (random.nextDouble() - 0.5) * 0.5, (random.nextDouble() - 0.5) * 2.0);
        }
        level.playLocalSound(x, manifestation.y(), z, SoundEvents.ENDERMAN_TELEPORT, SoundSource.NEUTRAL,
                0.85F, 1.0F, false);
    }

    /**
     * Clears both maps without reporting any outcome.
     */
    public void removeAll() {
        activeSightings.clear();
        manifestations.clear();
    }

    // --- query ---

    public @Nullable HerobrineManifestation get(int id) {
        return manifestations.get(id);
    }

    /**
     * Linear scan that returns the first match in creation order.
     */
    public @Nullable HerobrineManifestation findBySightingId(int sightingId) {
        for (HerobrineManifestation manifestation : manifestations.values()) {
            if (manifestation.sightingId() == sightingId) return manifestation;
        }
        return null;
    }

    /**
     * Associates a manifestation id with a server sighting id.
     */
    public void linkSighting(int manifestationId, int sightingId) {
        HerobrineManifestation manifestation = get(manifestationId);
        if (manifestation != null) {
            manifestation.setSightingId(sightingId);
        }
    }

    /**
     * Associates an entity id with the manifestation linked to the given sighting.
     */
    public void linkEntity(int sightingId, int entityId) {
        HerobrineManifestation manifestation = findBySightingId(sightingId);
        if (manifestation != null) {
            manifestation.setLinkedEntityId(entityId);
        }
    }

    /**
     * Read-only view backed by the live map, so it reflects later additions and removals.
     */
    public Collection<HerobrineManifestation> all() {
        return Collections.unmodifiableCollection(manifestations.values());
    }

    public Collection<ActiveSighting> activeSightings() {
        return Collections.unmodifiableCollection(activeSightings.values());
    }

    public boolean isEmpty() {
        return manifestations.isEmpty();
    }

    // --- tick ---

    /**
     * Per-tick body driving: observe each body, run the anti-comedy check, then tick its
     * {@link SightingBehaviour}. Without a player, level or initialized camera the bodies are
     * only ticked themselves.
     */
    public void tick() {
        // Skips all camera, player and level lookups when there is nothing to drive.
        if (manifestations.isEmpty()) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        Level level = minecraft.level;
        Camera camera = minecraft.gameRenderer.mainCamera();
        // Fallback path: bodies still advance, but sightings do not age and no behaviour,
        // anti-comedy check or ending runs.
        if (player == null || level == null || !camera.isInitialized()) {
            for (HerobrineManifestation manifestation : manifestations.values()) {
                manifestation.tick();
            }
            return;
        }

        // Removals wait until after the loop, because removing from manifestations while iterating
        // its values would throw ConcurrentModificationException.
        List<EndingSighting> toRemove = new ArrayList<>();
        for (HerobrineManifestation manifestation : manifestations.values()) {
            manifestation.tick();
            // A null sighting means a body from plain create(). For such bodies there is no age
            // tick, the comedy reason is null and no audio ticks.
            ActiveSighting sighting = activeSightings.get(manifestation.id());
            if (sighting != null) {
                // Keep the sighting's position in step with the body.
                sighting.syncPosition(manifestation.x(), manifestation.y(), manifestation.z());
                sighting.tickAge();
            }

            Observation observation = observe(minecraft, level, camera, player, manifestation, sighting);
            double distance = player.position().distanceTo(manifestation.position());

            // Only tracked sightings are checked for anti-comedy.
            String comedyReason = (sighting != null) ? antiComedyReason(level, manifestation) : null;
            SightingBehaviour behaviour = manifestation.behaviour();
            // Replaces a missing behaviour with a new watching one, without calling enter.
            if (behaviour == null) {
                behaviour = new WatchingBehaviour();
                manifestation.setBehaviour(behaviour);
            }
            BehaviourContext ctx = new BehaviourContext(
                    minecraft,
                    player,
                    level,
                    manifestation,
                    sighting,
                    observation,
                    distance,
                    comedyReason
            );

            // Anti-comedy runs as a wrapping layer around the active behaviour.
            TickForced forced = applyAntiComedy(ctx, behaviour, comedyReason, observation);
            // A forced outcome replaces the behaviour's tick for this tick, so neither
            // behaviour.tick nor the sighting audio runs.
            if (forced != null) {
                if (forced.end()) {
                    // Forced ends take the observed flag from the sighting's likelyObserved state,
                    // never use the portal vanish, and take tracked from the override.
                    toRemove.add(new EndingSighting(manifestation.id(),
                            sighting != null && sighting.likelyObserved(), forced.tracked(), false));
                } else {
                    applySwitch(manifestation, ctx, forced.next());
                }
                continue;
            }

            SightingBehaviour.TickResult result = behaviour.tick(ctx);
            // A behaviour-ended body counts as tracked exactly when it has a sighting, and its
            // observed and portal flags come from the result.
            if (result.ended()) {
                toRemove.add(new EndingSighting(manifestation.id(), result.observed(),
                        sighting != null, result.portalVanish()));
            } else if (result.next() != null && result.next() != behaviour) {
                applySwitch(manifestation, ctx, result.next());
            } else if (sighting != null) {
                sighting.audio().tick(ctx);
            }
        }

        // Portal particles are spawned before removal, since they need the body's position.
        for (EndingSighting ending : toRemove) {
            if (ending.portalVanish()) {
                HerobrineManifestation body = manifestations.get(ending.id());
                if (body != null && level != null) {
                    spawnPortalParticles(level, body);
                }
            }
            // Tracked endings go through endSighting, which may report to the server; untracked
            // ones are only dropped from the body map.
            if (ending.tracked()) {
                endSighting(ending.id(), ending.observed());
            } else {
                manifestations.remove(ending.id());
            }
        }
    }

    private static void applySwitch(HerobrineManifestation manifestation, BehaviourContext ctx,
                                    SightingBehaviour next) {
        // The new behaviour is installed before enter, and entered with the same tick's context.
        manifestation.setBehaviour(next);
        next.enter(ctx);
    }

    /**
     * Decides whether the anti-comedy reason forces this tick's outcome. Teleport flusters are
     * exempt; tree crossings use their own rules: unloaded ends them, a crossing body with
     * footprint support is kept, and fluid or missing ground withdraws them.
     */
    private static @Nullable TickForced applyAntiComedy(BehaviourContext ctx, SightingBehaviour behaviour,
                                                        @Nullable String comedyReason, Observation observation) {
        // Teleport-fluster bodies are never overridden, even when unloaded.
        if (SightingTypes.TELEPORT_FLUSTER.id().equals(ctx.manifestation().recipeId())) {
            return null;
        }
        // Tree crossings check in this order: unloaded ends, tolerated no_ground, then withdrawal
        // unless already departing. Open daylight is ignored for them.
        if (SightingTypes.TREE_CROSSING.id().equals(ctx.manifestation().recipeId())) {
            if (UNRENDERABLE_CANCEL.equals(comedyReason)) {
                return TickForced.end(ctx.tracked());
            }
            if ("no_ground".equals(comedyReason)
                    && ctx.manifestation().state() == ManifestationState.CROSSING
                    && hasCrossingFootprintSupport(ctx)) {
                return null;
            }
            if (!behaviour.isDeparting()
                    && ("in_fluid".equals(comedyReason) || "no_ground".equals(comedyReason))) {
                return TickForced.become(new LandWithdrawalBehaviour());
            }
            return null;
        }
        if (comedyReason == null || behaviour.isDeparting()
                || ctx.manifestation().isWaterSurface()
                || ctx.manifestation().isWindowWatcher()) {
            // Water-surface and window bodies, and departing ones, are left alone.
            return null;
        }
        // Sky watchers react only to open daylight; fluid, missing ground and unloaded positions
        // are ignored for them.
        if (ctx.manifestation().isSkyWatcher() && !"open_daylight".equals(comedyReason)) {
            return null;
        }
        // A crossing body tolerates open daylight.
        if ("open_daylight".equals(comedyReason)
                && ctx.manifestation().state() == ManifestationState.CROSSING) {
            return null;
        }
        // Unloaded and open-daylight positions count as not rendered, so they end the sighting
        // even while seen. Example: a seen body standing in water departs; an unseen one is ended
        // outright.
        boolean rendered = !UNRENDERABLE_CANCEL.equals(comedyReason)
                && !"open_daylight".equals(comedyReason);
        if (rendered && observation.seen()) {
            if ("in_fluid".equals(comedyReason) || "no_ground".equals(comedyReason)) {
                return TickForced.become(Departures.of(ctx.manifestation()));
            }
            // Any other reason while seen is ignored.
            return null;
        }
        QuaraRenRemoved.LOGGER.debug("Sighting {} early-cancel (anti-comedy): {}",
                ctx.manifestation().id(), comedyReason);
        // Every remaining case ends the body, keeping the context's tracked flag.
        return TickForced.end(ctx.tracked());
    }

    /**
     * True when the body has standing room and ground under at least one point of a 3x3
     * footprint around it.
     */
    private static boolean hasCrossingFootprintSupport(BehaviourContext ctx) {
        HerobrineManifestation body = ctx.manifestation();
        // Standing room is required first; only then are nine sample points checked.
        if (!GroundSnap.hasStandingRoom(ctx.level(), body.x(), body.y(), body.z())) {
            return false;
        }
        // Offsets of ±0.29 in x and z. For example, a body at x = 10.2 also samples 9.91 and
        // 10.49, so ground under an edge point keeps it even over air at the centre.
        for (double dx : new double[] {-0.29, 0.0, 0.29}) {
            for (double dz : new double[] {-0.29, 0.0, 0.29}) {
                if (TreeCrossingMotion.ground(ctx.level(), body.x() + dx, body.y(), body.z() + dz)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Observation with hysteresis: a likely-observed or departing body gets an extra margin,
     * so it does not flicker between "seen" and "not seen" at the edge.
     */
    private static Observation observe(Minecraft minecraft, Level level, Camera camera,
                                       LocalPlayer player, HerobrineManifestation manifestation,
                                       @Nullable ActiveSighting sighting) {
        boolean applyHysteresis = sighting != null && sighting.likelyObserved();
        // A margin of 0.012 applies when the sighting is likely observed or the body is departing,
        // and 0 otherwise.
        double margin = (applyHysteresis || manifestation.isDeparting()) ? 0.012 : 0.0;
        return ObservationDetector.observe(level, camera, player,
                manifestation.x(), manifestation.y(), manifestation.z(), margin);
    }

    /**
     * Ends a tracked sighting: reports the outcome to the server if it was still active, then
     * removes the body.
     */
    private void endSighting(int id, boolean observed) {
        // Reporting depends on the sighting entry still being present, so each sighting reports at
        // most once and bodies without one never report.
        if (activeSightings.remove(id) != null) {
            reportOutcome(observed);
        }
        manifestations.remove(id);
    }

    /** Reports a missed placement as an unobserved outcome. */
    public static void reportMissedPlacement() {
        reportOutcome(false);
    }

    private static void reportOutcome(boolean observed) {
        // When the outcome channel cannot be sent on, the outcome is dropped without error.
        if (ClientPlayNetworking.canSend(SightingOutcomePayload.TYPE)) {
            ClientPlayNetworking.send(new SightingOutcomePayload(observed));
        }
    }

    /**
     * Why the body cannot stay where it is right now — null when it can.
     */
    private static @Nullable String antiComedyReason(Level level, HerobrineManifestation manifestation) {
        return antiComedyReasonAt(level, manifestation.x(), manifestation.y(), manifestation.z());
    }

    /**
     * Anti-comedy reason for a position: "unloaded", "in_fluid", "no_ground" or
     * "open_daylight", or null when the position is fine.
     */
    public static @Nullable String antiComedyReasonAt(Level level, double x, double y, double z) {
        // Checks run in a fixed order and the first match wins: loaded, fluid at feet, fluid at
        // head height, support, ceiling, then nearby cover.
        BlockPos feet = GroundSnap.feetPos(x, y, z);
        BlockPos support = GroundSnap.supportPos(x, y, z);
        if (!level.isLoaded(feet) || !level.isLoaded(support)) {
            return UNRENDERABLE_CANCEL;
        }
        FluidState fluid = level.getFluidState(feet);
        if (fluid.is(FluidTags.WATER) || fluid.is(FluidTags.LAVA)) {
            return "in_fluid";
        }
        FluidState fluidHead = level.getFluidState(feet.above());
        if (fluidHead.is(FluidTags.WATER) || fluidHead.is(FluidTags.LAVA)) {
            return "in_fluid";
        }
        BlockState ground = level.getBlockState(support);
        // Support that does not block motion, or is liquid, gives no_ground.
        if (!ground.blocksMotion() || ground.liquid()) {
            return "no_ground";
        }
        BlockPos head = feet.above();
        // A solid block above the head means the body is not in open daylight.
        if (hasSolidCeiling(level, head, 8)) {
            return null;
        }
        // Scans a 7x7 area around the feet, skipping the centre column, at three heights each, for
        // 48 × 3 = 144 positions. Any loaded motion-blocking or occluding block counts as cover;
        // open_daylight results only when none is found.
        int radius = 3;
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                if (dx == 0 && dz == 0) {
                    continue;
                }
                for (int dy = 0; dy <= 2; dy++) {
                    BlockPos p = feet.offset(dx, dy, dz);
                    if (!level.isLoaded(p)) {
                        continue;
                    }
                    BlockState neighbor = level.getBlockState(p);
                    if (neighbor.blocksMotion() || neighbor.canOcclude()) {
                        return null;
                    }
                }
            }
        }
        return "open_daylight";
    }

    /**
     * True when a motion-blocking or occluding block lies within {@code probe} blocks straight
     * above the head; stops with false at the first unloaded position.
     */
    private static boolean hasSolidCeiling(Level level, BlockPos head, int probe) {
        // Probing starts one above the head. For example, with the head at y = 65 and probe 8, y =
        // 66 through 73 are checked.
        for (int dy = 1; dy <= probe; dy++) {
            BlockPos above = head.above(dy);
            if (!level.isLoaded(above)) {
                // Cannot see past an unloaded boundary: fall back to the occlusion scan.
                return false;
            }
            BlockState state = level.getBlockState(above);
            if (state.blocksMotion() || state.canOcclude()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Deferred removal record: the body id, the outcome's observed flag, whether to go through
     * endSighting, and whether to emit portal particles first.
     */
    private record EndingSighting(int id, boolean observed, boolean tracked, boolean portalVanish) {
    }

    /** Anti-comedy override for a tick: a forced end, or a forced switch to another behaviour. */
    private record TickForced(@Nullable SightingBehaviour next, boolean end, boolean tracked) {
        /**
         * A forced end carries its tracked flag from the caller; become is always tracked.
         */
        static TickForced end(boolean tracked) {
            return new TickForced(null, true, tracked);
        }

        static TickForced become(SightingBehaviour next) {
            return new TickForced(next, false, true);
        }
    }

    /** Session-disconnect hook: drop every manifestation. */
    public void clearOnDisconnect() {
        // Same as removeAll: both maps are cleared and no outcomes are reported.
        removeAll();
    }
}
