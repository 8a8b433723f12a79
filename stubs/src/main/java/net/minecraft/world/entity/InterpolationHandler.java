// Stand-in for Minecraft's InterpolationHandler, written from the mod's calls.
package net.minecraft.world.entity;

import net.minecraft.world.phys.Vec3;

public class InterpolationHandler {
    private final Entity entity;
    private Vec3 target;
    private int steps;

    public InterpolationHandler(Entity entity) {
        this.entity = entity;
    }

    public void interpolateTo(Vec3 target, int steps) {
        this.target = target;
        this.steps = steps;
    }

    public boolean hasActiveInterpolation() {
        return steps > 0;
    }

    public void interpolate() {
        if (steps <= 0 || target == null) {
            return;
        }
        Vec3 from = entity.position();
        entity.setPos(from.add(target.subtract(from).scale(1.0 / steps)));
        steps--;
    }

    public void cancel() {
        steps = 0;
        target = null;
    }
}
