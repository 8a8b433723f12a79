// Stand-in for Minecraft's LocalPlayer: the client's copy of the server player, moved by its input.
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

public class LocalPlayer extends Player {
    public ClientInput input = new ClientInput();
    private final ServerPlayer serverPlayer;
    // The pose both sides agreed on at the last exchange.
    private Vec3 syncedPos;
    private float syncedYRot;
    private float syncedXRot;

    public LocalPlayer(ClientLevel level, ServerPlayer serverPlayer) {
        super(level, serverPlayer.getScoreboardName());
        this.serverPlayer = serverPlayer;
        takeServerPose();
    }

    @Override
    public boolean isCreative() {
        return serverPlayer.isCreative();
    }

    @Override
    public boolean isSpectator() {
        return serverPlayer.isSpectator();
    }

    /** The server's player this one mirrors. */
    public ServerPlayer serverPlayer() {
        return serverPlayer;
    }

    /** The client knows the permissions the server granted its player. */
    @Override
    public PermissionSet permissions() {
        return serverPlayer.permissions();
    }

    /** Client-side chat lines go to the same chat as the server's messages. */
    @Override
    public void sendSystemMessage(Component message) {
        serverPlayer.chatListener.accept(message.getString());
    }

    @Override
    public float getViewYRot(float partialTick) {
        return super.getViewYRot(partialTick);
    }

    @Override
    public float getViewXRot(float partialTick) {
        return super.getViewXRot(partialTick);
    }

    /** Called by the client tick: a pose the server set wins, then the player ticks and walks. */
    public void clientTick() {
        if (!serverPlayer.position().equals(syncedPos) || serverPlayer.getYRot() != syncedYRot
                || serverPlayer.getXRot() != syncedXRot) {
            takeServerPose();
        }
        getAbilities().flying = serverPlayer.getAbilities().flying;
        tick();
    }

    /** Walks by the input: strafe and forward from the move vector, a jump from the ground. */
    @Override
    public void aiStep() {
        input.tick();
        Vec2 move = input.getMoveVector();
        xxa = move.x;
        zza = move.y;
        setSpeed((float) getAttributeValue(Attributes.MOVEMENT_SPEED));
        if (input.keyPresses.jump() && onGround()) {
            jumpFromGround();
        }
        if (getAbilities().flying) {
            return;
        }
        travel(new Vec3(xxa, 0.0, zza));
    }

    /** Sends the client's pose to the server player, as the movement packets would. */
    public void sendPosition() {
        if (!position().equals(syncedPos) || getYRot() != syncedYRot || getXRot() != syncedXRot) {
            serverPlayer.snapTo(position(), getYRot(), getXRot());
            serverPlayer.setYHeadRot(getYHeadRot());
            remember();
        }
    }

    private void takeServerPose() {
        snapTo(serverPlayer.position(), serverPlayer.getYRot(), serverPlayer.getXRot());
        setYHeadRot(serverPlayer.getYHeadRot());
        setDeltaMovement(Vec3.ZERO);
        remember();
    }

    private void remember() {
        syncedPos = position();
        syncedYRot = getYRot();
        syncedXRot = getXRot();
    }
}
