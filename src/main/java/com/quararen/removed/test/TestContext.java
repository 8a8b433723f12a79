package com.quararen.removed.test;

import com.quararen.removed.entity.HerobrineEntities;
import com.quararen.removed.entity.HerobrinePathingEntity;
import com.quararen.removed.memory.HerobrineWorldState;
import com.quararen.removed.network.payload.TestDirectivePayload;
import com.quararen.removed.network.payload.TestReportPayload;
import com.quararen.removed.structure.ProtectedBlockTracker;
import com.quararen.removed.world.GroundSnap;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.clock.ClockTimeMarkers;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Per-test handle for a scripted in-game check: builds and restores the stage,
 * positions the player, sets the time of day, directs the client, runs the
 * tick-driven scenario DSL ({@link #delay}/{@link #then}/{@link #waitUntil}),
 * and awaits/asserts on client {@link TestReportPayload} results.
 *
 * <p><b>Self-cleaning</b>: block edits, forced chunks, protection marks,
 * evidence sites near the stage, spawned entities and the client state are
 * undone on teardown.
 */
public final class TestContext {

    private final ServerPlayer player;
    private final ServerLevel level;
    private final BlockPos origin;

    // --- scenario state ---
    private final ArrayDeque<Step> steps = new ArrayDeque<>();
    private final int timeoutTicks;
    private int age;
    private boolean succeeded;
    private boolean failed;
    private boolean tornDown;
    // Teardown sends a client clear and waits for its acknowledgement before the
    // context counts as finished; the cap keeps a silent client from hanging it.
    private int teardownClearSeq = -1;
    private int teardownWait;
    private static final int TEARDOWN_CAP = 40;
    private @Nullable String failReason;
    private @Nullable TestReportPayload lastReport;

    // --- cleanup ledger ---
    private final Map<BlockPos, BlockState> previousBlocks = new LinkedHashMap<>();
    private final List<long[]> forcedChunks = new ArrayList<>();
    private final List<HerobrinePathingEntity> spawned = new ArrayList<>();
    private final List<BlockPos> protectedMarks = new ArrayList<>();

    // --- report bookkeeping ---
    private int seq = 1;
    private final Map<Integer, TestReportPayload> reports = new LinkedHashMap<>();
    private final Set<Integer> inFlight = new HashSet<>();

    /** The suite this test belongs to; the "pathing" suite gets live follow
     *  directives for its spawned entities. */
    private final String suite;
    /** Last yaw/pitch the camera was parked with — the base of
     *  {@link #lookAway()} / {@link #lookBack()}. Updated on every park. */
    private float lastWatchYaw;
    private float lastWatchPitch;

    TestContext(ServerPlayer player, BlockPos origin, int timeoutTicks) {
        this(player, origin, timeoutTicks, "");
    }

    TestContext(ServerPlayer player, BlockPos origin, int timeoutTicks, String suite) {
        this.player = Objects.requireNonNull(player, "player");
        this.level = player.level();
        this.origin = origin;
        this.timeoutTicks = timeoutTicks;
        // A null suite is treated as no suite.
        this.suite = suite == null ? "" : suite;
    }

    // ===== building & world =====

    public ServerPlayer player() { return player; }
    public ServerLevel level() { return level; }
    public BlockPos origin() { return origin; }
    /** Ticks elapsed since this test started ticking. */
    public int age() { return age; }

    /** Builder for a skybox around this test's stage. */
    public SkyboxBuilder skybox() { return new SkyboxBuilder(this); }

    /** Absolute position of block-local coordinates relative to {@link #origin()}. */
    public BlockPos block(int lx, int ly, int lz) {
        return origin.offset(lx, ly, lz);
    }

    /** Bottom-center of a block, for manifesting near or pointing the camera at. */
    public Vec3 center(int lx, int ly, int lz) {
        BlockPos p = block(lx, ly, lz);
        return new Vec3(p.getX() + 0.5, p.getY(), p.getZ() + 0.5);
    }

    /** A standing feet position over block-local {@code (lx, lz)}, one block above
     *  the origin. */
    public Vec3 stand(int lx, int lz) {
        BlockPos p = block(lx, 1, lz);
        return new Vec3(p.getX() + 0.5, origin.getY() + 1.0, p.getZ() + 0.5);
    }

    public void setBlock(int lx, int ly, int lz, net.minecraft.world.level.block.Block block) {
        setBlock(block(lx, ly, lz), block.defaultBlockState());
    }

    /** Places a block, recording what was there so teardown can restore it
     *  even when a test overwrites a staged backdrop block. */
    public void setBlock(BlockPos pos, BlockState state) {
        // putIfAbsent keeps the first recorded state; a second write to the same position must not
        // replace the pre-test state with the test's own block.
        previousBlocks.putIfAbsent(pos.immutable(), level.getBlockState(pos));
        level.setBlock(pos, state, 3);
    }

    public net.minecraft.world.level.block.state.BlockState getBlock(int lx, int ly, int lz) {
        return level.getBlockState(block(lx, ly, lz));
    }

    /** Fills the inclusive local box with one block, recording every prior state for
     *  restoration. Coordinates may be in any order. */
    public void fill(int x0, int y0, int z0, int x1, int y1, int z1,
                     net.minecraft.world.level.block.Block block) {
        var filler = block.defaultBlockState();
        // Example: fill(0,0,0, 2,0,-1, b) covers x 0..2, y 0, z -1..0, six blocks.
        int minX = Math.min(x0, x1), maxX = Math.max(x0, x1);
        int minY = Math.min(y0, y1), maxY = Math.max(y0, y1);
        int minZ = Math.min(z0, z1), maxZ = Math.max(z0, z1);
        for (int x = minX; x <= maxX; x++)
            for (int y = minY; y <= maxY; y++)
                for (int z = minZ; z <= maxZ; z++)
                    setBlock(block(x, y, z), filler);
    }

    /** Marks a position as protected; the mark is lifted again on teardown. */
    public void protect(BlockPos pos) {
        ProtectedBlockTracker tracker = HerobrineWorldState.get(level.getServer()).protectedBlocks();
        tracker.protect(level.dimension(), pos);
        protectedMarks.add(pos.immutable());
    }

    // ===== player & view =====

    /** Freezes the player over block-local {@code (lx, lz)} at {@code stand} height,
     *  with a fixed yaw/pitch — the camera never moves unless a test moves it. */
    public void park(int lx, int lz, float yaw, float pitch) {
        Vec3 at = stand(lx, lz);
        park(at.x, at.y, at.z, yaw, pitch);
    }

    public void park(double x, double y, double z, float yaw, float pitch) {
        // An empty relative-movement set makes all coordinates and angles absolute.
        player.teleportTo(level, x, y, z, Set.of(), yaw, pitch, false);
        // Flying keeps the player at the parked height between ticks; resetting fallDistance keeps
        // any earlier drop from counting once flight ends.
        player.getAbilities().mayfly = true;
        player.getAbilities().flying = true;
        player.onUpdateAbilities();
        player.fallDistance = 0;
        // Remember where the test framed, so look away / look back have a base.
        this.lastWatchYaw = yaw;
        this.lastWatchPitch = pitch;
        // Push the same view to the client so its camera matches the teleport.
        pushClientView(x, y, z, yaw, pitch);
    }

    /** Parks back from the foci (never in front of the platform edge), raised
     *  above stand height and aimed at their average chest point. */
    public void parkWatching(Vec3... foci) {
        // With no foci focusChest returns the world zero point, so the camera aims there.
        Vec3 chest = focusChest(foci);
        double radius = 0.0;
        for (Vec3 f : foci)
            radius = Math.max(
                    radius,
                    Math.hypot(f.x - chest.x, f.z - chest.z)
            );
        // Example: foci 30 blocks apart give radius 15 and back = max(12, 11.25) = 12; a radius of
        // 20 gives 15.
        double back = Math.max(TestDefaults.WATCH_MIN_PULLBACK, radius * TestDefaults.WATCH_PULLBACK_SPAN_FACTOR);
        double x = chest.x;
        // The camera sits on the low-Z side looking toward +Z and is clamped so it never goes
        // below platformMinZ.
        double z = Math.max(platformMinZ(), chest.z - back);
        // origin + 1 is stand height and 2.5 raises the camera above it; the 1.62 below is the
        // standing eye height over the feet.
        double y = origin.getY() + 1.0 + TestDefaults.WATCH_EYE_LIFT;
        park(x, y, z, yawTo(x, z, chest.x, chest.z),
                pitchTo(x, y + 1.62, z, chest));
    }

    /** Parks over block-local {@code (lx, lz)}, facing the foci's average chest point. */
    public void parkFacing(int lx, int lz, Vec3... foci) {
        Vec3 at = stand(lx, lz);
        Vec3 chest = focusChest(foci);
        float yaw = yawTo(at.x, at.z, chest.x, chest.z);
        float pitch = pitchTo(at.x, at.y + 1.62, at.z, chest);
        park(at.x, at.y, at.z, yaw, pitch);
    }

    /** Frames a crossing from a raised camera pulled back from the nearer point,
     *  aimed between the two with a bias toward the visible one. */
    public void parkCrossingShot(Vec3 hiddenFirst, Vec3 visibleSecond) {
        // Weighted 35/65 so the aim sits nearer the visible point, while the camera x below leans
        // 55/45 toward the hidden one.
        Vec3 focus = new Vec3(
                hiddenFirst.x * 0.35 + visibleSecond.x * 0.65,
                Math.max(hiddenFirst.y, visibleSecond.y) + 1.0,
                hiddenFirst.z * 0.35 + visibleSecond.z * 0.65
        );
        double span = Math.hypot(
                visibleSecond.x - hiddenFirst.x,
                visibleSecond.z - hiddenFirst.z
        );
        // Example: points 40 apart give back = max(14, 22) = 22.
        double back = Math.max(TestDefaults.CROSSING_SHOT_PULLBACK, span * 0.55);
        double minZ = Math.min(hiddenFirst.z, visibleSecond.z);
        double x = hiddenFirst.x * 0.55 + visibleSecond.x * 0.45;
        double z = Math.max(platformMinZ(), minZ - back);
        double y = origin.getY() + 1.0 + 2.5;
        park(x, y, z, yawTo(x, z, focus.x, focus.z),
                pitchTo(x, y + 1.62, z, focus));
    }

    /** Stands at ground level well back from two points, mostly in line with the
     *  second, looking between them. */
    public void parkCrossingFirstPerson(Vec3 first, Vec3 second) {
        double minZ = Math.min(first.z, second.z);
        // 20 blocks back from the nearer point, clamped to the platform.
        double z = Math.max(platformMinZ(), minZ - TestDefaults.CROSSING_FIRST_PERSON_DISTANCE);
        double x = first.x * 0.22 + second.x * 0.78;
        double y = origin.getY() + 1.0;
        Vec3 aim = new Vec3(
                first.x * 0.28 + second.x * 0.72,
                Math.max(first.y, second.y) + 1.0,
                first.z * 0.28 + second.z * 0.72
        );
        park(x, y, z, yawTo(x, z, aim.x, aim.z),
                pitchTo(x, y + 1.62, z, aim));
    }

    /** Turns the parked player in place to look at the chest of a body at {@code body}. */
    public void lookAtBody(Vec3 body) {
        Vec3 at = player.position();
        Vec3 chest = new Vec3(body.x, body.y + 1.0, body.z);
        park(at.x, at.y, at.z, yawTo(at.x, at.z, chest.x, chest.z),
                pitchTo(at.x, at.y + 1.62, at.z, chest));
    }

    /** Looks at him where the last client report placed him, if he was present. */
    public void frameLastReport() {
        TestReportPayload r = lastReport;
        if (r != null && r.present()) {
            lookAtBody(new Vec3(r.x(), r.y(), r.z()));
        }
    }

    /** Frames the last report, then passes after a short hold. */
    public void watchThenSucceed() {
        frameLastReport();
        delay(TestDefaults.FRAME_BODY_TICKS, this::succeed);
    }

    /** The lowest camera Z still on the platform. */
    private double platformMinZ() {
        // The centre of local row z = 3.
        return origin.getZ() + TestDefaults.CROSSING_SHOT_MIN_PLATFORM_Z + 0.5;
    }

    /** Turns the player in place without moving. */
    public void look(float yaw, float pitch) {
        Vec3 at = player.position();
        // look() bypasses park(), so the last parked view stays the lookBack base; lookAtBody goes
        // through park() and does replace it.
        player.teleportTo(level, at.x, at.y, at.z, Set.of(), yaw, pitch, false);
        pushClientView(at.x, at.y, at.z, yaw, pitch);
    }

    /** Turns level and directly away from the last parked view. */
    public void lookAway() {
        // wrapDegrees keeps yaw within -180..180; a parked yaw of 170 becomes -10.
        look(Mth.wrapDegrees(lastWatchYaw + 180.0F), 0.0F);
    }

    /** Restores the last parked view. */
    public void lookBack() {
        look(lastWatchYaw, lastWatchPitch);
    }

    private static Vec3 focusChest(Vec3... foci) {
        // Returns Vec3.ZERO, without the chest offset, when there are no foci.
        if (foci.length == 0) return Vec3.ZERO;
        double x = 0.0;
        double y = 0.0;
        double z = 0.0;
        for (Vec3 f : foci) {
            x += f.x;
            y += f.y;
            z += f.z;
        }
        double n = foci.length;
        // The average is raised 1 block to chest height; feet at y 64 and 66 give a chest y of 66.
        return new Vec3(
                x / n,
                y / n + 1.0,
                z / n
        );
    }

    private static float yawTo(double fromX, double fromZ,
                               double toX, double toZ) {
        // Minecraft yaw: 0 faces +Z and 90 faces -X, so a target due +X gives -90.
        return (float) (Mth.atan2(-(toX - fromX), toZ - fromZ) * Mth.RAD_TO_DEG);
    }

    private static float pitchTo(double fromX, double fromY, double fromZ,
                                 Vec3 to) {
        double dx = to.x - fromX, dy = to.y - fromY, dz = to.z - fromZ;
        // Negative pitch looks up; a target 10 blocks away and 10 above the eye gives -45.
        return (float) -(Mth.atan2(dy, Math.sqrt(dx * dx + dz * dz)) * Mth.RAD_TO_DEG);
    }

    /** Moves the player one horizontal step toward a point, turning to face it and
     *  keeping the current pitch. */
    public void nudgeToward(Vec3 point, double step) {
        Vec3 at = player.position();
        Vec3 d = point.subtract(at);
        double horiz = Math.sqrt(d.x * d.x + d.z * d.z);
        // Under a thousandth of a block the direction is undefined and the division would blow up,
        // so the player is left where it is.
        if (horiz < 1.0e-3) return;
        // No clamp: a step longer than the remaining distance carries the player past the point.
        double nx = at.x + d.x / horiz * step;
        double nz = at.z + d.z / horiz * step;
        float yaw = (float) (Mth.atan2(-d.x, d.z) * Mth.RAD_TO_DEG);
        // Pitch is kept, but park() records this yaw and pitch as the new lookBack base.
        park(nx, at.y, nz, yaw, player.getXRot());
    }

    // ===== time of day =====

    public void setNoon() {
        // Dimensions without a default clock are left unchanged.
        level.dimensionType().defaultClock().ifPresent(
                clock -> level.clockManager().moveToTimeMarker(clock, ClockTimeMarkers.NOON));
    }

    public void setNight() {
        level.dimensionType().defaultClock().ifPresent(
                clock -> level.clockManager().moveToTimeMarker(clock, ClockTimeMarkers.NIGHT));
    }

    // ===== spawning =====

    /** Spawns a real Herobrine entity at {@code at}. Tracked for cleanup; returned so
     *  it can be asserted on. */
    public HerobrinePathingEntity spawnPathing(Vec3 at, float yaw) {
        HerobrinePathingEntity entity = HerobrineEntities.HEROBRINE_PATHING
                .create(level, EntitySpawnReason.COMMAND);
        entity.setPos(at.x, at.y, at.z);
        entity.configureForManifestation(yaw);
        level.addFreshEntity(entity);
        spawned.add(entity);
        // The pathing suite's client follows this entity; announce it on spawn.
        if ("pathing".equals(suite)) {
            // This announcement goes through send() and is tracked as in flight; the per-tick
            // mirror in syncPathingFollow uses seq 0 and is not.
            send(TestDirectivePayload.followPathing(nextSeq(),
                    entity.getId(), entity.getX(), entity.getY(), entity.getZ(), entity.getYRot()));
        }
        return entity;
    }

    /** Yaw in degrees from {@code from} toward {@code to}, as {@code atan2(-dx, dz)}. */
    public float faceYaw(Vec3 from, Vec3 to) {
        return (float) (Mth.atan2(from.x - to.x, to.z - from.z) * Mth.RAD_TO_DEG);
    }

    // ===== scenario DSL =====

    /** Runs {@code action} {@code ticks} server ticks from now. */
    public void delay(int ticks, Runnable action) {
        // Negative delays are clamped to 0 and run right after the previous step.
        steps.addLast(Step.delay(Math.max(0, ticks), action));
    }

    /** Runs {@code action} as the next step, without an extra delay. */
    public void then(Runnable action) {
        delay(0, action);
    }

    /** Suspends the script until {@code condition} holds, failing with {@code message}
     *  after roughly {@code timeoutTicks}. */
    public void waitUntil(BooleanSupplier condition, int timeoutTicks, String message) {
        steps.addLast(Step.waitUntil(condition, timeoutTicks, message));
    }

    /** Queues {@code action} once per tick for {@code ticks} ticks. */
    public void eachTick(int ticks, Runnable action) {
        // Each queued step waits one tick, so the action runs once on each of the following ticks;
        // ticks of 0 or less queues nothing.
        for (int i = 0; i < ticks; i++) {
            delay(1, action);
        }
    }

    // ===== client directing =====

    public int clientClear() { return send(TestDirectivePayload.clear(nextSeq())); }

    public int clientSpawn(Vec3 at, float yaw, boolean water, boolean sky, int autoDeparture) {
        return send(TestDirectivePayload.spawn(nextSeq(), at.x, at.y, at.z, yaw, water, sky,
                        autoDeparture));
    }

    public int clientQuery() { return send(TestDirectivePayload.query(nextSeq())); }

    /** Asks the client for a dry run. */
    public int clientDryRun() { return send(TestDirectivePayload.dryRun(nextSeq())); }

    /** Asks the client for a live scan. */
    public int clientLiveScan() {
        return send(TestDirectivePayload.liveScan(nextSeq()));
    }

    /** Asks the client to probe at the given sample XZ. */
    public int clientProbe(double sampleX, double sampleZ) {
        return send(TestDirectivePayload.probe(nextSeq(), sampleX, sampleZ));
    }

    /** Asks the client to run its window placement. */
    public int clientWindowPlace() { return send(TestDirectivePayload.windowPlace(nextSeq())); }

    /** Asks the client to run its water placement. */
    public int clientWaterPlace() { return send(TestDirectivePayload.waterPlace(nextSeq())); }

    /** Asks the client to run its sky placement. */
    public int clientSkyPlace() { return send(TestDirectivePayload.skyPlace(nextSeq())); }

    /** Asks the client to run its tree-crossing placement. */
    public int clientTreeCrossingPlace() { return send(TestDirectivePayload.treeCrossingPlace(nextSeq())); }
    public int clientHousePlace() { return send(TestDirectivePayload.housePlace(nextSeq())); }
    public int clientHousePlace(Vec3 homeHint) {
        return send(TestDirectivePayload.housePlace(nextSeq(),
                homeHint.x, homeHint.y, homeHint.z));
    }
    public int clientHouseSpawn(Vec3 at, float yaw, int autoDeparture) {
        return send(TestDirectivePayload.houseSpawn(
                nextSeq(), at.x, at.y, at.z, yaw, autoDeparture));
    }

    /** Spawn variant that also selects the window placement. */
    public int clientSpawn(Vec3 at, float yaw,
                           boolean water, boolean sky, boolean window, int autoDeparture) {
        return send(TestDirectivePayload.spawn(nextSeq(), at.x, at.y, at.z, yaw,
                water, sky, window, autoDeparture));
    }

    /** Asks the client for a renderer snapshot. */
    public int clientQueryRenderer() {
        return send(TestDirectivePayload.queryRenderer(nextSeq()));
    }

    public boolean hasReport(int seq) {
        return reports.containsKey(seq);
    }

    public @Nullable TestReportPayload report(int seq) {
        return reports.get(seq);
    }

    public @Nullable TestReportPayload lastReport() {
        return lastReport;
    }

    /** Suspends until the report for {@code seq} arrives, failing on timeout. */
    public void awaitReport(int seq, String message) {
        // 20 ticks, about one second, for the reply to arrive.
        waitUntil(() -> hasReport(seq), TestDefaults.CLIENT_ROUNDTRIP_TICKS, message);
    }

    /** Asks the client for its snapshot and runs {@code then} right after it
     *  arrives — one line in place of the send/await/read triple. */
    public void queryThen(Runnable then) {
        // The query goes out when this method is called, not when the queued steps reach it; only
        // the waiting and the then() are deferred.
        int seq = clientQuery();
        awaitReport(seq, "client snapshot did not arrive");
        then(then);
    }

    /** Waits {@code ticks} from now, then reads a fresh client snapshot and runs
     *  {@code then}. */
    public void queryAfter(int ticks, Runnable then) {
        delay(Math.max(0, ticks), () -> {});
        awaitClientReport(r -> true, TestDefaults.CLIENT_ROUNDTRIP_TICKS,
                "client snapshot did not arrive", then);
    }

    /** Asks the client for a renderer snapshot and runs {@code then} once it arrives. */
    public void queryRendererThen(Runnable then) {
        int seq = clientQueryRenderer();
        awaitReport(seq, "renderer snapshot did not arrive");
        then(then);
    }

    /**
     * Polls the client with one state query per tick, running {@code onMet} once a
     * report answering one of those queries satisfies {@code condition}; fails with
     * {@code message} after {@code maxTicks}.
     */
    public void awaitClientReport(Predicate<TestReportPayload> condition,
                                  int maxTicks, String message, Runnable onMet) {
        awaitReportMatching(this::clientQuery, condition, maxTicks, message, onMet);
    }

    /**
     * The sender-agnostic poll: sends one request per tick via {@code sender}
     * and tests only the reports answering those requests.
     */
    public void awaitReportMatching(java.util.function.IntSupplier sender,
                                    Predicate<TestReportPayload> condition,
                                    int maxTicks, String message, Runnable onMet) {
        // maxTicks below 1 is raised to 1.
        steps.addLast(new PollStep(
                sender, condition, Math.max(1, maxTicks), message, onMet));
    }

    /** Waits until a client report shows him present and observed. */
    public void awaitObserved(Runnable onMet) {
        // Up to 84 ticks at one query per tick.
        awaitClientReport(r -> r.present() && r.observed(), TestDefaults.OBSERVE_POLL_TIMEOUT_TICKS,
                "player was parked looking at him but observation never latched",
                onMet);
    }

    /** Whether the latest client report flags a pop while he was seen. */
    public boolean poppedWhileSeen() {
        TestReportPayload r = lastReport;
        return r != null && r.poppedWhileSeen();
    }

    public TestReportPayload requireReport() {
        return requireReport(lastReport);
    }

    /** Requires a non-{@code null} payload, failing with a clear message otherwise. */
    public TestReportPayload requireReport(@Nullable TestReportPayload payload) {
        if (payload == null) {
            // fail() throws, so a null payload never reaches the return below.
            fail("no client report");
        }
        return payload;
    }

    /** Ends the test as a pass. Teardown still runs afterwards. */
    public void succeed() {
        // A failure already recorded is never turned into a pass.
        if (failed) return;
        succeeded = true;
        steps.clear();
    }

    /** Ends the test as a failure with the given reason. */
    public void fail(String reason) {
        // Failure is signalled by throwing; inside a step tick() catches it and fails the test,
        // but called outside a step it propagates to the caller.
        throw new TestFailure(reason);
    }

    /** Asserts {@code condition}, failing with {@code message} otherwise. */
    public void assertTrue(boolean condition, String message) {
        if (!condition) {
            fail(message);
        }
    }

    /** The entity must be alive, on the ground, and within 0.2 blocks of the snapped
     *  ground height when one is found. */
    public void assertGrounded(HerobrinePathingEntity entity, String message) {
        assertTrue(entity.isAlive() && !entity.isRemoved(), message + " (entity gone)");
        assertTrue(entity.onGround(), message + " (not onGround)");
        double feetY = GroundSnap.snap(level, entity.getX(), entity.getY(), entity.getZ(), 2.0, 4.0);
        // If no ground is found nearby, only liveness and onGround are checked.
        if (GroundSnap.found(feetY)) {
            assertTrue(Math.abs(entity.getY() - feetY) <= TestDefaults.GROUNDED_SLACK,
                    message + String.format(" (y=%.2f snap=%.2f)", entity.getY(), feetY));
        }
    }

    public void assertAlive(HerobrinePathingEntity entity, String message) {
        assertTrue(entity.isAlive() && !entity.isRemoved(), message);
    }

    // ===== lifecycle =====

    /** Pins the chunk ring around the origin so the fixture survives unloading on a
     *  quiet stage; released on teardown. */
    void forceChunks() {
        // Shifting by 4 gives the chunk coordinate, rounding toward negative infinity, so x = -1
        // lands in chunk -1 rather than 0.
        int cx = origin.getX() >> 4;
        int cz = origin.getZ() >> 4;
        // Radius 6 forces a 13 by 13 square, 169 chunks, each recorded for release.
        int radius = TestDefaults.FORCE_CHUNK_RADIUS;
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                int chunkX = cx + dx;
                int chunkZ = cz + dz;
                level.setChunkForced(chunkX, chunkZ, true);
                // Load the chunk synchronously so the fixture is present right away.
                LevelChunk chunk = level.getChunk(chunkX, chunkZ);
                chunk.getPos();
                forcedChunks.add(new long[] {chunkX, chunkZ});
            }
        }
    }

    // ===== internal: report intake + tick driver =====

    void acceptReport(TestReportPayload payload) {
        // seq 0 is used by the snapView and per-tick follow directives, which bypass send() and so
        // are never in flight; replies to them are dropped here. Removing from inFlight also drops
        // a second report for the same seq.
        if (payload.seq() <= 0 || !inFlight.remove(payload.seq())) {
            return; // unsolicited or stale
        }
        reports.put(payload.seq(), payload);
        // Reports with opcode 13 or 14 are still stored by seq, so hasReport and awaitReport see
        // them, but lastReport-based reads and PollStep never do.
        if (payload.opcode() != 13
                && payload.opcode() != 14) {
            lastReport = payload; // these two opcodes never replace the latest report
        }
    }

    /** Sends the player's server view to the client so its camera snaps to it. */
    private void pushClientView(double x, double y, double z, float yaw, float pitch) {
        net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking.send(player,
                com.quararen.removed.network.payload.TestDirectivePayload
                        .snapView(0, x, y, z, yaw, pitch));
    }

    /** For the pathing suite, mirrors each live spawned entity's pose to the client
     *  every tick. */
    private void syncPathingFollow() {
        if (!"pathing".equals(suite) || spawned.isEmpty()) return;
        for (HerobrinePathingEntity entity : spawned) {
            // Dead or removed entities stay in spawned but are skipped here.
            if (entity.isAlive() && !entity.isRemoved()) {
                net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking.send(player,
                        com.quararen.removed.network.payload.TestDirectivePayload
                                .followPathing(0,
                                        entity.getId(), entity.getX(), entity.getY(),
                                        entity.getZ(), entity.getYRot()));
            }
        }
    }

    boolean isFinished() {
        // Needs both a decided result and the client clear acknowledged or timed out.
        return (succeeded || failed) && tornDown && teardownAcked();
    }

    boolean passed() {
        return succeeded && !failed;
    }

    @Nullable String reason() {
        return failReason;
    }

    /** Advances the scenario by one tick. Returns true once the test is finished and
     *  cleaned up. A {@link TestFailure} or any other exception fails the test but
     *  still funnels into cleanup, so the shared stage is never left polluted. */
    boolean tick() {
        // Once the result is decided no steps run and age stops advancing; every later tick only
        // drives teardown.
        if (succeeded || failed) {
            return tickTeardown();
        }
        age++;
        // Pose mirroring happens every tick, before the timeout check and before any step runs.
        syncPathingFollow();
        // age is bumped before this check, so with timeoutTicks = 100 steps still run on ticks 1
        // to 100 and the timeout lands on tick 101.
        if (age > timeoutTicks) {
            markFailed("timeout after " + timeoutTicks + " ticks");
            return tickTeardown();
        }
        // Steps run back to back within one tick until one reports it is still waiting, so a chain
        // of then() calls all runs in the same tick. A step queued from inside a running step goes
        // to the tail, after every step already queued, not directly after the current one.
        while (!steps.isEmpty() && !failed && !succeeded) {
            // The step stays at the head while it runs and is removed only after it returns true;
            // if its action called succeed() the deque is already empty and pollFirst() just
            // returns null.
            Step step = steps.peekFirst();
            try {
                if (!step.advance(this)) {
                    return false; // step still waiting this tick
                }
            } catch (TestFailure failure) {
                markFailed(failure.getMessage());
                return tickTeardown();
            } catch (RuntimeException exception) {
                // A misbehaving test must not leave mid-mutation scene state behind —
                // convert it into a failed scenario so the teardown below restores
                // the world before the next test.
                markFailed(exception.getClass().getSimpleName() + ": " + exception.getMessage());
                return tickTeardown();
            }
            steps.pollFirst();
        }
        if (!succeeded && !failed) {
            return false; // waiting on something that has not finished yet
        }
        return tickTeardown();
    }

    /** Runs teardown if it has not run yet. Idempotent. */
    void cleanup() {
        // Unlike tick(), this does not wait for the client-clear acknowledgement.
        if (!tornDown) {
            runTeardown();
        }
    }

    /** Runs teardown once, then counts down the bounded wait for the client-clear
     *  acknowledgement. */
    private boolean tickTeardown() {
        if (!tornDown) {
            runTeardown();
        }
        // The wait counts down only while the acknowledgement is missing.
        if (!teardownAcked() && teardownWait > 0) {
            teardownWait--;
        }
        return isFinished();
    }

    private boolean teardownAcked() {
        // Before teardown teardownClearSeq is -1, so this is true; isFinished still requires
        // tornDown.
        return teardownClearSeq < 0
                || hasReport(teardownClearSeq)
                || teardownWait <= 0;
    }

    private void runTeardown() {
        for (HerobrinePathingEntity entity : spawned) {
            if (entity.isAlive()) {
                entity.discard();
            }
        }
        spawned.clear();

        // Lift every protection mark this test planted.
        ProtectedBlockTracker tracker = HerobrineWorldState.get(level.getServer()).protectedBlocks();
        for (BlockPos mark : protectedMarks) {
            tracker.unprotect(level.dimension(), mark);
        }
        protectedMarks.clear();
        // Remove evidence sites around the stage.
        HerobrineWorldState.get(level.getServer()).evidenceSites()
                .removeNear(level.dimension(), origin, 128);

        // Restore block edits in reverse so overlapping edits unwind correctly.
        List<Map.Entry<BlockPos, BlockState>> edits = new ArrayList<>(previousBlocks.entrySet());
        // previousBlocks holds each position once, with the state seen before its first edit, so
        // every touched block returns to its pre-test state whatever later writes did.
        for (int i = edits.size() - 1; i >= 0; i--) {
            var e = edits.get(i);
            // Flag 3 notifies neighbours and sends the change to clients, the same as the forward
            // edit.
            level.setBlock(e.getKey(), e.getValue(), 3);
        }
        previousBlocks.clear();

        // Release the forced chunks.
        for (long[] chunk : forcedChunks) {
            level.setChunkForced((int) chunk[0], (int) chunk[1], false);
        }
        forcedChunks.clear();

        // Forget this test's outstanding requests and reports.
        inFlight.clear();
        reports.clear();
        lastReport = null;

        // Clear the client; the test is finished once this clear is acknowledged.
        teardownClearSeq = clientClear();
        // With one decrement per tickTeardown call, a client that never answers delays finishing
        // by about 40 ticks, two seconds at 20 ticks per second.
        teardownWait = TEARDOWN_CAP;
        tornDown = true;
    }

    // ===== send internals =====

    private int nextSeq() {
        // seq starts at 1, so send() never issues 0 and every tracked request passes the seq > 0
        // check in acceptReport.
        return seq++;
    }

    private int send(TestDirectivePayload directive) {
        // Marked in flight before sending, so the reply can be matched.
        inFlight.add(directive.seq());
        ServerPlayNetworking.send(player, directive);
        return directive.seq();
    }

    private void markFailed(String reason) {
        failed = true;
        // A failure always overrides an earlier pass.
        succeeded = false;
        failReason = reason;
        // Remaining steps are dropped so nothing further from the script runs during teardown.
        steps.clear();
    }

    // ===== scenario steps =====

    private abstract static class Step {

        /**
         * True means the step is done and is removed; false keeps it at the head for the next
         * tick.
         */
        abstract boolean advance(TestContext ctx);

        static Step delay(int ticks, Runnable action) {
            return new DelayStep(ticks, action);
        }

        static Step waitUntil(BooleanSupplier condition, int timeoutTicks, String message) {
            return new WaitUntilStep(condition, timeoutTicks, message);
        }
    }

    private static final class DelayStep extends Step {

        private int remaining;
        private final Runnable action;

        DelayStep(int remaining, Runnable action) {
            this.remaining = remaining;
            this.action = action;
        }

        @Override
        boolean advance(TestContext ctx) {
            // A delay of n waits n ticks and runs on the next advance after that; delay(1) runs on
            // the next tick and delay(0) in the same tick as the step before it.
            if (remaining > 0) {
                remaining--;
                return false;
            }
            action.run();
            return true;
        }
    }

    /**
     * Re-sends a query each tick and tests the reports IT sent — stale snapshots
     * (anything not from one of this step's own queries) do not count, so the
     * condition observes a state read strictly after the wait began.
     */
    private static final class PollStep extends Step {

        private final java.util.function.IntSupplier sender;
        private final Predicate<TestReportPayload> condition;
        private int remaining;
        private final String message;
        private final Runnable onMet;
        private final Set<Integer> mySeqs = new HashSet<>();

        PollStep(java.util.function.IntSupplier sender,
                 Predicate<TestReportPayload> condition,
                 int maxTicks, String message, Runnable onMet) {
            this.sender = sender;
            this.condition = condition;
            this.remaining = maxTicks;
            this.message = message;
            this.onMet = onMet;
        }

        @Override
        boolean advance(TestContext ctx) {
            TestReportPayload latest = ctx.lastReport();
            // Only lastReport is tested, and only if it answers one of this step's own queries; a
            // report that arrived before the first query, or that answers another request, is
            // ignored.
            if (latest != null && mySeqs.contains(latest.seq())
                    && condition.test(latest)) {
                onMet.run();
                return true;
            }
            // A query is sent every tick the condition is unmet, including the first, so the
            // earliest reply can only be tested on a later tick.
            mySeqs.add(sender.getAsInt());
            // With maxTicks = 1 this fails on the first advance, before any reply can arrive.
            if (--remaining <= 0) {
                ctx.fail(message);
            }
            return false;
        }
    }

    private static final class WaitUntilStep extends Step {

        private final BooleanSupplier condition;
        private int remaining;
        private final String message;

        WaitUntilStep(BooleanSupplier condition, int remaining, String message) {
            this.condition = condition;
            this.remaining = remaining;
            this.message = message;
        }

        @Override
        boolean advance(TestContext ctx) {
            if (condition.getAsBoolean()) {
                return true;
            }
            // The condition is checked before counting down; with remaining = 20 it gets 20
            // checks, one per tick, and the 20th unmet check fails the test.
            if (--remaining <= 0) {
                ctx.fail(message);
            }
            return false;
        }
    }
}
