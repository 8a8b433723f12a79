/*
 * Runs the client half of a test harness. The server sends directive payloads, and each one runs
 * on the client thread against the manifestation manager, the placement engine and the local
 * player's camera. Each directive is answered by one report payload that carries flags, a
 * position, two floats, a state int and a text field. Tick hooks track whether the first
 * manifestation vanished while it was seen, keep the camera in step with the player during a
 * session, and drive a CrossingTrace that scores how a tree-crossing manifestation moves. Static
 * state set by directives is cleared by reset, which runs on CLEAR and on disconnect.
 */
package com.quararen.removed.client.test;

import com.quararen.removed.client.debug.HerobrineDebugClient;
import com.quararen.removed.client.manifestation.ActiveSighting;
import com.quararen.removed.client.manifestation.CameraFrustum;
import com.quararen.removed.client.manifestation.ClientManifestationManager;
import com.quararen.removed.client.manifestation.HerobrineManifestation;
import com.quararen.removed.client.manifestation.Observation;
import com.quararen.removed.client.manifestation.ObservationDetector;
import com.quararen.removed.client.manifestation.behaviour.CrossingPathFinder;
import com.quararen.removed.client.manifestation.behaviour.ManifestationRecipes;
import com.quararen.removed.client.manifestation.behaviour.PoseSupport;
import com.quararen.removed.client.manifestation.behaviour.TreeCrossingBehaviour;
import com.quararen.removed.client.placement.RejectionReason;
import com.quararen.removed.client.placement.SightingCandidate;
import com.quararen.removed.client.placement.SightingPlacementEngine;
import com.quararen.removed.entity.HerobrinePathingEntity;
import com.quararen.removed.multiplayer.SightingTypes;
import com.quararen.removed.network.payload.TestDirectivePayload;
import com.quararen.removed.network.payload.TestReportPayload;
import com.quararen.removed.test.TreeCrossingProbe;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Camera;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.NoopRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.InterpolationHandler;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Client side of the test harness: executes test directives sent by the server and reports
 * manifestation state back as test report payloads.
 */
public final class ClientTestHelper {
    /**
     * Latched true by tickWatch when a manifestation that was seen on the previous tick is gone on
     * this one. Only reset clears it, so it survives across queries until CLEAR or disconnect.
     */
    private static boolean poppedWhileSeen;
    /**
     * Presence and visibility of the first manifestation at the end of the previous tick, kept so
     * tickWatch can detect the present-and-seen to absent transition.
     */
    private static boolean lastPresent;
    private static boolean lastSeen;
    /**
     * True after any directive except CLEAR. While set, the camera is re-snapped every end tick
     * and live crossings may be adopted.
     */
    private static boolean testSession;
    /**
     * At most one crossing is traced at a time. treeCrossingPlace or discoverLiveCrossing create
     * it, and query reports its body in preference to first().
     */
    private static @Nullable CrossingTrace crossingTrace;
    /**
     * Chooses the viewer script that CrossingTrace.beforeTick runs. It is set from a seq-0
     * "crossing-test:" query and returns to "normal" on reset.
     */
    private static String crossingMode = "normal";
    /**
     * Camera type saved before the harness forced first person, restored and nulled by reset.
     */
    private static @Nullable CameraType previousCameraType;

    private ClientTestHelper() {
    }

    /**
     * The start-tick hook runs beforeTick so scripted viewer moves land before the game tick. The
     * end-tick hook runs afterTick so the body's new position for that tick is measured. Directive
     * handling is queued with execute so that handle and all the state it touches run on the
     * client thread.
     */
    public static void register() {
        ClientTickEvents.START_CLIENT_TICK.register(client -> {
            discoverLiveCrossing(client);
            if (crossingTrace != null) crossingTrace.beforeTick(client);
        });
        ClientTickEvents.END_CLIENT_TICK.register(ClientTestHelper::tickWatch);
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> reset());
        ClientPlayNetworking.registerGlobalReceiver(TestDirectivePayload.TYPE,
                (payload, context) -> context.client().execute(() -> handle(payload)));
    }

    /**
     * The camera is snapped before the observation check, so a player pose changed by a directive
     * is what the check sees. Only the first manifestation is examined. seen stays false until the
     * camera is initialized, so an early tick cannot latch poppedWhileSeen.
     */
    private static void tickWatch(Minecraft minecraft) {
        if (testSession) snapCamera(minecraft);
        discoverLiveCrossing(minecraft);
        if (crossingTrace != null) crossingTrace.afterTick(minecraft);
        TestPathingVisibility.tick(minecraft);
        boolean present = !ClientManifestationManager.get().isEmpty();
        boolean seen = false;
        if (present) {
            HerobrineManifestation manifestation = first();
            if (manifestation != null && minecraft.level != null && minecraft.player != null) {
                Camera camera = minecraft.gameRenderer.mainCamera();
                if (camera.isInitialized()) {
                    Observation observation = ObservationDetector.observe(minecraft.level, camera,
                            minecraft.player, manifestation.x(), manifestation.y(), manifestation.z(), 0.0D);
                    seen = observation.seen();
                }
            }
        }
        // Example: on the previous tick present=true and seen=true, and on this tick
        // present=false, so the latch sets. A manifestation that disappears while merely present
        // but unseen does not set it.
        if (lastPresent && !present && lastSeen) poppedWhileSeen = true;
        lastPresent = present;
        lastSeen = seen;
    }

    /**
     * CLEAR ends the session. Every other opcode, unknown ones included, starts or continues one.
     * SNAP_VIEW skips the early camera snap because applyParkPose snaps after moving the player.
     */
    private static void handle(TestDirectivePayload payload) {
        if (payload.opcode() == TestDirectivePayload.CLEAR) {
            testSession = false;
        } else {
            testSession = true;
            if (payload.opcode() != TestDirectivePayload.SNAP_VIEW) {
                snapCamera(Minecraft.getInstance());
            }
        }
        switch (payload.opcode()) {
            case TestDirectivePayload.CLEAR -> {
                TestPathingVisibility.reset();
                ClientManifestationManager.get().removeAll();
                HerobrineDebugClient.resetOverlays();
                reset();
                // CLEAR replies after reset, so the flags report the state after clearing; only
                // the remaining manifestations can set bits.
                reply(payload, snapshotFlags(), 0.0D, 0.0D, 0.0D, 0.0F, 0.0F, 0, "");
            }
            case TestDirectivePayload.SPAWN_SIGHTING -> spawn(payload);
            case TestDirectivePayload.QUERY -> query(payload);
            case TestDirectivePayload.DRY_RUN -> scan(payload, false);
            case TestDirectivePayload.LIVE_SCAN -> scan(payload, true);
            case TestDirectivePayload.EVALUATE_PROBE -> probe(payload);
            case TestDirectivePayload.QUERY_RENDERER -> renderer(payload);
            case TestDirectivePayload.WINDOW_PLACE -> windowPlace(payload);
            case TestDirectivePayload.HOUSE_PLACE -> housePlace(payload);
            case TestDirectivePayload.HOUSE_SPAWN -> houseSpawn(payload);
            case TestDirectivePayload.WATER_PLACE -> waterPlace(payload);
            case TestDirectivePayload.SKY_PLACE -> skyPlace(payload);
            case TestDirectivePayload.FOLLOW_PATHING -> followPathing(payload);
            case TestDirectivePayload.SNAP_VIEW -> snapView(payload);
            case TestDirectivePayload.TREE_CROSSING_PLACE -> treeCrossingPlace(payload);
            // Unrecognised opcodes get flags 0, state 0 and the text "unknown_opcode", so the
            // server can tell them apart from a failed directive.
            default -> reply(payload, 0, 0.0D, 0.0D, 0.0D, 0.0F, 0.0F, 0, "unknown_opcode");
        }
    }

    /**
     * Builds a sighting directly at the payload pose. The water, sky and window bits come from
     * payload.flags, and extraInt is passed through to createSighting.
     */
    private static void spawn(TestDirectivePayload payload) {
        try {
            boolean water = (payload.flags() & TestDirectivePayload.FLAG_WATER) != 0;
            boolean sky = (payload.flags() & TestDirectivePayload.FLAG_SKY) != 0;
            boolean window = (payload.flags() & TestDirectivePayload.FLAG_WINDOW) != 0;
            HerobrineManifestation manifestation;
            manifestation = ClientManifestationManager.get().createSighting(payload.x(), payload.y(),
                    payload.z(), payload.yaw(), water, sky, window, payload.extraInt());
            // A water spawn forces the sky-watcher mode off even when FLAG_SKY was also set, and
            // the sink is started from the body's current height. The sink step is skipped when
            // there is no local player.
            if (water) {
                manifestation.setWaterSurface(true);
                manifestation.setSkyWatcher(false);
                LocalPlayer player = Minecraft.getInstance().player;
                if (player != null) {
                    PoseSupport.beginImmediateWaterSinkIfNeeded(
                            manifestation, player, manifestation.y());
                }
            }
            // The reply goes through query, which reports the crossing trace's body instead if a
            // trace is active.
            query(payload);
        } catch (RuntimeException exception) {
            // Any runtime failure while creating or configuring the sighting is reported as state
            // -1 with "spawn_failed" rather than escaping the client task.
            reply(payload, 0, 0.0D, 0.0D, 0.0D, 0.0F, 0.0F, -1, "spawn_failed");
        }
    }

    /**
     * A seq-0 query whose text starts with "crossing-test:" is configuration, not a question. With
     * text "crossing-test:move" the mode becomes "move", the trace is dropped, first person is
     * forced, and no reply is sent.
     */
    private static void query(TestDirectivePayload payload) {
        if (payload.seq() == 0 && payload.extra().startsWith("crossing-test:")) {
            crossingMode = payload.extra().substring("crossing-test:".length());
            crossingTrace = null;
            useFirstPerson();
            return;
        }
        // Adopting a live crossing first means a query arriving before the end-of-tick hook
        // already reports the traced body.
        discoverLiveCrossing(Minecraft.getInstance());
        if (crossingTrace != null) {
            replyManifestation(payload, crossingTrace.body, snapshotFlags());
            return;
        }
        HerobrineManifestation manifestation = first();
        int flags = snapshotFlags();
        if (manifestation == null) {
            // When there is no manifestation, state -1 marks absence. The flags can still carry
            // POPPED_WHILE_SEEN.
            reply(payload, flags, 0.0D, 0.0D, 0.0D, 0.0F, 0.0F, -1, "");
            return;
        }
        replyManifestation(payload, manifestation, flags);
    }

    /**
     * Reports the placement engine's chosen candidate without placing it. live picks the live
     * scan, and otherwise the dry run is used. A null snapshot means the engine could not scan and
     * yields "not_ready".
     */
    private static void scan(TestDirectivePayload payload, boolean live) {
        SightingPlacementEngine engine = SightingPlacementEngine.get();
        SightingPlacementEngine.PlacementDebugSnapshot snapshot =
                live ? engine.scanLiveWithoutPlacing() : engine.dryRun();
        if (snapshot == null) {
            reply(payload, 0, 0.0D, 0.0D, 0.0D, 0.0F, 0.0F, 0, "not_ready");
            return;
        }
        // With no selected candidate, the reply carries zeros and no PROBE_ACCEPTED bit. The
        // accepted count and the rejection summary are still sent.
        SightingCandidate selected = snapshot.selected();
        int flags = selected != null ? TestReportPayload.PROBE_ACCEPTED : 0;
        double x = selected != null ? selected.position().x : 0.0D;
        double y = selected != null ? selected.position().y : 0.0D;
        double z = selected != null ? selected.position().z : 0.0D;
        float score = selected != null ? (float) selected.compositeScore() : 0.0F;
        float distance = selected != null ? (float) selected.distance() : 0.0F;
        // The distance slot carries the candidate's distance and the score slot its composite
        // score. The state slot carries the number of accepted candidates, not a manifestation
        // state.
        reply(payload, flags, x, y, z, distance, score,
                snapshot.acceptedCount(), rejectionSummary(snapshot));
    }

    private static void windowPlace(TestDirectivePayload payload) {
        replyPlaced(payload, SightingPlacementEngine.get().tryPlaceWindowSighting());
    }

    private static void waterPlace(TestDirectivePayload payload) {
        replyPlaced(payload, SightingPlacementEngine.get().tryPlaceWaterSighting());
    }

    private static void skyPlace(TestDirectivePayload payload) {
        replyPlaced(payload, SightingPlacementEngine.get().tryPlaceSkySighting());
    }

    /**
     * A placement counts as success only if the engine reports it and a manifestation now exists.
     * Otherwise "aborted" is sent with zeros. On success, the state ordinal and name of the first
     * manifestation are reported.
     */
    private static void replyPlaced(TestDirectivePayload payload, boolean placed) {
        HerobrineManifestation manifestation = first();
        if (placed && manifestation != null) {
            reply(payload, TestReportPayload.PROBE_ACCEPTED | TestReportPayload.PRESENT,
                    manifestation.x(), manifestation.y(), manifestation.z(),
                    0.0F, 0.0F, manifestation.state().ordinal(), manifestation.state().name());
        } else {
            reply(payload, 0, 0.0D, 0.0D, 0.0D, 0.0F, 0.0F, 0, "aborted");
        }
    }

    /**
     * First person is forced before placing, and any old trace is dropped so a failed placement
     * cannot report a stale crossing.
     */
    private static void treeCrossingPlace(TestDirectivePayload payload) {
        useFirstPerson();
        crossingTrace = null;
        ManifestationRecipes.TreeCrossingPlace placed = ManifestationRecipes.tryPlaceTreeCrossing();
        HerobrineManifestation manifestation = placed.manifestation();
        if (manifestation == null) {
            // The recipe's detail text becomes the reply text, clipped to 255 characters, with
            // "aborted" used when the detail is null or empty.
            reply(payload, 0, 0.0D, 0.0D, 0.0D, 0.0F, 0.0F, 0,
                    clipExtra(placed.detail(), "aborted"));
            return;
        }
        // A trace is built only when the placed manifestation actually carries tree-crossing
        // behaviour. Otherwise the reply still succeeds but later queries fall back to first().
        if (manifestation.behaviour() instanceof TreeCrossingBehaviour behaviour) {
            crossingTrace = new CrossingTrace(manifestation, behaviour, crossingMode);
        }
        replyManifestation(payload, manifestation, TestReportPayload.PROBE_ACCEPTED | snapshotFlags());
    }

    private static void housePlace(TestDirectivePayload payload) {
        // A non-zero extraInt means the payload coordinates are a position hint for the house
        // recipe. Zero means no hint.
        Vec3 hint = payload.extraInt() != 0 ? new Vec3(payload.x(), payload.y(), payload.z()) : null;
        SightingPlacementEngine engine = SightingPlacementEngine.get();
        // The recipe is prepared before tryPlaceSighting so the engine places this recipe rather
        // than its default choice.
        engine.prepareRecipe(SightingTypes.HOUSE_EXAMINING.id(), hint);
        boolean placed = engine.tryPlaceSighting();
        HerobrineManifestation manifestation = first();
        if (!placed || manifestation == null) {
            reply(payload, 0, 0.0D, 0.0D, 0.0D, 0.0F, 0.0F, 0, "aborted");
            return;
        }
        manifestation.setRecipeId(SightingTypes.HOUSE_EXAMINING.id());
        // If the house behaviour cannot attach, the placed manifestation is removed so no bare
        // sighting lingers, and "aborted" is sent.
        if (!ManifestationRecipes.attach(manifestation, hint)) {
            ClientManifestationManager.get().remove(manifestation.id());
            reply(payload, 0, 0.0D, 0.0D, 0.0D, 0.0F, 0.0F, 0, "aborted");
            return;
        }
        replyManifestation(payload, manifestation, TestReportPayload.PROBE_ACCEPTED | snapshotFlags());
    }

    /**
     * Spawns a house-examining sighting at the exact payload pose, with water, sky and window all
     * off and no hint for attach.
     */
    private static void houseSpawn(TestDirectivePayload payload) {
        try {
            HerobrineManifestation manifestation = ClientManifestationManager.get().createSighting(
                    payload.x(), payload.y(), payload.z(), payload.yaw(),
                    false, false, false, payload.extraInt());
            manifestation.setRecipeId(SightingTypes.HOUSE_EXAMINING.id());
            if (!ManifestationRecipes.attach(manifestation, null)) {
                ClientManifestationManager.get().remove(manifestation.id());
                // These flags are computed after the removal, so PRESENT reflects only
                // manifestations that still exist.
                reply(payload, snapshotFlags(), 0.0D, 0.0D, 0.0D, 0.0F, 0.0F, 0, "aborted");
                return;
            }
            query(payload);
        } catch (RuntimeException exception) {
            reply(payload, 0, 0.0D, 0.0D, 0.0D, 0.0F, 0.0F, -1, "spawn_failed");
        }
    }

    /**
     * Scores a single column at payload x,z. The reply echoes the candidate's resolved position
     * and marks acceptance only when it has no rejection reason.
     */
    private static void probe(TestDirectivePayload payload) {
        SightingCandidate candidate = SightingPlacementEngine.get()
                .evaluateProbe(payload.x(), payload.z());
        if (candidate == null) {
            // With no candidate, the request's x and z are echoed with y 0 and the text
            // "not_ready".
            reply(payload, 0,
                    payload.x(), 0.0D, payload.z(), 0.0F, 0.0F, 0, "not_ready");
            return;
        }
        int flags = candidate.rejectionReason() == null ? TestReportPayload.PROBE_ACCEPTED : 0;
        String reason = candidate.rejectionReason() == null
                ? "accepted" : candidate.rejectionReason().name();
        reply(payload, flags, candidate.position().x, candidate.position().y,
                candidate.position().z, (float) candidate.distance(),
                (float) candidate.compositeScore(), 0, reason);
    }

    /**
     * Reports which renderer draws the first pathing entity found near the player, so a test can
     * check that the entity is invisible.
     */
    private static void renderer(TestDirectivePayload payload) {
        Minecraft minecraft = Minecraft.getInstance();
        Level level = minecraft.level;
        LocalPlayer player = minecraft.player;
        if (level == null || player == null) {
            reply(payload, 0, 0.0D, 0.0D, 0.0D, 0.0F, 0.0F, 0, "no_level");
            return;
        }
        // The search box is the player's bounding box grown by 128 blocks on every side. The
        // player is excluded, and the first match is used.
        AABB box = player.getBoundingBox().inflate(128.0D);
        HerobrinePathingEntity found = null;
        for (Entity candidate : level.getEntities(player, box,
                entity -> entity instanceof HerobrinePathingEntity)) {
            found = (HerobrinePathingEntity) candidate;
            break;
        }
        if (found == null) {
            reply(payload, 0, 0.0D, 0.0D, 0.0D, 0.0F, 0.0F, 0, "no_entity");
            return;
        }
        EntityRenderer<?, ?> renderer = minecraft.getEntityRenderDispatcher().getRenderer(found);
        String rendererName = renderer.getClass().getName();
        // A renderer counts as no-op if it is a NoopRenderer or its class name contains
        // "NoopRenderer", which also covers subclasses of other types with that name.
        boolean noop = renderer instanceof NoopRenderer || rendererName.contains("NoopRenderer");
        int flags = noop ? TestReportPayload.RENDERER_NOOP : 0;
        reply(payload, flags, found.getX(), found.getY(), found.getZ(),
                0.0F, 0.0F, 0, rendererName);
    }

    /**
     * Reports a manifestation's position and yaw. The distance slot holds the straight-line
     * distance from the player's position, or 0 without a player, and the score slot holds the
     * yaw.
     */
    private static void replyManifestation(TestDirectivePayload payload,
                                           HerobrineManifestation manifestation, int flags) {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        double distance = player != null ? player.position().distanceTo(manifestation.position()) : 0.0D;
        reply(payload, flags, manifestation.x(), manifestation.y(), manifestation.z(),
                (float) distance, manifestation.yaw(), manifestation.state().ordinal(),
                snapshotExtra(manifestation));
    }

    /**
     * A traced body reports the probe's encoded text. Any other manifestation reports
     * "STATE|recipeId|GAZE head=N.N". For example, head yaw 12.34 gives "head=12.3". Locale.ROOT
     * keeps the decimal point a dot in every locale.
     */
    private static String snapshotExtra(HerobrineManifestation manifestation) {
        if (crossingTrace != null && crossingTrace.body.id() == manifestation.id()) {
            return crossingTrace.snapshot().reportExtra(manifestation.state().name());
        }
        return manifestation.state().name() + "|" + manifestation.recipeId() + "|"
                + manifestation.gazeMode().name()
                + " head=" + String.format(Locale.ROOT, "%.1f", manifestation.headYaw());
    }

    /**
     * POPPED_WHILE_SEEN is independent of presence. Every other bit describes only the first
     * manifestation, so with none present, only that bit can be set.
     */
    private static int snapshotFlags() {
        int flags = 0;
        if (poppedWhileSeen) flags |= TestReportPayload.POPPED_WHILE_SEEN;
        HerobrineManifestation manifestation = first();
        if (manifestation == null) return flags;
        flags |= TestReportPayload.PRESENT;
        if (manifestation.isDeparting()) flags |= TestReportPayload.DEPARTING;
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        Level level = minecraft.level;
        Camera camera = minecraft.gameRenderer.mainCamera();
        // The screen and line-of-sight bits need a player, a level and an initialized camera. They
        // use the camera position, not the player's eyes.
        if (player != null && level != null && camera.isInitialized()) {
            if (CameraFrustum.isBodyOnScreen(camera, manifestation.x(), manifestation.y(),
                    manifestation.z(), 0.0D)) {
                flags |= TestReportPayload.ON_SCREEN;
            }
            if (ObservationDetector.hasAnyLineOfSight(level, camera.position(),
                    manifestation.x(), manifestation.y(), manifestation.z(), player)) {
                flags |= TestReportPayload.LOS;
            }
        }
        // OBSERVED comes from the matching active sighting's own likelyObserved, which can differ
        // from the ON_SCREEN and LOS bits computed here.
        ActiveSighting sighting = activeOf(manifestation.id());
        if (sighting != null && sighting.likelyObserved()) {
            flags |= TestReportPayload.OBSERVED;
        }
        return flags;
    }

    /**
     * Null or empty text falls back to fallback. Longer text is cut to its first 255 characters,
     * so a 300-character detail arrives truncated.
     */
    private static String clipExtra(String extra, String fallback) {
        String value = extra != null && !extra.isEmpty() ? extra : fallback;
        return value.length() > 255 ? value.substring(0, 255) : value;
    }

    /**
     * Joins the rejection counts as "REASON=count" pairs separated by commas, in the map's
     * iteration order, for example "A=3,B=1". An empty map gives "none", and the result is cut to
     * 256 characters.
     */
    private static String rejectionSummary(SightingPlacementEngine.PlacementDebugSnapshot snapshot) {
        if (snapshot.rejectionCounts().isEmpty()) return "none";
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<RejectionReason, Integer> entry : snapshot.rejectionCounts().entrySet()) {
            RejectionReason reason = entry.getKey();
            if (!builder.isEmpty()) builder.append(',');
            builder.append(reason.name()).append('=').append(entry.getValue());
        }
        return builder.length() > 256 ? builder.substring(0, 256) : builder.toString();
    }

    /**
     * "First" is whatever the manager's collection yields first. Every single-manifestation check
     * in this class goes through it.
     */
    private static @Nullable HerobrineManifestation first() {
        Collection<HerobrineManifestation> all = ClientManifestationManager.get().all();
        return all.isEmpty() ? null : all.iterator().next();
    }

    /**
     * A linear scan of the active sightings that returns the first with a matching id, or null
     * when none matches.
     */
    private static @Nullable ActiveSighting activeOf(int manifestationId) {
        for (ActiveSighting sighting : ClientManifestationManager.get().activeSightings()) {
            if (sighting.manifestationId() == manifestationId) return sighting;
        }
        return null;
    }

    /**
     * Parks the player at the payload pose. A request with seq 0 parks silently; positive seqs are
     * answered with the pose echoed and the yaw in the score slot.
     */
    private static void snapView(TestDirectivePayload payload) {
        applyParkPose(payload.x(), payload.y(), payload.z(), payload.yaw(), payload.pitch());
        if (payload.seq() > 0) reply(payload, 0, payload.x(), payload.y(), payload.z(),
                0.0F, payload.yaw(), 0, "park");
    }

    /**
     * Moves the local player instantly and leaves nothing that would carry the player off the new
     * pose. It does nothing when there is no local player.
     */
    private static void applyParkPose(double x, double y, double z, float yaw, float pitch) {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        if (player == null) return;
        InterpolationHandler interpolation = player.getInterpolation();
        if (interpolation != null) {
            // Pending position interpolation is cancelled first, or it could keep pulling the
            // player toward an older target after the snap.
            interpolation.cancel();
        }
        player.snapTo(new Vec3(x, y, z), yaw, pitch);
        player.setYHeadRot(yaw);
        // Setting the old position and rotation equal to the new ones stops rendering from
        // blending between the old and new pose. Zeroing velocity and fall distance stops the
        // player drifting or carrying an earlier fall.
        player.setOldPosAndRot();
        player.setDeltaMovement(Vec3.ZERO);
        player.fallDistance = 0.0D;
        snapCamera(minecraft);
    }

    private static void snapCamera(Minecraft minecraft) {
        if (minecraft.player == null || minecraft.level == null) return;
        // Updates the main camera from the current delta tracker so that camera-based checks later
        // in the same tick, such as frustum and sight tests, use the new player pose.
        minecraft.gameRenderer.mainCamera().update(minecraft.getDeltaTracker());
    }

    /**
     * Hands extraInt and the payload pose to TestPathingVisibility every time. A reply is sent
     * only for positive seqs.
     */
    private static void followPathing(TestDirectivePayload payload) {
        TestPathingVisibility.follow(payload.extraInt(), payload.x(),
                payload.y(), payload.z(), payload.yaw());
        if (payload.seq() <= 0) return;
        HerobrineManifestation manifestation = first();
        if (manifestation == null) {
            // With no manifestation, the reply echoes the request's pose, and the state slot
            // carries the request's extraInt.
            reply(payload, snapshotFlags(), payload.x(), payload.y(), payload.z(),
                    0.0F, payload.yaw(), payload.extraInt(), "follow");
        } else {
            replyManifestation(payload, manifestation, snapshotFlags());
        }
    }

    /**
     * Adopts a crossing that the game itself spawned, which happens only in "live" mode during a
     * session while no trace exists. It runs from both tick hooks, so the crossing is picked up at
     * the earliest one.
     */
    private static void discoverLiveCrossing(Minecraft mc) {
        if (!testSession || !"live".equals(crossingMode) || crossingTrace != null
                || mc.level == null || mc.player == null) {
            return;
        }
        HerobrineManifestation body = first();
        // A positive sightingId plus tree-crossing behaviour identifies a naturally placed
        // crossing.
        if (body != null && body.sightingId() > 0
                && body.behaviour() instanceof TreeCrossingBehaviour behaviour) {
            crossingTrace = new CrossingTrace(body, behaviour, crossingMode);
            // In live mode the constructor sets age one below the body's current age. The
            // immediate afterTick therefore sees a step of exactly one tick and records the tick
            // already taken.
            crossingTrace.afterTick(mc);
        }
    }

    /**
     * The camera type is saved only when nothing is saved yet, so repeated calls never overwrite
     * the original with FIRST_PERSON.
     */
    private static void useFirstPerson() {
        Minecraft mc = Minecraft.getInstance();
        if (previousCameraType == null) previousCameraType = mc.options.getCameraType();
        mc.options.setCameraType(CameraType.FIRST_PERSON);
        snapCamera(mc);
    }

    /**
     * Returns every static field to its start value and restores the saved camera type. It runs on
     * CLEAR and on disconnect.
     */
    private static void reset() {
        crossingTrace = null;
        crossingMode = "normal";
        if (previousCameraType != null) {
            Minecraft.getInstance().options.setCameraType(previousCameraType);
            previousCameraType = null;
        }
        TestPathingVisibility.reset();
        poppedWhileSeen = false;
        lastPresent = false;
        lastSeen = false;
        testSession = false;
    }

    /**
     * Replies are dropped silently when the report channel cannot be sent. Echoing the request's
     * seq and opcode lets the server match each report to its directive.
     */
    private static void reply(TestDirectivePayload request, int flags, double x, double y, double z,
                              float distance, float score, int state, String extra) {
        if (!ClientPlayNetworking.canSend(TestReportPayload.TYPE)) return;
        ClientPlayNetworking.send(new TestReportPayload(request.seq(), request.opcode(),
                flags, x, y, z, distance, score, state,
                extra == null ? "" : extra));
    }

    /**
     * Scores one tree crossing tick by tick. The constructor checks the spawn. beforeTick moves
     * the viewer according to mode, and afterTick measures the body's step against the route,
     * speed limits, cover and visibility. Results build up as bits in failures and facts, using
     * TreeCrossingProbe constants, plus counters that snapshot packs into a probe.
     */
    private static final class CrossingTrace {
        private final HerobrineManifestation body;
        private final TreeCrossingBehaviour behaviour;
        private final CrossingPathFinder.Crossing crossing;
        /**
         * Starts as the crossing's waypoints and grows when the behaviour switches to a new active
         * route. visited indexes into it.
         */
        private final List<Vec3> route;
        private List<Vec3> activeRoute;
        /**
         * Start point and route index of the current leg. visit measures progress only from here
         * onward, so a new route is scored on its own.
         */
        private Vec3 phaseStart;
        private int phaseIndex;
        /**
         * Where the body is expected to stop: the crossing's end, or the last point of a later
         * active route.
         */
        private Vec3 terminalTarget;
        private final String mode;
        /**
         * Player pose when the trace began. The scripts return the viewer here or turn them from
         * it.
         */
        private final Vec3 originalViewer;
        private final float originalYaw;
        private final float originalPitch;
        /**
         * Body position at the last recorded tick. Each step is measured from it, and it is
         * replaced at the end of afterTick.
         */
        private Vec3 previous;
        /**
         * Body age at the last recorded tick. afterTick compares against it to skip repeat calls
         * within a tick and to detect skipped ticks.
         */
        private float age;

        private int ticks;
        private int failures;
        private int facts;
        /**
         * still counts consecutive off-target ticks moving less than POSITION_EPS. maxStill is its
         * peak and triggers STALL above MAX_STILL.
         */
        private int still;
        private int maxStill;
        /**
         * Number of route points passed in order. The end check needs it to equal route.size().
         */
        private int visited;
        private int hiddenTicks;
        private int offscreenMiddleTicks;
        private int exposedTicks;
        private int scriptTicks;
        private float travelled;
        private float routeLength;
        private float maxStep;
        private float maxRise;
        private float maxDeviation;
        private float minY;
        private float maxY;
        /**
         * Furthest along-route distance reached on the current leg, used to flag BACKTRACK. It
         * resets to 0 when a new route begins.
         */
        private double furthestProgress;
        /**
         * Viewer-to-body distance taken after the viewer script moves. afterTick uses it to decide
         * whether a hurried step happened far enough away to count as SPEED.
         */
        private double tickStartDistance;
        private boolean ended;
        private boolean turned;
        private boolean viewerChanged;
        private Vec3 scriptViewer;

        /**
         * Reads the local player's pose, so a player must exist when a trace is built.
         */
        CrossingTrace(HerobrineManifestation body,
                      TreeCrossingBehaviour behaviour, String mode) {
            this.body = body;
            this.behaviour = behaviour;
            this.crossing = behaviour.crossing();
            this.route = new ArrayList<>(crossing.waypoints());
            this.activeRoute = List.copyOf(behaviour.activeWaypoints());
            this.phaseStart = crossing.start();
            this.terminalTarget = crossing.end();
            this.mode = mode;
            LocalPlayer player = Minecraft.getInstance().player;
            this.originalViewer = player.position();
            this.originalYaw = player.getYRot();
            this.originalPitch = player.getXRot();
            // A live body has already ticked, so the trace starts from its previous-tick position,
            // found by interpolating at partial tick 0. If the body is older than one tick, at
            // least one tick went unrecorded, hence GAP.
            if ("live".equals(mode) && body.ageInTicks() > 0.0F) {
                previous = new Vec3(body.lerpX(0.0F), body.lerpY(0.0F), body.lerpZ(0.0F));
                age = body.ageInTicks() - 1.0F;
                if (body.ageInTicks() != 1.0F) failures |= TreeCrossingProbe.GAP;
            } else {
                previous = body.position();
                age = body.ageInTicks();
            }
            // routeLength sums horizontal leg lengths from the start through each waypoint. For
            // example, start (0,0) to (3,4) to (3,10) gives 5 + 6 = 11.
            tickStartDistance = originalViewer.distanceTo(previous);
            minY = maxY = (float) previous.y;
            Vec3 last = crossing.start();
            for (Vec3 point : route) {
                routeLength += (float) Math.hypot(point.x - last.x, point.z - last.z);
                last = point;
            }
            // The spawn is bad when the route is empty, the last waypoint misses the end by more
            // than END_EPS, the body is over 0.025 blocks from the start, or both trunks share one
            // column.
            if (route.isEmpty() || last.distanceTo(crossing.end()) > TreeCrossingProbe.END_EPS
                    || previous.distanceTo(crossing.start()) > 0.025D
                    || (crossing.startTrunk().getX() == crossing.endTrunk().getX()
                    && crossing.startTrunk().getZ() == crossing.endTrunk().getZ())) {
                failures |= TreeCrossingProbe.SPAWN;
            }
            // The body must begin hidden behind the start trunk from the player's eyes. If it is
            // visible, the spawn fails.
            if (hidden(crossing.startTrunk(), previous)) {
                facts |= TreeCrossingProbe.START_HIDDEN;
            } else {
                failures |= TreeCrossingProbe.SPAWN;
            }
            if (!TreeCrossingProbe.dryStand(Minecraft.getInstance().level, previous)) {
                failures |= TreeCrossingProbe.UNSAFE;
            }
            // With previous and now equal, the visited scan tests points against a single point,
            // and only a waypoint lying at the start is counted.
            visit(previous);
        }

        private boolean hidden(BlockPos trunk, Vec3 feet) {
            Minecraft mc = Minecraft.getInstance();
            return TreeCrossingProbe.hiddenByColumn(
                    mc.level, mc.player.getEyePosition(), feet, trunk, mc.player);
        }

        /**
         * Runs before the game tick and scripts the viewer by mode. "normal", "live" and unknown
         * modes leave the viewer alone and only refresh tickStartDistance.
         */
        void beforeTick(Minecraft mc) {
            if (ended || mc.player == null || mc.level == null) return;
            double remaining = body.position().distanceTo(crossing.end());
            // "miss" parks the viewer facing the opposite way every tick, so the crossing runs
            // unseen.
            if ("miss".equals(mode)) {
                applyParkPose(originalViewer.x, originalViewer.y, originalViewer.z,
                        originalYaw + 180.0F, 0.0F);
                facts |= TreeCrossingProbe.SCRIPT_DONE;
            } else if ("destination_away".equals(mode)) {
                if (!turned && (facts & TreeCrossingProbe.SAW_BODY) != 0
                        && travelled >= 3.0F && remaining > 8.0D) {
                    turned = true;
                }
                if (turned) {
                    applyParkPose(originalViewer.x, originalViewer.y, originalViewer.z,
                            originalYaw + 180.0F, 0.0F);
                    facts |= TreeCrossingProbe.SCRIPT_DONE;
                }
            } else if ("move".equals(mode)) {
                // "move" slides the viewer sideways along the start-to-end direction by 0.15
                // blocks per scripted tick, for at most 40 ticks, so tick 40 sits 6 blocks out. A
                // position that is not a dry stand, or is within 10 blocks of the body, counts as
                // SCRIPT.
                if (travelled >= 2.0F && scriptTicks < 40 && remaining > 6.0D) {
                    scriptTicks++;
                    Vec3 across = crossing.end().subtract(crossing.start())
                            .normalize().scale(scriptTicks * 0.15D);
                    Vec3 p = originalViewer.add(across.x, 0.0D, across.z);
                    if (!TreeCrossingProbe.dryStand(mc.level, p)
                            || p.distanceTo(body.position()) < 10.0D) {
                        failures |= TreeCrossingProbe.SCRIPT;
                    }
                    applyParkPose(p.x, p.y, p.z, originalYaw, originalPitch);
                    viewerChanged = true;
                } else if (viewerChanged) {
                    applyParkPose(originalViewer.x, originalViewer.y, originalViewer.z,
                            originalYaw, originalPitch);
                    // Once the slide stops, every later tick parks the viewer back at the original
                    // pose. Completion counts only if all 40 slide ticks ran.
                    if (scriptTicks == 40) {
                        facts |= TreeCrossingProbe.SCRIPT_DONE;
                    }
                }
            } else if ("approach".equals(mode)) {
                if (travelled >= 2.0F && remaining > 7.0D) {
                    Vec3 now = mc.player.position();
                    Vec3 toward = body.position().subtract(now);
                    double distance = Math.hypot(toward.x, toward.z);
                    // "approach" steps at most 0.25 toward the body but never inside 11 blocks
                    // horizontally. At 11.1 blocks the step is 0.1, and at 11 or less it is 0. The
                    // distance is measured before the step, so done means it was under 13.
                    double step = Math.min(0.25D, Math.max(0.0D, distance - 11.0D));
                    Vec3 p = now.add(toward.x / distance * step, 0.0D,
                            toward.z / distance * step);
                    if (!TreeCrossingProbe.dryStand(mc.level, p)) {
                        failures |= TreeCrossingProbe.SCRIPT;
                    }
                    applyParkPose(p.x, p.y, p.z, originalYaw, originalPitch);
                    viewerChanged = true;
                    if (distance < 13.0D) {
                        facts |= TreeCrossingProbe.SCRIPT_DONE;
                    }
                } else if (viewerChanged) {
                    applyParkPose(originalViewer.x, originalViewer.y, originalViewer.z,
                            originalYaw, originalPitch);
                }
            } else if (destinationScript() && behaviour.reachedDestination()) {
                // "destination" waits until the behaviour reports arrival, then picks a side stand
                // point once and reuses it.
                if (scriptViewer == null) {
                    // Look for a stand point 10 blocks to either side of the viewer with a clear view of the end.
                    Vec3 direction = crossing.end().subtract(originalViewer);
                    double length = Math.hypot(direction.x, direction.z);
                    // side is the horizontal perpendicular of the viewer-to-end direction. Both
                    // signs are tried, +10 blocks first.
                    Vec3 side = new Vec3(-direction.z / length, 0.0D, direction.x / length);
                    for (int sign : new int[] {1, -1}) {
                        Vec3 p = originalViewer.add(side.scale(sign * 10));
                        if (TreeCrossingProbe.dryStand(mc.level, p)
                                && p.distanceTo(body.position()) >= 10.0D
                                && TreeCrossingProbe.anyBodyRayClear(
                                mc.level, p.add(0.0D, 1.62D, 0.0D),
                                crossing.end(), mc.player)) {
                            scriptViewer = p;
                            break;
                        }
                    }
                    // When neither side works, SCRIPT is flagged and the method returns early,
                    // leaving tickStartDistance from the previous tick.
                    if (scriptViewer == null) {
                        failures |= TreeCrossingProbe.SCRIPT;
                        return;
                    }
                }
                // The viewer is held looking at the end for EXPOSED_HOLD ticks. After that it
                // keeps the same pose and marks the script done every tick.
                if (scriptTicks < TreeCrossingProbe.EXPOSED_HOLD) {
                    scriptTicks++;
                    Vec3 toward = crossing.end().subtract(scriptViewer);
                    // atan2(-dx, dz) in degrees gives the game's yaw toward the end point. Facing
                    // +z gives 0, and facing -x gives 90.
                    float yaw = (float) Math.toDegrees(Math.atan2(-toward.x, toward.z));
                    if ("destination_away".equals(mode)) yaw += 180.0F;
                    applyParkPose(scriptViewer.x, scriptViewer.y, scriptViewer.z, yaw, 0.0F);
                    viewerChanged = true;
                } else {
                    Vec3 toward = crossing.end().subtract(scriptViewer);
                    float yaw = (float) Math.toDegrees(Math.atan2(-toward.x, toward.z));
                    if ("destination_away".equals(mode)) yaw += 180.0F;
                    applyParkPose(scriptViewer.x, scriptViewer.y, scriptViewer.z, yaw, 0.0F);
                    facts |= TreeCrossingProbe.SCRIPT_DONE;
                }
            }
            // Measured after any scripted move, so afterTick judges hurried steps against where
            // the viewer actually stands this tick.
            tickStartDistance = mc.player.position().distanceTo(body.position());
        }

        private boolean destinationScript() {
            return "destination".equals(mode);
        }

        /**
         * Records one body tick. The guard makes repeat calls in the same tick no-ops while the
         * body is still registered. A removed body is processed even with an unchanged age so its
         * ending is recorded.
         */
        void afterTick(Minecraft mc) {
            if (ended || mc.player == null || mc.level == null) return;
            float nextAge = body.ageInTicks();
            if (nextAge == age && ClientManifestationManager.get().get(body.id()) != null) return;
            // An age jump other than exactly 1 means a tick was skipped or counted twice.
            if (nextAge - age != 1.0F) failures |= TreeCrossingProbe.GAP;
            age = nextAge;
            ticks++;

            Vec3 now = body.position();
            double step = Math.hypot(now.x - previous.x, now.z - previous.z);
            double rise = Math.abs(now.y - previous.y);
            travelled += (float) step;
            maxStep = Math.max(maxStep, (float) step);
            maxRise = Math.max(maxRise, (float) rise);
            minY = Math.min(minY, (float) now.y);
            maxY = Math.max(maxY, (float) now.y);
            // Horizontal steps over 0.22 blocks or vertical changes over 1.05 blocks per tick are
            // too fast regardless of the viewer. The small epsilons keep exact limit values
            // passing.
            if (step > 0.22001D || rise > 1.05001D) {
                failures |= TreeCrossingProbe.SPEED;
            }
            // Steps over 0.12 are hurried. That is recorded as a fact, and it becomes SPEED only
            // if the viewer stood 14 or more blocks away at tick start.
            if (step > 0.12000999999999999D) {
                facts |= TreeCrossingProbe.HURRIED;
                if (tickStartDistance >= 14.0D) {
                    failures |= TreeCrossingProbe.SPEED;
                }
            }
            if (!TreeCrossingProbe.drySweep(mc.level, previous, now)) {
                failures |= TreeCrossingProbe.UNSAFE;
            }
            // The body must keep this behaviour instance and its original crossing, or the trace
            // no longer describes what it moves.
            if (body.behaviour() != behaviour || !behaviour.crossing().equals(crossing)) {
                failures |= TreeCrossingProbe.RETARGET;
            }
            // Any pathing entity within 128 blocks of the body's box counts as PATHING.
            AABB box = TreeCrossingProbe.body(now).inflate(128.0D);
            if (!mc.level.getEntities(mc.player, box,
                    entity -> entity instanceof HerobrinePathingEntity).isEmpty()) {
                failures |= TreeCrossingProbe.PATHING;
            }
            if (behaviour.reachedDestination() && now.distanceTo(crossing.end()) <= TreeCrossingProbe.END_EPS) {
                facts |= TreeCrossingProbe.REACHED;
            }
            List<Vec3> current = behaviour.activeWaypoints();
            // A changed active route is allowed only in "destination" mode after arrival with
            // every point visited, and only when the new route is non-empty and ends hidden behind
            // the end trunk. Otherwise it is RETARGET.
            if (!activeRoute.equals(current)) {
                if (!destinationScript() || (facts & TreeCrossingProbe.REACHED) == 0
                        || visited != route.size() || current.isEmpty()
                        || !hidden(crossing.endTrunk(), current.get(current.size() - 1))) {
                    failures |= TreeCrossingProbe.RETARGET;
                }
                // The new leg starts at the last recorded position and is appended to route. Its
                // length extends routeLength, and progress tracking restarts at 0.
                phaseStart = previous;
                phaseIndex = route.size();
                activeRoute = List.copyOf(current);
                route.addAll(activeRoute);
                if (!current.isEmpty()) {
                    terminalTarget = current.get(current.size() - 1);
                }
                Vec3 from = previous;
                for (Vec3 p : current) {
                    routeLength += (float) Math.hypot(p.x - from.x, p.z - from.z);
                    from = p;
                }
                furthestProgress = 0.0D;
            }
            // visit runs before previous is updated, so the swept segment is last tick's position
            // to this one.
            visit(now);
            boolean atEnd = now.distanceTo(terminalTarget) <= TreeCrossingProbe.END_EPS;
            if (!atEnd) {
                // Stillness is counted only away from the terminal target, so standing at the end
                // never stalls.
                still = step < TreeCrossingProbe.POSITION_EPS ? still + 1 : 0;
                maxStill = Math.max(maxStill, still);
                if (maxStill > TreeCrossingProbe.MAX_STILL) failures |= TreeCrossingProbe.STALL;
            } else {
                still = 0;
            }
            boolean covered = hidden(crossing.endTrunk(), now);
            // HIDDEN_NOW mirrors this tick only. hiddenTicks counts consecutive ticks that are
            // covered, at the target and arrived, and drops to 0 on any other tick.
            facts = covered ? facts | TreeCrossingProbe.HIDDEN_NOW : facts & ~TreeCrossingProbe.HIDDEN_NOW;
            hiddenTicks = covered && atEnd && behaviour.reachedDestination() ? hiddenTicks + 1 : 0;
            boolean onScreen = CameraFrustum.isBodyOnScreen(
                    mc.gameRenderer.mainCamera(), now.x, now.y, now.z, 0.0D);
            if (onScreen
                    && TreeCrossingProbe.anyBodyRayClear(
                    mc.level, mc.player.getEyePosition(), now, mc.player)) {
                facts |= TreeCrossingProbe.SAW_BODY;
            }
            // Counts ticks spent off screen mid-route: past 3 blocks travelled, more than 2 from
            // the end, and covered by neither trunk.
            if (!onScreen && travelled >= 3.0F
                    && now.distanceTo(crossing.end()) > 2.0D
                    && !hidden(crossing.startTrunk(), now) && !covered) {
                offscreenMiddleTicks++;
            }
            // exposedTicks counts ticks in "destination" mode, after the viewer moved, where the
            // uncovered body has a clear ray from the eyes.
            if (destinationScript() && viewerChanged && !covered
                    && TreeCrossingProbe.anyBodyRayClear(
                    mc.level, mc.player.getEyePosition(), now, mc.player)) {
                exposedTicks++;
            }
            previous = now;

            // The body's removal ends the trace. Nothing is recorded after this because ended
            // makes both tick methods return at once.
            if (ClientManifestationManager.get().get(body.id()) == null) {
                ended = true;
                facts |= TreeCrossingProbe.ENDED;
                // A "destination_away" run that turned away after seeing the body, and ended off
                // screen after at least 4 off-screen middle ticks, is excused from the early-end
                // and open-end checks.
                boolean spottedLookAway = "destination_away".equals(mode)
                        && turned && (facts & TreeCrossingProbe.SAW_BODY) != 0
                        && !onScreen && offscreenMiddleTicks >= 4;
                // A normal end needs the body at the terminal target, the behaviour arrived, and
                // every route point visited.
                if (!spottedLookAway && (!atEnd || !behaviour.reachedDestination()
                        || visited != route.size())) {
                    failures |= TreeCrossingProbe.EARLY_END;
                }
                // The body must vanish while covered by the end trunk after at least 4 consecutive
                // hidden ticks at the target.
                if (covered && hiddenTicks >= 4) {
                    facts |= TreeCrossingProbe.TERMINAL_HIDDEN;
                } else if (!spottedLookAway) {
                    failures |= TreeCrossingProbe.OPEN_END;
                }
                if (destinationScript()) {
                    if (exposedTicks == 0) failures |= TreeCrossingProbe.SCRIPT;
                    else facts |= TreeCrossingProbe.SCRIPT_DONE;
                }
            }
        }

        /**
         * First advances visited past each next route point within ROUTE_EPS of this tick's swept
         * segment, in order. Then it projects now horizontally onto each leg of the current phase
         * and takes the nearest leg as the progress point.
         */
        private void visit(Vec3 now) {
            while (visited < route.size()
                    && distanceToSegment(route.get(visited), previous, now) <= TreeCrossingProbe.ROUTE_EPS) {
                visited++;
            }
            double best = Double.POSITIVE_INFINITY;
            double progress = 0.0D;
            double length = 0.0D;
            Vec3 a = phaseStart;
            // Example: legs (0,0) to (4,0) to (4,3) with now at (4,1). The first leg is 1 away at
            // t=1, giving progress 4. The second is 0 away at t=1/3, so best is 0 and progress is
            // 4 + 1 = 5.
            for (int i = phaseIndex; i < route.size(); i++) {
                Vec3 b = route.get(i);
                double segment = Math.hypot(b.x - a.x, b.z - a.z);
                double t = projection(now, a, b);
                double distance = Math.hypot(now.x - (a.x + (b.x - a.x) * t),
                        now.z - (a.z + (b.z - a.z) * t));
                if (distance < best) {
                    best = distance;
                    progress = length + t * segment;
                }
                length += segment;
                a = b;
            }
            maxDeviation = Math.max(maxDeviation, (float) best);
            if (best > TreeCrossingProbe.ROUTE_EPS) {
                failures |= TreeCrossingProbe.ROUTE;
            }
            // Falling more than ROUTE_EPS behind the furthest progress on this leg counts as
            // backtracking. Smaller jitter is tolerated.
            if (progress + TreeCrossingProbe.ROUTE_EPS < furthestProgress) {
                failures |= TreeCrossingProbe.BACKTRACK;
            }
            furthestProgress = Math.max(furthestProgress, progress);
        }

        /**
         * Returns the position of p along segment ab in x and z as a fraction clamped to 0..1. For
         * a=(0,0), b=(2,0) and p=(3,5), the raw value 6/4 = 1.5 clamps to 1. Segments shorter than
         * about 1e-5 return 0.
         */
        private static double projection(Vec3 p, Vec3 a, Vec3 b) {
            double x = b.x - a.x;
            double z = b.z - a.z;
            double square = x * x + z * z;
            return square < 1.0E-10D ? 0.0D
                    : Math.clamp(((p.x - a.x) * x + (p.z - a.z) * z) / square, 0.0D, 1.0D);
        }

        /**
         * The fraction comes from x and z, but the distance is full 3D to the interpolated point,
         * so height differences count here.
         */
        private static double distanceToSegment(Vec3 p, Vec3 a, Vec3 b) {
            double t = projection(p, a, b);
            return p.distanceTo(a.lerp(b, t));
        }

        /**
         * Builds a probe from the current counters and bits. It is called on every report, so a
         * trace still running reports its partial results.
         */
        TreeCrossingProbe snapshot() {
            return new TreeCrossingProbe(
                    crossing.start(), crossing.end(), terminalTarget,
                    crossing.startTrunk(), crossing.endTrunk(),
                    ticks, failures, facts, maxStill, visited, route.size(),
                    hiddenTicks, offscreenMiddleTicks, exposedTicks,
                    travelled, routeLength, maxStep, maxRise, maxDeviation,
                    minY, maxY);
        }
    }
}
