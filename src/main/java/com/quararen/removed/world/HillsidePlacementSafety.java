package com.quararen.removed.world;

import com.quararen.removed.vanish.LosBreakFinder;
import com.quararen.removed.vanish.VanishViewer;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public final class HillsidePlacementSafety {
    private HillsidePlacementSafety() {
    }

    /**
     * True when at least two of three directions fanned away from the viewer run into a wall or
     * unloaded terrain within two blocks of the feet.
     */
    public static boolean backedAgainstCliff(Level level, Vec3 viewer, Vec3 feet) {
        Vec3 away = new Vec3(feet.x - viewer.x, 0.0D, feet.z - viewer.z).normalize();
        // normalize yields a zero vector when viewer and feet share X/Z, which this catches.
        if (away.lengthSqr() < 0.5D) {
            return false;
        }

        Vec3 side = new Vec3(-away.z, 0.0D, away.x);
        int blocked = 0;
        // Side offsets of 0.6 turn the outer probes about 31 degrees from straight away.
        for (double fan : new double[]{-0.6D, 0.0D, 0.6D}) {
            Vec3 direction = away.add(side.scale(fan)).normalize();
            double y = feet.y;
            for (int step = 1; step <= 2; step++) {
                Vec3 probe = feet.add(direction.scale(step));
                // Unloaded terrain counts as a wall.
                if (!level.isLoaded(BlockPos.containing(probe.x, y, probe.z))) {
                    blocked++;
                    break;
                }
                double next = GroundPathfinder.stepY(level, probe.x, y, probe.z);
                if (!Double.isNaN(next)) {
                    // Standable ground at a probe carries its height forward, so the second probe
                    // follows a slope.
                    y = next;
                    continue;
                }
                // Blocked only when neither the current height nor one climb step up leaves room for a body.
                if (!GroundSnap.hasStandingRoom(level, probe.x, y, probe.z)
                        && !GroundSnap.hasStandingRoom(level, probe.x, y + GroundPathfinder.STEP_UP, probe.z)) {
                    blocked++;
                }
                break;
            }
        }

        // Requiring two of three keeps a single narrow gap from deciding the result.
        return blocked >= 2;
    }

    /** True when LosBreakFinder finds cover from the viewer near the feet. */
    public static boolean hasNaturalExit(Level level, Player viewer, Vec3 feet) {
        return LosBreakFinder.findNearestCover(
                level, List.of(VanishViewer.of(viewer)), feet, 6.0D, viewer) != null;
    }
}
