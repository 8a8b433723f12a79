// Stand-in for the Fabric loader's game start and the game's main loop, written from what the start needs.
package net.fabricmc.loader.launch;

import java.nio.file.Path;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Consumer;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * One start of the game, run inside the {@link TransformingClassLoader} after Mixin is set up.
 *
 * Input lines (blank lines and lines starting with '#' are skipped):
 * <pre>
 * /COMMAND ...              runs as the player's command
 * tick N                    N times: a server tick, a client tick and a render frame
 * tp X Y Z [YAW PITCH]      moves the player (and turns the view)
 * hold ITEM                 puts one ITEM (an Items or Blocks constant's id, e.g. oak_planks) in the main hand
 * use X Y Z [FACE]          uses the held item on that block's FACE (default up) through the game mode
 * place X Y Z BLOCK         holds BLOCK and uses it on the top of the block below X Y Z
 * break X Y Z               breaks that block through the game mode
 * throw                     uses the held item in the air (an ender pearl is thrown)
 * click SLOT [BUTTON [INPUT]]  clicks a slot of the open menu (INPUT: a ContainerInput, default PICKUP)
 * frame                     prints what the last render frame submitted, counted by kind, model and texture,
 *                           the camera's view, where each entity model stands and what each name tag reads
 * sounds                    prints the sounds the player was sent since the last "sounds" line
 * </pre>
 */
public final class GameSession {

    private final MinecraftServer server;
    private final ServerPlayer player;
    private final Minecraft minecraft;

    private GameSession(Path worldDir, Consumer<String> chat) {
        server = new MinecraftServer(worldDir);
        CommandRegistrationCallback.EVENT.invoker().register(server.getCommands().getDispatcher(),
                new CommandBuildContext() { }, Commands.CommandSelection.INTEGRATED);
        server.startServer();
        player = server.addPlayer("Player");
        player.chatListener = chat;
        minecraft = new Minecraft(server, player);
    }

    /** Calls the entrypoints, starts the game, plays the input lines, then stops the server. */
    public static void run(Path worldDir, List<String> mainEntrypoints, List<String> clientEntrypoints,
                           Iterator<String> input, Consumer<String> chat) throws ReflectiveOperationException {
        for (String name : mainEntrypoints) {
            ((ModInitializer) create(name)).onInitialize();
        }
        for (String name : clientEntrypoints) {
            ((ClientModInitializer) create(name)).onInitializeClient();
        }
        GameSession game = new GameSession(worldDir, chat);
        while (input.hasNext()) {
            game.line(input.next().strip());
        }
        game.minecraft.disconnect();
        game.server.stopServer();
    }

    private static Object create(String className) throws ReflectiveOperationException {
        return Class.forName(className, true, GameSession.class.getClassLoader()).getDeclaredConstructor().newInstance();
    }

    private void line(String line) {
        if (line.isEmpty() || line.startsWith("#")) {
            return;
        }
        if (line.startsWith("/")) {
            server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), line);
            return;
        }
        Runnable action;
        try {
            action = parse(line.split("\\s+"));
        } catch (IndexOutOfBoundsException | IllegalArgumentException | ReflectiveOperationException e) {
            System.err.println("launcher: cannot read '" + line + "': " + e);
            return;
        }
        action.run();
    }

    /** Reads one action line; the game is only touched when the returned action runs. */
    private Runnable parse(String[] p) throws ReflectiveOperationException {
        return switch (p[0]) {
            case "tick" -> {
                int count = Integer.parseInt(p[1]);
                yield () -> tick(count);
            }
            case "tp" -> {
                double x = d(p[1]), y = d(p[2]), z = d(p[3]);
                Float yaw = p.length > 5 ? (float) d(p[4]) : null, pitch = p.length > 5 ? (float) d(p[5]) : null;
                yield () -> player.teleportTo(player.level(), x, y, z, Set.of(),
                        yaw != null ? yaw : player.getYRot(), pitch != null ? pitch : player.getXRot(), false);
            }
            case "hold" -> {
                Item item = item(p[1]);
                yield () -> hold(item);
            }
            case "use" -> {
                BlockPos pos = pos(p, 1);
                Direction face = p.length > 4 ? Direction.valueOf(p[4].toUpperCase(Locale.ROOT)) : Direction.UP;
                yield () -> use(pos, face);
            }
            case "place" -> {
                BlockPos below = pos(p, 1).below();
                Item item = item(p[4]);
                yield () -> {
                    hold(item);
                    use(below, Direction.UP);
                };
            }
            case "break" -> {
                BlockPos pos = pos(p, 1);
                yield () -> player.gameMode.destroyBlock(pos);
            }
            case "click" -> {
                int slot = Integer.parseInt(p[1]);
                int button = p.length > 2 ? Integer.parseInt(p[2]) : 0;
                ContainerInput input = p.length > 3
                        ? ContainerInput.valueOf(p[3].toUpperCase(Locale.ROOT)) : ContainerInput.PICKUP;
                yield () -> player.containerMenu.clicked(slot, button, input, player);
            }
            case "throw" -> () -> player.gameMode.useItem(player, player.level(),
                    player.getItemInHand(InteractionHand.MAIN_HAND), InteractionHand.MAIN_HAND);
            case "frame" -> () -> frame();
            case "sounds" -> () -> sounds();
            default -> throw new IllegalArgumentException("unknown action " + p[0]);
        };
    }

    private void tick(int count) {
        for (int i = 0; i < count; i++) {
            server.tickServer();
            minecraft.tick();
            minecraft.renderFrame();
        }
    }

    private void frame() {
        Map<String, Integer> counts = new TreeMap<>();
        for (SubmitNodeCollector.Submit submit : minecraft.lastFrameSubmits()) {
            String what = submit.model() != null ? submit.model().getClass().getSimpleName() : "";
            String look = submit.renderType() != null ? submit.renderType().name()
                    : submit.texture() != null ? submit.texture().toString() : "";
            counts.merge((submit.kind() + " " + what + " " + look).strip(), 1, Integer::sum);
        }
        player.chatListener.accept("frame: " + counts);
        Camera camera = minecraft.gameRenderer.mainCamera();
        player.chatListener.accept(String.format(Locale.ROOT, "  camera yaw %.1f pitch %.1f (player yaw %.1f pitch %.1f)",
                camera.yRot(), camera.xRot(), player.getYRot(), player.getXRot()));
        for (SubmitNodeCollector.Submit submit : minecraft.lastFrameSubmits()) {
            if (submit.order() == 0 && submit.state() instanceof EntityRenderState body) {
                player.chatListener.accept(String.format(Locale.ROOT, "  model at %.1f %.1f %.1f", body.x, body.y, body.z));
            } else if (submit.text() != null) {
                player.chatListener.accept("  tag " + submit.text().getString());
            }
        }
    }

    private void sounds() {
        for (Packet<?> packet : player.connection.takeSentPackets()) {
            if (packet instanceof ClientboundSoundPacket sound) {
                player.chatListener.accept(String.format(Locale.ROOT, "sound %s %s at %.1f %.1f %.1f",
                        sound.sound().value().location(), sound.source(), sound.x(), sound.y(), sound.z()));
            }
        }
    }

    /** An item by its id (e.g. oak_planks or minecraft:oak_planks): an Items constant, else a Blocks one's item. */
    private static Item item(String id) throws ReflectiveOperationException {
        String name = id.substring(id.indexOf(':') + 1).toUpperCase(Locale.ROOT);
        try {
            return (Item) Items.class.getField(name).get(null);
        } catch (NoSuchFieldException notAnItem) {
            return Item.byBlock((Block) Blocks.class.getField(name).get(null));
        }
    }

    private void hold(Item item) {
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(item));
    }

    private void use(BlockPos pos, Direction face) {
        Vec3 hit = Vec3.atCenterOf(pos).add(face.getStepX() * 0.5, face.getStepY() * 0.5, face.getStepZ() * 0.5);
        player.gameMode.useItemOn(player, player.level(), player.getItemInHand(InteractionHand.MAIN_HAND),
                InteractionHand.MAIN_HAND, new BlockHitResult(hit, face, pos, false));
    }

    private static BlockPos pos(String[] p, int from) {
        return BlockPos.containing(d(p[from]), d(p[from + 1]), d(p[from + 2]));
    }

    private static double d(String s) {
        return Double.parseDouble(s);
    }
}
