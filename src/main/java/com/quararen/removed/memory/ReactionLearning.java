/*
 * Turns a player's block breaks and placements into reaction-memory records, skipping spectators
 * and any time PlaceLearningService disallows recording. Breaking an altar block registered in the
 * world's evidence sites, unless flagged knownPlaced, arms an "altar_desecration" fluster and
 * spikes tension. Other non-placed breaks count as tree cutting for logs, or as landscaping for
 * sky-exposed dirt, sand, gravel or stone; a placement well above the surrounding surface counts
 * as a tall build. Times come from the overworld clock, so sites in every dimension are compared
 * on one timeline.
 */
package com.quararen.removed.memory;

import com.quararen.removed.config.ReactionDefaults;
import com.quararen.removed.director.TensionModel;
import com.quararen.removed.memory.place.PlaceLearningService;

import java.util.Arrays;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

public final class ReactionLearning {
    private ReactionLearning() {}

    public static void broken(ServerLevel level, ServerPlayer player, BlockPos pos, BlockState block, boolean knownPlaced) {
        if (!PlaceLearningService.recordingAllowed() || player.isSpectator()) return;
        HerobrineWorldState world = HerobrineWorldState.get(level.getServer());
        PlayerMemory memory = world.getOrCreate(player.getUUID());
        long now = level.getServer().overworld().getGameTime();
        if (!knownPlaced && world.evidenceSites().isAltarBlock(level.dimension(), pos, block)) {
            memory.reactions().arm("altar_desecration", level.dimension(), pos, now);
            TensionModel.triggerExceptionalSpike(memory, "altar_desecration");
            // Raises tension to at least 0.6 after the spike and never lowers a higher value.
            memory.setTension(Math.max(0.6, memory.tension()));
        }
        if (knownPlaced) return;
        // The else-if keeps a log from also counting as landscaping, and the sky check above the
        // block limits landscaping to surface digging.
        if (block.is(BlockTags.LOGS)) action(memory, "tree_cutting", level, pos, now);
        else if ((block.is(BlockTags.DIRT) || block.is(Blocks.SAND) || block.is(Blocks.GRAVEL) || block.is(Blocks.STONE)) && level.canSeeSky(pos.above())) action(memory, "landscaping", level, pos, now);
    }

    public static void placed(ServerLevel level, ServerPlayer player, BlockPos pos) {
        if (!PlaceLearningService.recordingAllowed() || player.isSpectator()) return;
        // Compare the placed block against the surface height 12 blocks away on each side.
        int[] heights = new int[4];
        int n = 0;
        for (int[] offset : new int[][]{{12, 0}, {-12, 0}, {0, 12}, {0, -12}}) {
            BlockPos sample = pos.offset(offset[0], 0, offset[1]);
            // Any unloaded sample abandons the check, so heights are never read from unloaded
            // chunks.
            if (!level.isLoaded(sample)) return;
            heights[n++] = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, sample.getX(), sample.getZ());
        }
        Arrays.sort(heights);
        // After sorting, heights[2] is the second-highest sample: with heights 64, 70, 80 and 90
        // and a block placed at Y 100, the margin is 100 - 80 = 20, which must reach BUILD_HEIGHT.
        if (pos.getY() - heights[2] < ReactionDefaults.BUILD_HEIGHT) return;
        action(HerobrineWorldState.get(level.getServer()).getOrCreate(player.getUUID()), "tall_build", level, pos, level.getServer().overworld().getGameTime());
    }

    /**
     * Tension is sampled before and after the provocation in the same tick, only when the site has
     * just reached its threshold. A low first sample followed by a high second one lets
     * sampleTension arm "rapid_tension_surge".
     */
    private static void action(PlayerMemory memory, String kind, ServerLevel level, BlockPos pos, long now) {
        if (memory.reactions().action(kind, level.dimension(), pos, now)) {
            memory.reactions().sampleTension(memory.tension(), true, level.dimension(), pos, now);
            TensionModel.applyProvocation(memory, kind);
            memory.reactions().sampleTension(memory.tension(), true, level.dimension(), pos, now);
        }
    }
}
