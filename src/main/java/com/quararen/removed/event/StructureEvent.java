/*
 * Carries out a structure-evidence beat through an injected EvidenceType, which defaults to
 * TunnelEvidence.INSTANCE. canRun admits a non-spectating target when the director flags stalking
 * evidence, or when the target has an activity region in the current dimension of a kind
 * StructurePlanner accepts. execute asks StructurePlanner for a candidate, builds its geometry,
 * and on success keeps the origin, recording it as a site when the type has positive spacing.
 * Diagnostics carry the plan report on failure, and also on success in explain mode, where
 * describeRegions adds a region summary.
 */
package com.quararen.removed.event;

import com.quararen.removed.QuaraRenRemoved;
import com.quararen.removed.memory.ActivityRegion;
import com.quararen.removed.structure.EvidenceBuildResult;
import com.quararen.removed.structure.EvidenceType;
import com.quararen.removed.structure.StructureCandidate;
import com.quararen.removed.structure.StructurePlanReport;
import com.quararen.removed.structure.StructurePlanner;
import com.quararen.removed.structure.TunnelEvidence;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Thin orchestrator: permission → {@link StructurePlanner} →
 * {@link EvidenceType#build} → diagnostics.
 *
 * <h3>Quiet-abort invariant</h3>
 *
 * If planning fails, nothing is built.
 */
public final class StructureEvent implements HerobrineEvent {
    /**
     * id() and recorded sites use type.id(), not this constant.
     */
    public static final String ID = "structure_tunnel";

    /**
     * Supplies the id, weight, rarity, spacing and build step, so one class serves any evidence
     * type.
     */
    private final EvidenceType type;
    /**
     * Null until a build changes blocks; later failures do not reset it.
     */
    private BlockPos lastSuccessfulOrigin;

    public StructureEvent() {
        this(TunnelEvidence.INSTANCE);
    }

    public StructureEvent(EvidenceType type) {
        this.type = type;
    }

    @Override
    public String id() {
        return type.id();
    }

    @Override
    public BeatFamily family() {
        return BeatFamily.EVIDENCE;
    }

    @Override
    public boolean canRun(EventContext context) {
        ServerPlayer player = context.target();
        if (player.isSpectator()) {
            context.diagnostics().add("target is spectating");
            return false;
        }

        ServerLevel level = player.level();
        // While stalking evidence is eligible no activity region is
        // needed; otherwise a plannable region in this level is.
        if (context.director().stalkingEvidenceEligible()) {
            return true;
        }
        // Regions in another dimension or of a non-plannable kind do not count; see
        // hasPlannableRegion.
        if (hasPlannableRegion(context.memory().regions(), level)) {
            return true;
        }
        // The region summary is assembled only in explain mode, since it walks and formats every
        // region.
        if (context.explaining()) {
            describeRegions(context, level);
        }
        return false;
    }

    @Override
    public double weight(EventContext context) {
        // Weight comes straight from the type; there is no per-player cooldown here.
        return type.eventWeight();
    }

    @Override
    public EvidenceRarity rarity() {
        return type.rarity();
    }

    @Override
    public boolean execute(EventContext context) {
        ServerPlayer player = context.target();
        ServerLevel level = player.level();

        // A report comes back even when no candidate is found, so its describe() lines can explain
        // the miss.
        StructurePlanReport report = StructurePlanner.planWithReport(level, player, context.memory(), type);
        Optional<StructureCandidate> planned = report.candidate();
        // Each report line becomes its own diagnostic entry, while the debug log joins them with
        // "; ".
        if (planned.isEmpty()) {
            List<String> why = report.describe();
            for (String line : why) {
                context.diagnostics().add(line);
            }
            if (context.explaining()) {
                describeRegions(context, level);
            }
            QuaraRenRemoved.LOGGER.debug("StructureEvent: no candidate for {} (quiet abort) — {}",
                    player.getScoreboardName(), String.join("; ", why));
            // Quiet abort: nothing built.
            return false;
        }

        StructureCandidate candidate = planned.get();
        // Only the geometry reaches build; origin, facing, length and branch are used afterwards
        // for messages and recording.
        EvidenceBuildResult built = type.build(level, candidate.geometry(), context.random());
        // changed() false means the build altered nothing, which the message puts down to safety
        // or an already open space; nothing is recorded then.
        if (!built.changed()) {
            context.diagnostics().add(
                    "planned %s facing %s but nothing was carved (safety or already open)",
                    candidate.origin().toShortString(), candidate.facing());
            return false;
        }

        QuaraRenRemoved.LOGGER.debug("StructureEvent: {} at {} facing {} len={} reason={} for {}",
                built.describe(), candidate.origin(), candidate.facing(), candidate.length(),
                candidate.reason(), player.getScoreboardName());
        if (context.explaining()) {
            // successes also carry the plan report
            for (String line : report.describe()) {
                context.diagnostics().add(line);
            }
        }
        // One summary line, e.g. "<describe> at 10, 40, -5 facing <facing> len=7 +spur" when the
        // candidate has a branch, without " +spur" otherwise.
        context.diagnostics().add(
                "%s at %s facing %s len=%d%s",
                built.describe(), candidate.origin().toShortString(), candidate.facing(),
                candidate.length(), candidate.hasBranch() ? " +spur" : "");
        lastSuccessfulOrigin = candidate.origin().immutable();
        // Types with zero or negative spacing leave no site record, although lastSuccessfulOrigin
        // is still set just above.
        if (type.minSpacingBlocks() > 0) {
            context.worldState().evidenceSites()
                    .record(type.id(), level.dimension(), lastSuccessfulOrigin);
        }
        return true;
    }

    @Override
    public BlockPos historyApproximatePosition(EventContext context) {
        if (lastSuccessfulOrigin != null) {
            return lastSuccessfulOrigin;
        }
        return HerobrineEvent.super.historyApproximatePosition(context);
    }

    /**
     * Lists the player's regions, marking those in another dimension
     * or not plannable.
     */
    private static void describeRegions(EventContext context, ServerLevel level) {
        // With no regions it adds a hint instead of the summary and returns early.
        List<ActivityRegion> regions = context.memory().regions();
        if (regions.isEmpty()) {
            context.diagnostics().add(
                    "target has no activity regions yet — stay in an area for a while (regions recompute about once a minute), then retry");
            return;
        }
        // Builds a single line, e.g. "target regions: <kind>[120,-40 r=2 score=3.5], <kind>[0,0
        // r=1 score=0.8 OTHER-DIM]", with each kind lowercased and each score to one decimal.
        StringBuilder sb = new StringBuilder("target regions: ");
        boolean first = true;
        for (ActivityRegion region : regions) {
            if (!first) {
                sb.append(", ");
            }
            first = false;
            sb.append(region.kind().name().toLowerCase())
                    .append('[')
                    .append(region.center().x()).append(',').append(region.center().z())
                    .append(" r=").append(region.radiusChunks())
                    .append(" score=").append(String.format("%.1f", region.score()))
                    .append(region.dimension().equals(level.dimension()) ? "" : " OTHER-DIM")
                    .append(StructurePlanner.isPlannable(region.kind()) ? "" : " NOT-PLANNABLE")
                    .append(']');
        }
        context.diagnostics().add(sb.toString());
    }

    /** True if any region in this level is plannable. */
    private static boolean hasPlannableRegion(List<ActivityRegion> regions, ServerLevel level) {
        // Returns at the first region that is in this level's dimension and plannable; an empty
        // list gives false.
        for (ActivityRegion region : regions) {
            if (!region.dimension().equals(level.dimension()) || !StructurePlanner.isPlannable(region.kind())) {
                continue;
            }
            return true;
        }
        return false;
    }
}
