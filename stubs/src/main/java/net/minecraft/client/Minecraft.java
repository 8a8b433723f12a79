// Stand-in for Minecraft's client (Minecraft): a windowless client of the in-process server.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class Minecraft {
    private static Minecraft instance;

    public LocalPlayer player;
    public ClientLevel level;
    public final Options options = new Options();
    public final Gui gui = new Gui();
    public final GameRenderer gameRenderer = new GameRenderer();

    private final ServerPlayer serverPlayer;
    private final Window window = new Window(1920, 1080);
    // One frame is rendered right after each tick, showing the state that tick reached.
    private final DeltaTracker deltaTracker = runsNormally -> 1.0f;
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private final EntityModelSet entityModels = new EntityModelSet();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private ClientPacketListener connection;
    private List<SubmitNodeCollector.Submit> lastFrameSubmits = List.of();

    public Minecraft(MinecraftServer server, ServerPlayer player) {
        this.serverPlayer = player;
        instance = this;
        this.connection = new ClientPacketListener(player);
        this.level = new ClientLevel(player.level());
        this.player = new LocalPlayer(level, player);
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public void execute(Runnable task) {
        tasks.add(task);
    }

    /**
     * One client tick: queued tasks (received payloads), START_CLIENT_TICK, the local player's
     * tick (it takes over any move the server made, then walks by its input), END_CLIENT_TICK,
     * and the local player's position and rotation sent back to the server player.
     */
    public void tick() {
        // Tasks queued by a running task (a receiver deferring its work) run in the same drain.
        for (Runnable task = tasks.poll(); task != null; task = tasks.poll()) {
            task.run();
        }
        ClientTickEvents.START_CLIENT_TICK.invoker().onStartTick(this);
        if (player != null) {
            if (serverPlayer.level() != level.serverLevel()) {
                level = new ClientLevel(serverPlayer.level());
                player.setLevel(level);
            }
            player.clientTick();
        }
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
        if (player != null) {
            player.sendPosition();
        }
    }

    /**
     * One frame: the camera moves to the player's eyes and the level render events collect
     * their submits, which are kept (see {@link #lastFrameSubmits()}); nothing is drawn.
     */
    public void renderFrame() {
        if (player == null || level == null) {
            return;
        }
        Camera camera = gameRenderer.mainCamera();
        camera.update(deltaTracker);
        LevelRenderState state = new LevelRenderState();
        state.cameraRenderState.pos = camera.position();
        FrameContext context = new FrameContext(new PoseStack(), new SubmitNodeCollector(), state);
        LevelRenderEvents.COLLECT_SUBMITS.invoker().collectSubmits(context);
        if (context.poseStack().depth() != 1) {
            throw new IllegalStateException("A level render callback left its pushPose without popPose");
        }
        lastFrameSubmits = List.copyOf(context.submitNodeCollector().submits());
    }

    /** Everything the level render events submitted in the last frame. */
    public List<SubmitNodeCollector.Submit> lastFrameSubmits() {
        return lastFrameSubmits;
    }

    /** Leaves the world: fires the client disconnect event, then drops connection, player and level. */
    public void disconnect() {
        if (connection == null) {
            return;
        }
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(connection, this);
        connection = null;
        player = null;
        level = null;
    }

    public boolean isPaused() {
        return false;
    }

    public Window getWindow() {
        return window;
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    public DeltaTracker getDeltaTracker() {
        return deltaTracker;
    }

    public EntityRenderDispatcher getEntityRenderDispatcher() {
        return entityRenderDispatcher;
    }

    public EntityModelSet getEntityModels() {
        return entityModels;
    }

    private record FrameContext(PoseStack poseStack, SubmitNodeCollector submitNodeCollector,
                                LevelRenderState levelState) implements LevelRenderContext {
    }
}
