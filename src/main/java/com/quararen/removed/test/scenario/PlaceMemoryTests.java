/*
 * Registers scenario tests in the "places" group, each building a small block layout through the
 * test context and running the place-memory types against it: PlaceMap with PlaceSurvey,
 * RoomSurvey jobs feeding a RoomAtlas, MineLearning, and PlaceTraceLedger. It then asserts on the
 * learned roles, landmarks, zones and block states. Checks that need time pass are wrapped in
 * ctx.delay, ctx.eachTick and ctx.then callbacks, so they run after the setup code written above
 * them. Some tests reuse one map or atlas across stages, and the stair-mine test clears
 * MineLearning's per-player state in a finally block.
 */
package com.quararen.removed.test.scenario;

import com.quararen.removed.memory.place.MappedRoom;
import com.quararen.removed.memory.place.MineJourney;
import com.quararen.removed.memory.place.MineLearning;
import com.quararen.removed.memory.place.PlaceCell;
import com.quararen.removed.memory.place.PlaceLandmark;
import com.quararen.removed.memory.place.PlaceMap;
import com.quararen.removed.memory.place.PlaceSurvey;
import com.quararen.removed.memory.place.PlaceTraceLedger;
import com.quararen.removed.memory.place.RoomAtlas;
import com.quararen.removed.memory.place.RoomLearning;
import com.quararen.removed.memory.place.RoomSurvey;
import com.quararen.removed.memory.place.RoomUnderstanding;
import com.quararen.removed.test.ScenarioTest;
import com.quararen.removed.test.TestRegistry;

import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

public final class PlaceMemoryTests {
    private PlaceMemoryTests() {}

    /**
     * Appends eleven tests to out, in the order written; it neither reads nor removes entries
     * already in the list.
     */
    public static void register(List<ScenarioTest> out) {
        out.add(TestRegistry.test("places_player_stair_mine", "places", ctx -> {
            // Fills the whole volume with stone first, so the staircase below is a tunnel cut into
            // solid rock rather than an open area.
            ctx.fill(0, 0, 0, 12, 14, 5, Blocks.STONE);
            PlaceMap map = new PlaceMap();
            for (int x = 1; x <= 9; x++) {
                // y = 11 - x makes each step one block lower than the last, from y=10 at x=1 down
                // to y=2 at x=9.
                int y = 11 - x;
                // Clears a corridor two blocks wide (z 2..3) and three high at each step.
                ctx.fill(x, y, 2, x, y + 2, 3, Blocks.AIR);
                for (int z = 2; z <= 3; z++) {
                    // Records a "mining" action on "minecraft:stone" for every cleared block: 9
                    // steps × 2 columns × 3 heights = 54 actions. This gives the map an excavation
                    // history that matches the carved tunnel.
                    for (int h = 0; h < 3; h++) map.rooms().action(ctx.level().dimension(), ctx.block(x, y + h, z), "mining", "minecraft:stone", 1, 1L);
                }
            }
            // Places the player at the centre of the top step (x=1, y=10, z=2), so the mine phase
            // is checked from inside the tunnel.
            ctx.park(ctx.origin().getX() + 1.5, ctx.origin().getY() + 10.0, ctx.origin().getZ() + 2.5, -90.0f, 0.0f);
            ctx.delay(5, () -> {
                try {
                // Samples at time 2, after the mining actions recorded at time 1.
                MineLearning.sample(ctx.player(), map, 2L);
                List<PlaceLandmark> markers = map.nearby(ctx.level().dimension(), ctx.block(1, 10, 2), 16, 8, Set.of("mine"));
                ctx.assertTrue(!markers.isEmpty(), "recorded stair excavation did not produce a mine landmark");
                ctx.assertTrue(MineLearning.phase(ctx.player()) == MineJourney.Phase.IN_MINE, "mine occupancy not recognised");
                PlaceLandmark marker = markers.getFirst();
                // Subtracting the origin turns the marker's absolute position into the relative
                // coordinates that ctx.setBlock expects.
                BlockPos offset = marker.pos().subtract(ctx.origin());
                // Puts planks at the marker to stand in for finishing the mine floor; the landmark
                // must keep its "mine" kind afterwards.
                ctx.setBlock(offset.getX(), offset.getY(), offset.getZ(), Blocks.OAK_PLANKS);
                PlaceSurvey.observe(ctx.level(), map, marker.pos(), 3L);
                PlaceLandmark finished = map.landmark(ctx.level().dimension(), marker.pos());
                ctx.assertTrue(finished.kind().equals("mine") && PlaceSurvey.validate(ctx.level(), map, finished, 3L), "finishing the mine floor erased ownership");
                // Fills the block above the marker, closing the anchor, so validation at a later
                // time must reject it.
                ctx.setBlock(offset.getX(), offset.getY() + 1, offset.getZ(), Blocks.STONE);
                ctx.assertTrue(!PlaceSurvey.validate(ctx.level(), map, marker, 4L), "filled mine anchor remained a live target");
                ctx.succeed();
                } finally {
                    // Clears the player's mine state keyed by UUID, so it is reset even when an
                    // assertion throws, and later tests start without it.
                    MineLearning.forget(ctx.player().getUUID());
                }
            });
        }));
        out.add(TestRegistry.test("places_doorless_divider_mixed_room", "places", ctx -> {
            ctx.skybox().room(13, 5, 9);
            // A plank wall at x=6 splits the room into two halves.
            ctx.fill(6, 1, 1, 6, 4, 7, Blocks.OAK_PLANKS);
            // Cuts a two-high gap at z=4 in the wall, so the halves stay connected without any
            // door.
            ctx.fill(6, 1, 4, 6, 2, 4, Blocks.AIR);
            ctx.setBlock(2, 1, 2, Blocks.CHEST);
            ctx.setBlock(10, 1, 2, Blocks.FURNACE);
            // The survey starts on the chest side of the wall and must reach the furnace side
            // through the gap.
            RoomSurvey.Job job = new RoomSurvey.Job(ctx.block(2, 1, 4));
            // Each tick the job advances with a step budget of 128, reading each position through
            // RoomLearning.
            ctx.eachTick(12, () -> job.step(p -> RoomLearning.read(ctx.level(), p), 128));
            ctx.then(() -> {
                ctx.assertTrue(job.status() == RoomSurvey.Status.COMPLETE, "connected floor did not finish surveying");
                RoomAtlas atlas = new RoomAtlas();
                atlas.accept(ctx.level().dimension(), job, 1L);
                ctx.assertTrue(atlas.rooms().size() == 1, "doorless partition broke parent room identity");
                MappedRoom room = atlas.rooms().getFirst();
                // The purposes must come out in exactly this order, storage from the chest and
                // crafting from the furnace.
                ctx.assertTrue(RoomUnderstanding.describe(room).purposes().equals(List.of("storage", "crafting")), "mixed fixtures not retained");
                // The wall divides the single room into two zones, and each fixture must be named
                // in its own zone's description.
                ctx.assertTrue(atlas.zones(room).size() == 2, "solid wooden divider did not establish two sub-areas");
                ctx.assertTrue(atlas.zones(room).stream().anyMatch(z -> z.description().text().equals("storage_area"))
                        && atlas.zones(room).stream().anyMatch(z -> z.description().text().equals("crafting_area")), "fixtures assigned to incorrect zones");
                ctx.succeed();
            });
        }));
        out.add(TestRegistry.test("places_mapped_rooms_ignore_open_door_and_player_cell", "places", ctx -> {
            ctx.skybox().room(20, 5, 12);
            // A stone wall at x=9 separates the two rooms; only the door below links them.
            ctx.fill(9, 1, 1, 9, 4, 10, Blocks.STONE);
            BlockPos door = ctx.block(9, 1, 5);
            BlockState lower = Blocks.OAK_DOOR.defaultBlockState();
            BlockState upper = lower.setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER);
            // Flag 2 sends the change to clients without neighbour updates, so each door half is
            // placed exactly as given.
            ctx.level().setBlock(door, lower, 2);
            ctx.level().setBlock(door.above(), upper, 2);
            ctx.setBlock(12, 1, 3, Blocks.CHEST);
            RoomSurvey.Job left = new RoomSurvey.Job(ctx.block(4, 1, 4));
            // The right job starts beside the chest, so it maps the storage side.
            RoomSurvey.Job right = new RoomSurvey.Job(ctx.block(12, 1, 5));
            RoomAtlas atlas = new RoomAtlas();
            ctx.eachTick(12, () -> { left.step(p -> RoomLearning.read(ctx.level(), p), 128); right.step(p -> RoomLearning.read(ctx.level(), p), 128); });
            ctx.then(() -> {
                ctx.assertTrue(left.status() == RoomSurvey.Status.COMPLETE && right.status() == RoomSurvey.Status.COMPLETE, "bounded rooms not discovered");
                atlas.accept(ctx.level().dimension(), left, 1L);
                atlas.accept(ctx.level().dimension(), right, 1L);
                ctx.assertTrue(atlas.rooms().size() == 2, "doorway merged separate rooms");
                // The chest at (12,1,3) must resolve to the storage room.
                ctx.assertTrue(atlas.at(ctx.level().dimension(), ctx.block(12, 1, 3)).getFirst().role().equals("chest_room"), "container boundary not assigned to storage room");
                // Both halves are opened together so the door stays consistent; the later survey
                // then has to cross an open doorway.
                ctx.level().setBlock(door, lower.setValue(DoorBlock.OPEN, true), 2);
                ctx.level().setBlock(door.above(), upper.setValue(DoorBlock.OPEN, true), 2);
            });
            // This job is built when the test is set up but is stepped only by the ticks queued
            // after the first then block, which by then has opened the door.
            RoomSurvey.Job opened = new RoomSurvey.Job(ctx.block(2, 1, 8));
            ctx.eachTick(12, () -> opened.step(p -> RoomLearning.read(ctx.level(), p), 128));
            ctx.then(() -> {
                // The left room's footprint must match whether the door is closed or open.
                ctx.assertTrue(opened.floor().equals(left.floor()), "open door or another cell changed the room footprint");
                // Accepting the same room again at a later time must update the existing entry
                // rather than add a third.
                atlas.accept(ctx.level().dimension(), opened, 100L);
                ctx.assertTrue(atlas.rooms().size() == 2, "refresh created duplicate rooms");
                ctx.succeed();
            });
        }));
        out.add(TestRegistry.test("places_basement_requires_natural_ground", "places", ctx -> {
            ctx.skybox().room(12, 12, 12);
            // A plank floor at y=6 splits the box into a lower and an upper storey.
            ctx.fill(1, 6, 1, 10, 6, 10, Blocks.OAK_PLANKS);
            PlaceMap map = new PlaceMap();
            BlockPos lower = ctx.block(4, 1, 4), upper = ctx.block(4, 7, 4), bed = ctx.block(6, 7, 4);
            ctx.level().setBlock(bed, Blocks.BED.red().defaultBlockState().setValue(BedBlock.PART, BedPart.HEAD), 2);
            // The upper storey holds the bed and must become the bedroom before the lower storey
            // is judged against it.
            map.sample(ctx.level().dimension(), upper, 1L, 1L);
            PlaceSurvey.observe(ctx.level(), map, bed, 1L);
            PlaceSurvey.classifyRoom(ctx.level(), map, upper);
            ctx.assertTrue(map.cell(ctx.level().dimension(), upper).role().equals("bedroom"), "upstairs reference not established");
            map.sample(ctx.level().dimension(), lower, 1L, 1L);
            PlaceSurvey.classifyRoom(ctx.level(), map, lower);
            // Before any earth is added, the lower storey counts as above ground, so it must stay
            // a plain "room".
            ctx.assertTrue(map.cell(ctx.level().dimension(), lower).role().equals("room"), "above-ground lower storey became basement");
            // Dirt columns outside the west and north walls, reaching below floor level, give the
            // lower storey natural ground around it.
            ctx.fill(-4, -1, 3, -4, 3, 5, Blocks.DIRT);
            ctx.fill(3, -1, -4, 5, 3, -4, Blocks.DIRT);
            PlaceSurvey.classifyRoom(ctx.level(), map, lower);
            // The lower cell keeps its earlier sample and is reclassified with the dirt in place.
            ctx.assertTrue(map.cell(ctx.level().dimension(), lower).role().equals("basement"), "buried room below known bedroom was not a basement");
            ctx.succeed();
        }));
        out.add(TestRegistry.test("places_closed_framed_entrance", "places", ctx -> {
            ctx.skybox().room(12, 5, 12);
            PlaceMap map = new PlaceMap();
            BlockPos feet = ctx.block(4, 1, 4), door = ctx.block(6, 1, 4);
            ctx.level().setBlock(door, Blocks.OAK_DOOR.defaultBlockState(), 2);
            ctx.level().setBlock(door.above(), Blocks.OAK_DOOR.defaultBlockState().setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER), 2);
            // Planks directly above the door's upper half frame the doorway.
            ctx.setBlock(6, 3, 4, Blocks.OAK_PLANKS);
            map.sample(ctx.level().dimension(), feet, 1L, 1L);
            PlaceSurvey.observe(ctx.level(), map, door, 1L);
            // Three "use_door" actions, at times 0, 1 and 2, record repeated use of the door from
            // the player's cell.
            for (int i = 0; i < 3; i++) map.action(ctx.level().dimension(), feet, "use_door", i);
            PlaceSurvey.classifyRoom(ctx.level(), map, feet);
            // The confidence is compared with == against 0.95, so the classifier must produce
            // exactly that double.
            ctx.assertTrue(map.cell(ctx.level().dimension(), feet).role().equals("entrance") && map.cell(ctx.level().dimension(), feet).confidence() == 0.95, "closed, used, framed doorway not recognised");
            ctx.succeed();
        }));
        out.add(TestRegistry.test("places_bedroom_survives_moving_behind_furniture", "places", ctx -> {
            ctx.skybox().room(12, 5, 12);
            PlaceMap map = new PlaceMap();
            BlockPos feet = ctx.block(4, 1, 4), bed = ctx.block(6, 1, 4);
            ctx.level().setBlock(bed, Blocks.BED.red().defaultBlockState().setValue(BedBlock.PART, BedPart.HEAD), 2);
            map.sample(ctx.level().dimension(), feet, 1L, 1L);
            PlaceSurvey.observe(ctx.level(), map, bed, 1L);
            PlaceSurvey.classifyRoom(ctx.level(), map, feet);
            ctx.assertTrue(map.cell(ctx.level().dimension(), feet).role().equals("bedroom"), "bedroom not established");
            // south(2) moves two blocks toward +z, to (4,1,6), which must stay in the same memory
            // cell as feet.
            BlockPos moved = feet.south(2);
            ctx.assertTrue(PlaceCell.origin(moved).equals(PlaceCell.origin(feet)), "fixture crossed a memory-cell boundary");
            // A plank wall at z=5 stands between the moved viewpoint and the bed at z=4.
            ctx.fill(4, 1, 5, 7, 3, 5, Blocks.OAK_PLANKS);
            PlaceSurvey.classifyRoom(ctx.level(), map, moved);
            // Classifying from behind the wall must leave the bedroom label, with confidence
            // exactly 0.9.
            ctx.assertTrue(map.cell(ctx.level().dimension(), feet).role().equals("bedroom") && map.cell(ctx.level().dimension(), feet).confidence() == 0.9, "inconclusive viewpoint erased bedroom");
            ctx.succeed();
        }));
        out.add(TestRegistry.test("places_crafting_and_generic_rooms", "places", ctx -> {
            ctx.skybox().room(12, 5, 12);
            PlaceMap map = new PlaceMap();
            BlockPos feet = ctx.block(4, 1, 4);
            map.sample(ctx.level().dimension(), feet, 1L, 1L);
            PlaceSurvey.classifyRoom(ctx.level(), map, feet);
            // With no fixtures observed, an enclosed space falls back to the generic "room" role.
            ctx.assertTrue(map.cell(ctx.level().dimension(), feet).role().equals("room"), "empty enclosed room was not a room");
            ctx.setBlock(6, 1, 4, Blocks.CRAFTING_TABLE);
            PlaceSurvey.observe(ctx.level(), map, ctx.block(6, 1, 4), 2L);
            PlaceSurvey.classifyRoom(ctx.level(), map, feet);
            ctx.assertTrue(map.cell(ctx.level().dimension(), feet).role().equals("crafting_room"), "workstation not classified");
            ctx.succeed();
        }));
        out.add(TestRegistry.test("places_room_repurposed", "places", ctx -> {
            ctx.skybox().room(12, 5, 12);
            PlaceMap map = new PlaceMap();
            BlockPos feet = ctx.block(4, 1, 4), bed = ctx.block(6, 1, 4);
            ctx.level().setBlock(bed, Blocks.BED.red().defaultBlockState().setValue(BedBlock.PART, BedPart.HEAD), 2);
            map.sample(ctx.level().dimension(), feet, 1L, 1L);
            PlaceSurvey.observe(ctx.level(), map, bed, 1L);
            PlaceSurvey.classifyRoom(ctx.level(), map, feet);
            ctx.assertTrue(map.cell(ctx.level().dimension(), feet).role().equals("bedroom"), "bedroom not learned");
            // The chest replaces the bed at the same position, and the landmark position is
            // observed again at time 2.
            ctx.setBlock(6, 1, 4, Blocks.CHEST);
            PlaceSurvey.observe(ctx.level(), map, bed, 2L);
            PlaceSurvey.classifyRoom(ctx.level(), map, feet);
            ctx.assertTrue(map.cell(ctx.level().dimension(), feet).role().equals("chest_room"), "old bedroom label survived repurposing");
            // Replacing the bed must raise the landmark's revision to exactly 1.
            ctx.assertTrue(map.landmark(ctx.level().dimension(), bed).revision() == 1, "structural change not recorded");
            ctx.succeed();
        }));
        out.add(TestRegistry.test("places_removed_feature_rejected", "places", ctx -> {
            ctx.skybox().openPlatform(12);
            PlaceMap map = new PlaceMap();
            BlockPos pos = ctx.block(4, 1, 4);
            ctx.setBlock(4, 1, 4, Blocks.CHEST);
            PlaceSurvey.observe(ctx.level(), map, pos, 1L);
            PlaceLandmark old = map.landmark(ctx.level().dimension(), pos);
            ctx.setBlock(4, 1, 4, Blocks.AIR);
            // Validating after the chest is removed must fail and also leave the stored landmark
            // inactive.
            ctx.assertTrue(!PlaceSurvey.validate(ctx.level(), map, old, 2L), "deleted chest was still a live target");
            ctx.assertTrue(!map.landmark(ctx.level().dimension(), pos).active(), "deleted feature was not retired");
            ctx.succeed();
        }));
        out.add(TestRegistry.test("places_trace_slow_growth_and_restore", "places", ctx -> {
            ctx.skybox().openPlatform(32);
            // A grass patch at x,z 19..22 gives the trace natural ground to alter and later
            // restore.
            ctx.fill(19, 0, 19, 22, 0, 22, Blocks.GRASS_BLOCK);
            // The player faces away from the patch, so the trace starts out of view.
            ctx.park(2, 2, 180.0f, 0.0f);
            ctx.delay(5, () -> {
                PlaceTraceLedger ledger = new PlaceTraceLedger();
                long now = ctx.level().getServer().overworld().getGameTime();
                BlockPos anchor = ctx.block(20, 0, 20);
                ctx.assertTrue(ledger.start(ctx.level(), anchor, now), "safe off-screen ground trace did not start");
                ctx.assertTrue(ctx.getBlock(20, 0, 20).is(Blocks.COARSE_DIRT), "first stage missing");
                // 48000 ticks is two days at 24000 ticks per day; one tick earlier, the trace must
                // not spread to the neighbour at (21,0,20).
                ledger.maintain(ctx.level().getServer(), now + 48000L - 1L);
                ctx.assertTrue(ctx.getBlock(21, 0, 20).is(Blocks.GRASS_BLOCK), "trace grew before two days");
                ledger.maintain(ctx.level().getServer(), now + 48000L);
                ctx.assertTrue(ctx.getBlock(21, 0, 20).is(Blocks.COARSE_DIRT), "second stage missing");
                // 192000 ticks (eight days) after the start, both changed blocks must be grass
                // again and the ledger must hold no active traces.
                ledger.maintain(ctx.level().getServer(), now + 192000L);
                ctx.assertTrue(ctx.getBlock(20, 0, 20).is(Blocks.GRASS_BLOCK) && ctx.getBlock(21, 0, 20).is(Blocks.GRASS_BLOCK), "owned ground was not restored");
                ctx.assertTrue(ledger.activeCount() == 0, "completed trace remained active");
                ctx.succeed();
            });
        }));
        out.add(TestRegistry.test("places_trace_respects_player_edits", "places", ctx -> {
            ctx.skybox().openPlatform(32);
            ctx.fill(19, 0, 19, 22, 0, 22, Blocks.GRASS_BLOCK);
            ctx.park(2, 2, 180.0f, 0.0f);
            ctx.delay(5, () -> {
                PlaceTraceLedger ledger = new PlaceTraceLedger();
                long now = ctx.level().getServer().overworld().getGameTime();
                BlockPos anchor = ctx.block(20, 0, 20);
                ctx.assertTrue(ledger.start(ctx.level(), anchor, now), "trace did not start");
                ctx.setBlock(20, 0, 20, Blocks.FARMLAND);
                // Reporting the edit one tick after the start cancels the trace at the anchor.
                // Later maintenance must then neither restore the farmland nor spread to
                // (21,0,20).
                ledger.playerChanged(ctx.level().dimension(), anchor, now + 1L);
                ledger.maintain(ctx.level().getServer(), now + 192000L);
                ctx.assertTrue(ctx.getBlock(20, 0, 20).is(Blocks.FARMLAND), "rollback overwrote player farm expansion");
                ctx.assertTrue(ctx.getBlock(21, 0, 20).is(Blocks.GRASS_BLOCK), "cancelled trace kept spreading");
                ctx.succeed();
            });
        }));
    }
}
