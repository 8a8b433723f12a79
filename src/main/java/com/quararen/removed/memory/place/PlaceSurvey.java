/*
 * Reads live blocks to label positions with a kind string, records them in the place map, and
 * checks stored landmarks against the world again. observe labels a position through kind, writes
 * it to the map, and refreshes outdoor learning when a landmark appears or changes kind. validate
 * runs observe first and then compares the updated entry with the stored one. classifyRoom
 * combines roof, walls, visible landmarks and nearby functional cells into room facts and stores
 * the chosen role. Most probes stop early when a block they need is not loaded.
 */
package com.quararen.removed.memory.place;

import com.quararen.removed.world.BlockSightline;

import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.AbstractChestBlock;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FarmlandBlock;
import net.minecraft.world.level.block.StainedGlassBlock;
import net.minecraft.world.level.block.StainedGlassPaneBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

// Converts safely loaded blocks into remembered places and verifies them again before play.
public final class PlaceSurvey {
    private PlaceSurvey() {
    }

    /**
     * The first matching rule wins, so a waterlogged stair is "stairs" and not water. Returns an
     * empty string for unloaded or unrecognised blocks. Only a bed's head and a door's lower half
     * count, so each bed or door yields one landmark.
     */
    public static String kind(ServerLevel level, BlockPos pos) {
        if (!level.isLoaded(pos)) return "";
        var state = level.getBlockState(pos);
        var block = state.getBlock();
        if (block instanceof BedBlock) return state.getValue(BedBlock.PART) == BedPart.HEAD ? "bed" : "";
        if (block instanceof DoorBlock) return state.getValue(DoorBlock.HALF) == DoubleBlockHalf.LOWER ? "door" : "";
        if (block instanceof TrapDoorBlock) return "trapdoor";
        if (block instanceof AbstractChestBlock || block instanceof BarrelBlock) return "storage";
        if (block instanceof AbstractFurnaceBlock || state.is(Blocks.CRAFTING_TABLE)) return "workshop";
        if (block instanceof StairBlock) return "stairs";
        if (state.is(BlockTags.FLOWERS)) return "flowers";
        if (state.is(Blocks.GLASS) || state.is(Blocks.GLASS_PANE)
                || block instanceof StainedGlassBlock || block instanceof StainedGlassPaneBlock) return "window";
        // Farmland and water are sampled on a 4-block grid so that a field or lake gives one
        // landmark per 4 by 4 area. floorMod keeps negative coordinates on the same grid: x -4
        // gives 0, and x -3 gives 1.
        if (block instanceof FarmlandBlock && Math.floorMod(pos.getX(), 4) == 0 && Math.floorMod(pos.getZ(), 4) == 0) return "farm";
        // Only a log standing directly on dirt counts as a tree, which marks the base of a trunk.
        if (state.is(BlockTags.LOGS) && level.isLoaded(pos.below())) {
            var base = level.getBlockState(pos.below());
            if (base.is(BlockTags.DIRT)) return "tree";
        }
        // Water counts only when the block above is air, so a submerged block below the surface is
        // not recorded.
        if (state.getFluidState().is(FluidTags.WATER) && Math.floorMod(pos.getX(), 4) == 0 && Math.floorMod(pos.getZ(), 4) == 0
                && level.isLoaded(pos.above()) && level.getBlockState(pos.above()).isAir()) {
            var biome = level.getBiome(pos);
            // The biome at the block decides between a river and plain water.
            return biome.is(Biomes.RIVER) || biome.is(Biomes.FROZEN_RIVER) ? "river" : "water";
        }
        return "";
    }

    /**
     * Does nothing for an unloaded position. Otherwise it records the current kind, which may be
     * empty, for the position.
     */
    public static void observe(ServerLevel level, PlaceMap map, BlockPos pos, long now) {
        if (!level.isLoaded(pos)) return;
        var kind = kind(level, pos);
        var existing = map.landmark(level.dimension(), pos);
        if (existing != null && existing.kind().equals("mine")) {
            // Both blocks above must be loaded before the mine floor can be judged; otherwise
            // nothing is recorded this time.
            if (!level.isLoaded(pos.above()) || !level.isLoaded(pos.above(2))) return;
            // An existing mine landmark stays a mine while its floor is still open.
            if ((kind.isEmpty() || kind.equals("stairs")) && mineFloor(level, pos))
                kind = "mine";
        }
        // The block's registry id is stored alongside the kind so that validate can notice a block
        // replaced by another of the same kind.
        map.observe(level.dimension(), pos, kind, BuiltInRegistries.BLOCK.getKey(level.getBlockState(pos).getBlock()).toString(), now);
        // Outdoor learning refreshes only when a new non-empty landmark appears or an existing one
        // changes kind, including a change to empty.
        if ((existing == null && !kind.isEmpty()) || (existing != null && !existing.kind().equals(kind)))
            OutdoorLearning.refresh(level, map, pos, now);
    }

    /**
     * Returns false for another dimension or an unloaded position. Otherwise it observes again,
     * updating the map as a side effect. The refreshed entry must be active and match both kind
     * and block id, so an oak door replaced by a spruce door fails.
     */
    public static boolean validate(ServerLevel level, PlaceMap map, PlaceLandmark place, long now) {
        if (!level.dimension().equals(place.dimension()) || !level.isLoaded(place.pos())) return false;
        observe(level, map, place.pos(), now);
        var fresh = map.landmark(level.dimension(), place.pos());
        return fresh != null && fresh.active() && fresh.kind().equals(place.kind()) && fresh.block().equals(place.block());
    }

    /**
     * Returns without classifying when the map has no cell at feet, or when any probed block is
     * unloaded. feet may be moved to the cell's survey origin, and later checks then run from
     * there.
     */
    public static void classifyRoom(ServerLevel level, PlaceMap map, BlockPos feet) {
        var center = map.cell(level.dimension(), feet);
        if (center == null) return;
        // A confident cell is classified from its survey origin when that spot is free to stand in.
        if (center.confidence() >= 0.65 && center.surveyOrigin().isPresent()) {
            var representative = center.surveyOrigin().get();
            if (!level.isLoaded(representative) || !level.isLoaded(representative.above())) return;
            if (level.getBlockState(representative).getCollisionShape(level, representative).isEmpty()
                    && level.getBlockState(representative.above()).getCollisionShape(level, representative.above()).isEmpty())
                feet = representative;
        }
        var nearLandmarks = map.nearby(level.dimension(), feet, 12, 128,
                Set.of("bed", "storage", "workshop", "farm", "river", "door", "stairs", "flowers"));
        boolean roof = false;
        // A roof is any motion-blocking block 2 to 8 blocks above feet; offset 1 is the head
        // space.
        for (int y = 2; y <= 8; y++) {
            var check = feet.above(y);
            if (!level.isLoaded(check)) return;
            if (level.getBlockState(check).blocksMotion()) { roof = true; break; }
        }
        int walls = 0;
        // Each horizontal direction counts as walled when a blocking block or a door lies within
        // 12 blocks at head height. indoor needs a roof and at least three of the four sides.
        for (var side : Direction.Plane.HORIZONTAL) {
            for (int distance = 1; distance <= 12; distance++) {
                var check = feet.above().relative(side, distance);
                if (!level.isLoaded(check)) return;
                var state = level.getBlockState(check);
                if (state.blocksMotion() || state.getBlock() instanceof DoorBlock) { walls++; break; }
            }
        }
        boolean indoor = roof && walls >= 3;
        boolean bed = false, storage = false, workshop = false, farm = false, river = false;
        boolean door = false, stairs = false, framedDoor = false, usedDoor = false;
        int flowers = 0;
        boolean home = false;
        boolean upperHome = false;
        // A functional cell only counts as home when its defining feature is still there and
        // visible from it.
        for (var source : map.nearbyCells(level.dimension(), feet, 12).stream()
                .filter(c -> RoomClassification.isFunctional(c.role())).limit(8).toList()) {
            var sourcePos = source.surveyOrigin().orElse(source.pos());
            var requiredKind = RoomClassification.feature(source.role());
            for (var place : nearLandmarks) {
                if (!place.kind().equals(requiredKind) || Math.abs(place.pos().getY() - sourcePos.getY()) > 3
                        || place.pos().distSqr(sourcePos) > 144) continue;
                if (!level.isLoaded(place.pos())) continue;
                if (!requiredKind.equals(kind(level, place.pos()))) continue;
                if (!clearView(level, sourcePos.above(), place.pos().above())) continue;
                home = true;
                if (sourcePos.getY() - feet.getY() >= 4) upperHome = true;
                break;
            }
        }
        // A single unloaded landmark abandons the whole classification. Landmarks whose live block
        // no longer matches their kind, or that are more than 3 blocks off vertically, are
        // skipped.
        for (var place : nearLandmarks) {
            if (!level.isLoaded(place.pos())) return;
            if (!place.kind().equals(kind(level, place.pos()))) continue;
            double dy = place.pos().getY() - feet.getY();
            if (Math.abs(dy) > 3) continue;
            // A door within 5 blocks counts when the head position can see any block beside it. It
            // is framed when the block below and the block two above both block motion. It is used
            // when a nearby cell logged at least the routine number of door uses.
            if (place.kind().equals("door") && place.pos().distSqr(feet) <= 25) {
                boolean clearApproach = false;
                for (var side : Direction.Plane.HORIZONTAL)
                    if (clearView(level, feet.above(), place.pos().relative(side).above())) { clearApproach = true; break; }
                if (clearApproach) {
                    door = true;
                    if (!level.isLoaded(place.pos().below()) || !level.isLoaded(place.pos().above(2))) return;
                    framedDoor |= level.getBlockState(place.pos().below()).blocksMotion()
                            && level.getBlockState(place.pos().above(2)).blocksMotion();
                    for (var cell : map.nearbyCells(level.dimension(), place.pos(), 4))
                        usedDoor |= cell.actions().getOrDefault("use_door", 0L) >= PlaceDefaults.DOOR_ROUTINE_USES;
                }
            }
            // The door flag above needs no direct view of the door itself, but every flag below
            // does.
            if (!clearView(level, feet.above(), place.pos().above())) continue;
            bed |= place.kind().equals("bed"); storage |= place.kind().equals("storage");
            workshop |= place.kind().equals("workshop"); farm |= place.kind().equals("farm");
            river |= place.kind().equals("river");
            // Stairs count only within a squared distance of 9, so 3 blocks.
            stairs |= place.kind().equals("stairs") && place.pos().distSqr(feet) <= 9;
            if (place.kind().equals("flowers")) flowers++;
        }
        // Underground needs a home feature at least 4 blocks above the feet as well as natural
        // ground around them.
        boolean underground = upperHome && belowNaturalGround(level, feet);
        // A mined room needs at least three mining actions logged at the centre cell and a roof.
        boolean mined = center.actions().getOrDefault("mining", 0L) >= 3 && roof;
        boolean railedEntry = !roof && home && door && hasRailedDrop(level, feet);
        boolean stairHome = home && stairs;
        var label = RoomClassification.choose(new RoomClassification.Facts(indoor, bed, storage,
                workshop, underground, farm, mined, railedEntry, door, framedDoor, usedDoor,
                stairHome, !roof && home && flowers >= 3, river));
        // The result is stored under the possibly moved feet, which is also recorded as the new
        // survey origin.
        map.classify(level.dimension(), feet, label.role(), label.confidence(), Optional.of(feet));
    }

    /** True when natural ground rises to open sky on at least two horizontal sides. */
    public static boolean belowNaturalGround(ServerLevel level, BlockPos feet) {
        int buriedSides = 0;
        // Each side is probed at 4, 8 and 12 blocks; the first natural column counts it.
        for (var side : Direction.Plane.HORIZONTAL) {
            boolean buriedOnSide = false;
            for (int distance = 4; distance <= 12; distance += 4) {
                // Probes start two blocks above feet, so a column counts only if solid ground
                // reaches above head height.
                var top = feet.above(2).relative(side, distance);
                if (!level.isLoaded(top)) return false;
                if (naturalGroundColumn(level, top)) { buriedOnSide = true; break; }
            }
            if (buriedOnSide) buriedSides++;
        }
        return buriedSides >= PlaceDefaults.BASEMENT_BURIED_SIDES;
    }

    /**
     * The probe and the four blocks below it must be dirt or overworld stone. Then, going up at
     * most 12 blocks, the first air block decides through its sky access. Any other block, or 12
     * blocks with no air, fails. For a probe at y 66, stone from 62 to 66, dirt from 67 to 69, and
     * sky-lit air at 70, the result is true.
     */
    private static boolean naturalGroundColumn(ServerLevel level, BlockPos topProbe) {
        for (int down = 0; down <= 4; down++) {
            var ground = topProbe.below(down);
            if (!level.isLoaded(ground) || !naturalGround(level.getBlockState(ground))) return false;
        }
        for (int up = 1; up <= 12; up++) {
            var open = topProbe.above(up);
            if (!level.isLoaded(open)) return false;
            var state = level.getBlockState(open);
            if (state.isAir()) return level.canSeeSky(open);
            if (!naturalGround(state)) return false;
        }
        return false;
    }

    private static boolean naturalGround(BlockState state) {
        return state.is(BlockTags.DIRT) || state.is(BlockTags.BASE_STONE_OVERWORLD);
    }

    /**
     * Asks the mine view about the space one block above pos.
     */
    public static boolean mineFloor(ServerLevel level, BlockPos pos) {
        return MineLearning.view(level).floor(pos.above()) == MineSurvey.Space.OPEN;
    }

    // Looks for a fence or wall near the feet with air three blocks down just beyond it.
    public static boolean hasRailedDrop(ServerLevel level, BlockPos feet) {
        for (var side : Direction.Plane.HORIZONTAL) {
            for (int distance = 1; distance <= 4; distance++) {
                var rail = feet.relative(side, distance);
                // Unloaded probes are skipped here rather than ending the search.
                if (!level.isLoaded(rail) || !level.isLoaded(rail.relative(side).below(3))) continue;
                var state = level.getBlockState(rail);
                // The rail sits at distance d, and the drop is tested one block further out and
                // three blocks down.
                if ((state.is(BlockTags.FENCES) || state.is(BlockTags.WALLS))
                        && level.getBlockState(rail.relative(side).below(3)).isAir()) return true;
            }
        }
        return false;
    }

    /**
     * Samples about one point per block along the straight line, with steps equal to the ceiling
     * of the distance; every sample must be loaded. Then a single clip between block centres must
     * miss. At a distance of 5, samples fall at fractions 0, 0.2 and so on up to 1. The minimum of
     * 1 avoids dividing by zero when both ends are the same block.
     */
    public static boolean clearView(ServerLevel level, BlockPos from, BlockPos to) {
        int steps = Math.max(1, (int) Math.ceil(Math.sqrt(from.distSqr(to))));
        for (int step = 0; step <= steps; step++) {
            double fraction = (double) step / steps;
            var sample = BlockPos.containing(from.getX() + (to.getX() - from.getX()) * fraction,
                    from.getY() + (to.getY() - from.getY()) * fraction,
                    from.getZ() + (to.getZ() - from.getZ()) * fraction);
            if (!level.isLoaded(sample)) return false;
        }
        return level.clip(BlockSightline.between(Vec3.atCenterOf(from), Vec3.atCenterOf(to)))
                .getType() == HitResult.Type.MISS;
    }
}
