// Stand-in for Minecraft's ClientLevel: a client view sharing the server level's blocks and entities.
package net.minecraft.client.multiplayer;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

public class ClientLevel extends Level {
    private final Level serverLevel;

    public ClientLevel(Level serverLevel) {
        super(serverLevel);
        this.serverLevel = serverLevel;
    }

    /** The server level whose storage this view shares. */
    public Level serverLevel() {
        return serverLevel;
    }

    /** The local player stands for its server twin, so excluding it excludes the twin too. */
    @Override
    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> predicate) {
        return super.getEntities(except instanceof LocalPlayer local ? local.serverPlayer() : except, box, predicate);
    }
}
