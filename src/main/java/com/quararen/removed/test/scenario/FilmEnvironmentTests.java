/*
 * Registers a filming scenario test that checks the entity cleanup removes a cow and a dropped
 * item inside a box, while sparing the player and an item outside it. The test opens a platform
 * and parks the player, then in a delayed callback spawns the entities, runs
 * FilmEntityCleanup.clear once and asserts the results. A finally block discards all three
 * entities whether or not the assertions pass.
 */
package com.quararen.removed.test.scenario;

import com.quararen.removed.filming.FilmEntityCleanup;
import com.quararen.removed.test.ScenarioTest;
import com.quararen.removed.test.TestRegistry;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.animal.cow.Cow;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class FilmEnvironmentTests {
    public static void register(List<ScenarioTest> out) {
        out.add(TestRegistry.test("film_clear_entities_keeps_players_and_bounds", "filming", ctx -> {
            ctx.skybox().openPlatform(20);
            ctx.park(8, 8, 0, 0);
            // Spawning waits 5 ticks, after the platform is opened and the player parked.
            ctx.delay(5, () -> {
                ServerLevel level = ctx.player().level();
                Vec3 inside = ctx.stand(8, 8);
                // Column 17 lies past the box's far x edge at block 12, so this item is the
                // control that must survive.
                Vec3 outside = ctx.stand(17, 8);
                Cow cow = EntityTypes.COW.create(level, EntitySpawnReason.COMMAND);
                ctx.assertTrue(cow != null, "cow could not be created");
                ItemEntity item = new ItemEntity(level, inside.x, inside.y, inside.z, new ItemStack(Items.DIRT));
                ItemEntity outsideItem = new ItemEntity(level, outside.x, outside.y, outside.z, new ItemStack(Items.DIRT));
                try {
                    cow.setPos(inside.x, inside.y, inside.z);
                    level.addFreshEntity(cow);
                    level.addFreshEntity(item);
                    level.addFreshEntity(outsideItem);
                    // Both corners are lower block corners, so the box spans x and z from block 4
                    // up to the start of block 12 and y from 1 to 6; the inside point at column 8
                    // falls within it.
                    FilmEntityCleanup.clear(level, new AABB(Vec3.atLowerCornerOf(ctx.block(4, 1, 4)), Vec3.atLowerCornerOf(ctx.block(12, 6, 12))));
                    ctx.assertTrue(cow.isRemoved() && item.isRemoved(), "animal or item survived the filming cleanup");
                    ctx.assertTrue(!ctx.player().isRemoved() && ctx.player().isAlive(), "cleanup affected the player");
                    ctx.assertTrue(!outsideItem.isRemoved(), "cleanup escaped its filming bounds");
                    ctx.succeed();
                } finally {
                    // These discards run even when an assertion fails, so the spawned entities do
                    // not stay in the level.
                    cow.discard();
                    item.discard();
                    outsideItem.discard();
                }
            });
        }));
    }
}
