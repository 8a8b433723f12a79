// Stand-in for Minecraft's CommandSourceStack, written from the mod's calls.
package net.minecraft.commands;

import java.util.function.Supplier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.server.permissions.PermissionSetSupplier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** Who runs a command: a player (chat goes to its chatListener) or the console (System.out). */
public class CommandSourceStack implements SharedSuggestionProvider, PermissionSetSupplier {
    private final MinecraftServer server;
    private final ServerLevel level;
    private final Vec3 position;
    private final Entity entity;
    private final PermissionSet permissions;
    private final String textName;

    public CommandSourceStack(MinecraftServer server, ServerLevel level, Vec3 position, Entity entity,
                              PermissionSet permissions, String textName) {
        this.server = server;
        this.level = level;
        this.position = position;
        this.entity = entity;
        this.permissions = permissions;
        this.textName = textName;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public Vec3 getPosition() {
        return position;
    }

    public ServerPlayer getPlayer() {
        return entity instanceof ServerPlayer player ? player : null;
    }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer player) {
            return player;
        }
        throw CommandSyntaxException.error("A player is required to run this command here");
    }

    public String getTextName() {
        return textName;
    }

    @Override
    public PermissionSet permissions() {
        return permissions;
    }

    /**
     * broadcastToAdmins is ignored here, whereas in Minecraft a true value also sends the message
     * to other operators.
     */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        sendSystemMessage(message.get());
    }

    /**
     * Minecraft colours a failure red before sending it; here the text goes out unstyled.
     */
    public void sendFailure(Component message) {
        sendSystemMessage(message);
    }

    public void sendSystemMessage(Component message) {
        if (entity instanceof ServerPlayer player) {
            player.chatListener.accept(message.getString());
        } else {
            System.out.println(message.getString());
        }
    }
}
