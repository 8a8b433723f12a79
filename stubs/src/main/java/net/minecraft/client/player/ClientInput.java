// Stand-in for Minecraft's ClientInput: the movement keys the local player reads each tick.
package net.minecraft.client.player;

import net.minecraft.world.entity.player.Input;
import net.minecraft.world.phys.Vec2;

public class ClientInput {
    public Input keyPresses = new Input(false, false, false, false, false, false, false);
    protected Vec2 moveVector = Vec2.ZERO;

    /** Reads the keys; the launcher has no keyboard, so the plain input stays released. */
    public void tick() {
    }

    public Vec2 getMoveVector() {
        return moveVector;
    }
}
