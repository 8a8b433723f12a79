package com.quararen.removed.test;

import com.quararen.removed.QuaraRenRemoved;
import com.quararen.removed.multiplayer.SightingOrchestrator;
import com.quararen.removed.network.payload.TestReportPayload;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Singleton scenario sequencer. Owns at most one active run; starting another
 * while one is active is rejected.
 *
 * <p>Lifecycle of a single test (see {@link TestContext} for the per-test API):</p>
 * <ol>
 *   <li>Force-load chunks around a fresh stage origin.</li>
 *   <li>Switch to creative and park the player at the stage origin.</li>
 *   <li>Clear Herobrine presence via {@link SightingOrchestrator}.</li>
 *   <li>Wait 40 ticks, then run the scenario body.</li>
 *   <li>Wait for {@code ctx.isFinished()}; capture pass/fail + reason.</li>
 *   <li>{@link TestContext#cleanup()} reverses the test's changes.</li>
 * </ol>
 * <p>After the last test the player's previous position, mode, and flight
 * flags are restored.</p>
 */
public final class TestRunner {
    /**
     * There is one run per server. This field is set only in start() and cleared only at the end
     * of finishSuite(), so isBusy() stays true for the whole suite.
     */
    private static @Nullable TestRunner active;

    private final ServerPlayer player;
    private final CommandSourceStack source;
    private final List<ScenarioTest> remaining;
    private final PlayerRestore restore;
    private final List<String> passed = new ArrayList<>();

    private final List<String> failed = new ArrayList<>();

    /** Index of the next stage along X; each test gets a fresh one. */
    private int nextOriginIndex;

    private @Nullable ScenarioTest current;
    private @Nullable TestContext context;
    private boolean restoring;

    private TestRunner(ServerPlayer player, CommandSourceStack source, List<ScenarioTest> tests) {
        this.player = player;
        this.source = source;
        this.remaining = new ArrayList<>(tests);
        // The snapshot is taken here, before beginNext() switches to creative and teleports the
        // player, so that it holds the pre-test state.
        this.restore = PlayerRestore.capture(player);
    }

    public static void register() {
        ServerTickEvents.END_SERVER_TICK.register(TestRunner::onEndServerTick);
    }

    public static boolean isBusy() { return active != null; }

    public static void start(ServerPlayer player, CommandSourceStack source, List<ScenarioTest> tests) {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(source, "source");
        if (active != null) {
            source.sendFailure(Component.literal("[Herobrine tests] already running — wait for the current suite"));
            return;
        }
        if (tests.isEmpty()) {
            source.sendFailure(Component.literal("[Herobrine tests] no tests to run"));
            return;
        }
        // active is assigned before beginNext(). The empty check above guarantees this first call
        // starts a test instead of going straight to finishSuite().
        active = new TestRunner(player, source, tests);
        source.sendSuccess(() -> Component.literal("[Herobrine tests] running "
            + tests.size() + " scenario(s) in a high-Y skybox"), false);
        active.beginNext();
    }

    static void acceptReport(TestReportPayload payload) {
        TestRunner r = active;
        // Reports that arrive between tests, or after the suite ends, are dropped.
        if (r == null || r.context == null) return;
        r.context.acceptReport(payload);
    }

    private static void onEndServerTick(MinecraftServer server) {
        TestRunner r = active;
        if (r == null) return;
        r.tick();
    }

    private void tick() {
        if (context == null || current == null) return;
        if (!context.isFinished()) {
            context.tick();
        }
        // isFinished() is checked again after ticking, so a test that finishes during this tick
        // advances at once. A context already failed before this tick is not ticked again.
        if (!context.isFinished()) return;
        finishCurrent();
        beginNext();
    }

    private void beginNext() {
        if (remaining.isEmpty()) {
            finishSuite();
            return;
        }
        current = remaining.removeFirst();
        // Each test gets a fresh stage: index 0 is at X 2048 and index 1 at X 2304, and Y and Z
        // are fixed.
        BlockPos origin = new BlockPos(TestDefaults.ORIGIN_BASE
            + nextOriginIndex * TestDefaults.ORIGIN_SPACING,
            TestDefaults.SKY_Y, TestDefaults.ORIGIN_BASE);
        nextOriginIndex++;
        context = new TestContext(player, origin, current.timeoutTicks(), current.suite());
        // Chunks are forced before the player is parked on the stage.
        context.forceChunks();
        // Engage the test stage: creative + park the player at the stage origin.
        player.setGameMode(GameType.CREATIVE);
        context.park(0, 0, 0f, 0f);
        // Drop any lingering Herobrine presence.
        SightingOrchestrator.clearAll(player.level().getServer(), "test start " + current.id());
        // Let the stage settle before the scenario body runs.
        ScenarioTest t = current;
        TestContext c = context;
        // Only TestFailure becomes a recorded failure here. Any other exception from the body is
        // not caught by this handler.
        c.delay(TestDefaults.CHUNK_LOAD_WAIT_TICKS, () -> {
            try {
                t.run(c);
            } catch (TestFailure f) {
                c.fail(f.getMessage());
            }
        });
    }

    private void finishCurrent() {
        ScenarioTest t = current;
        TestContext c = context;
        if (t == null || c == null) return;
        // Outcome and reason are read before cleanup. A cleanup exception turns a pass into a
        // fail, but an existing failure keeps its own reason.
        boolean pass = c.passed();
        String reason = c.reason();
        try {
            c.cleanup();
            SightingOrchestrator.clearAll(player.level().getServer(), "test end " + t.id());
        } catch (RuntimeException exception) {
            QuaraRenRemoved.LOGGER.warn("Test cleanup failed for {}", t.id(), exception);
            if (pass) {
                pass = false;
                reason = "cleanup: " + exception.getMessage();
            }
        }
        if (pass) {
            passed.add(t.id());
            source.sendSuccess(() -> Component.literal("  PASS " + t.id()), false);
        } else {
            String line = "  FAIL " + t.id() + ": " + (reason == null ? "unknown" : reason);
            // trim() drops the leading indent, so the end-of-suite summary lines start flush.
            failed.add(line.trim());
            source.sendFailure(Component.literal(line));
            QuaraRenRemoved.LOGGER.warn("Herobrine scenario failed: {} — {}", t.id(), reason);
        }
        // With both fields cleared, tick() does nothing until beginNext() installs the next test.
        current = null;
        context = null;
    }

    private void finishSuite() {
        // This guard makes the restore and the summary happen at most once per runner.
        if (restoring) return;
        restoring = true;
        restore.apply(player);
        int total = passed.size() + failed.size();
        source.sendSuccess(() -> Component.literal(String.format(
            "[Herobrine tests] %d passed, %d failed (%d total)", passed.size(), failed.size(), total)), false);
        for (String line : failed) {
            source.sendFailure(Component.literal(line));
        }
        // This is cleared last, so a new start() is rejected until the player has been restored.
        active = null;
    }

    /** Snapshot of the player's pre-test state, restored after the suite ends. */
    private record PlayerRestore(
        Vec3 position, float yRot, float xRot, GameType gameMode,
        boolean mayfly, boolean flying
    ) {
        static PlayerRestore capture(ServerPlayer player) {
            return new PlayerRestore(
                player.position(), player.getYRot(), player.getXRot(),
                player.gameMode.getGameModeForPlayer(),
                player.getAbilities().mayfly, player.getAbilities().flying
            );
        }

        void apply(ServerPlayer player) {
            // Set.of() means absolute coordinates. The player stays in the level they are in now,
            // because the snapshot stores no level.
            player.teleportTo(player.level(), position.x, position.y, position.z, Set.of(), yRot, xRot, false);
            player.setGameMode(gameMode);
            // The flags are written after setGameMode(), because changing game mode resets the
            // abilities, and creative turns flight on.
            player.getAbilities().mayfly = mayfly;
            player.getAbilities().flying = flying;
            // This pushes the changed abilities to the client, which setting the fields alone does
            // not do.
            player.onUpdateAbilities();
        }
    }
}
