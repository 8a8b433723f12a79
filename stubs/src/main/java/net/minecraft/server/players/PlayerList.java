// Stand-in for Minecraft's PlayerList, written from the mod's calls.
package net.minecraft.server.players;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
    /**
     * Held only in memory, unlike Minecraft's ops file.
     */
    private final Set<UUID> ops = new HashSet<>();

    public PlayerList(MinecraftServer server) {
    }

    public void placeNewPlayer(ServerPlayer player) {
        players.add(player);
    }

    public void remove(ServerPlayer player) {
        players.remove(player);
        // The player stays among its level's entities, whereas Minecraft also removes it from the
        // world.
        player.disconnect();
    }

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    public ServerPlayer getPlayer(UUID uuid) {
        for (ServerPlayer player : players) {
            if (player.getUUID().equals(uuid)) {
                return player;
            }
        }
        return null;
    }

    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer player : players) {
            if (player.getScoreboardName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    public void op(UUID uuid) {
        ops.add(uuid);
    }

    public boolean isOp(UUID uuid) {
        return ops.contains(uuid);
    }
}
