// Stand-in for Minecraft's ServerGamePacketListenerImpl: a player's in-process connection; packets sent are recorded until taken.
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    private static final int MAX_RECORDED = 256;

    public final ServerPlayer player;
    private final List<Packet<?>> sent = new ArrayList<>();

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.player = player;
    }

    public ServerPlayer getPlayer() {
        return player;
    }

    public void send(Packet<?> packet) {
        if (sent.size() >= MAX_RECORDED) sent.removeFirst();
        sent.add(packet);
    }

    /** The packets sent since the last call (the newest 256 at most); the record is emptied. */
    public List<Packet<?>> takeSentPackets() {
        List<Packet<?>> taken = List.copyOf(sent);
        sent.clear();
        return taken;
    }
}
