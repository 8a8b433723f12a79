// Stand-in for Minecraft's ServerPlayer, written from the mod's calls.
package net.minecraft.server.level;

import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.permissions.LevelBasedPermissionSet;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.GameType;

/** A player with no network connection: chat goes to chatListener, movement is set by the launcher. */
public class ServerPlayer extends Player {
    public Consumer<String> chatListener = System.out::println;
    public final ServerPlayerGameMode gameMode;
    public ServerGamePacketListenerImpl connection;
    private final MinecraftServer server;
    private final PlayerAdvancements advancements;
    private boolean disconnected;
    private int nextContainerId = 1;

    public ServerPlayer(MinecraftServer server, ServerLevel level, String name) {
        super(level, name);
        this.server = server;
        this.gameMode = new ServerPlayerGameMode(this);
        this.advancements = new PlayerAdvancements(this);
    }

    @Override
    public ServerLevel level() {
        return (ServerLevel) super.level();
    }

    public MinecraftServer getServer() {
        return server;
    }

    public PlayerAdvancements getAdvancements() {
        return advancements;
    }

    @Override
    public PermissionSet permissions() {
        // Any op gets owner level here, whereas Minecraft uses the level stored with that op's
        // entry.
        return server.getPlayerList().isOp(getUUID()) ? LevelBasedPermissionSet.OWNER : PermissionSet.NO_PERMISSIONS;
    }

    @Override
    public void sendSystemMessage(Component message) {
        // The text goes straight to chatListener, and connection is never used, unlike Minecraft,
        // which sends a chat packet.
        chatListener.accept(message.getString());
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(server, level(), position(), this, permissions(), getScoreboardName());
    }

    public boolean teleportTo(ServerLevel level, double x, double y, double z, Set<Relative> relatives, float yRot,
                              float xRot, boolean setCamera) {
        double nx = relatives.contains(Relative.X) ? getX() + x : x;
        double ny = relatives.contains(Relative.Y) ? getY() + y : y;
        double nz = relatives.contains(Relative.Z) ? getZ() + z : z;
        float nyRot = relatives.contains(Relative.Y_ROT) ? getYRot() + yRot : yRot;
        float nxRot = relatives.contains(Relative.X_ROT) ? getXRot() + xRot : xRot;
        if (level != level()) {
            level().removePlayerImmediately(this);
            setLevel(level);
            level.addNewPlayer(this);
        }
        snapTo(nx, ny, nz, nyRot, nxRot);
        setYHeadRot(nyRot);
        fallDistance = 0.0;
        return true;
    }

    public boolean setGameMode(GameType gameType) {
        // Only the server-side state and abilities change here; Minecraft's version also tells the
        // client about the new game mode.
        boolean changed = gameMode.changeGameModeForPlayer(gameType);
        if (changed) {
            getAbilities().mayfly = gameType == GameType.CREATIVE || gameType == GameType.SPECTATOR;
            getAbilities().instabuild = gameType == GameType.CREATIVE;
            getAbilities().invulnerable = gameType == GameType.CREATIVE || gameType == GameType.SPECTATOR;
            if (gameType == GameType.SPECTATOR) {
                getAbilities().flying = true;
            } else if (!getAbilities().mayfly) {
                getAbilities().flying = false;
            }
        }
        return changed;
    }

    @Override
    public boolean isSpectator() {
        return gameMode.getGameModeForPlayer() == GameType.SPECTATOR;
    }

    @Override
    public boolean isCreative() {
        return gameMode.getGameModeForPlayer() == GameType.CREATIVE;
    }

    void openMenu(AbstractContainerMenu menu) {
        // Unlike Minecraft's openMenu, this takes a ready menu and sends no open-screen packet.
        containerMenu = menu;
    }

    int nextContainerId() {
        nextContainerId = nextContainerId % 100 + 1;
        return nextContainerId;
    }

    public boolean hasDisconnected() {
        return disconnected;
    }

    public void disconnect() {
        disconnected = true;
    }
}
