// Stand-in for Minecraft's ClientPacketListener: the client's end of the in-process connection.
package net.minecraft.client.multiplayer;

import net.minecraft.server.level.ServerPlayer;

public class ClientPacketListener {
    private final ServerPlayer serverPlayer;

    public ClientPacketListener(ServerPlayer serverPlayer) {
        this.serverPlayer = serverPlayer;
    }

    /** The server's player at the other end. */
    public ServerPlayer serverPlayer() {
        return serverPlayer;
    }
}
