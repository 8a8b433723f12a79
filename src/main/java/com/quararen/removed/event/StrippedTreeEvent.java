/*
 * Carries out an evidence beat that strips a tree near an overworld target who is not underground,
 * then records where it did so. canRun refuses spectators, sleepers, other dimensions and
 * underground targets, one diagnostic each. While intervalReady sees a recent stripped-tree record
 * for the same player, weight returns zero. execute finds a tree, rejects it when an earlier site
 * is within the spacing limit, and strips it. Only a real change stores the origin that
 * historyApproximatePosition reports.
 */
package com.quararen.removed.event;

import com.quararen.removed.QuaraRenRemoved;
import com.quararen.removed.director.DirectorDefaults;
import com.quararen.removed.memory.EventRecord;
import com.quararen.removed.structure.EvidenceBuildResult;
import com.quararen.removed.structure.StrippedTreeFinder;
import com.quararen.removed.structure.StructureDefaults;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

/**
 * Evidence beat for overworld players under open sky: finds a tree
 * nearby and strips it, then records the site.
 */
public final class StrippedTreeEvent implements HerobrineEvent {
    /**
     * Key shared by evidence-site records, the tooClose spacing check and the history filter in
     * intervalReady.
     */
    public static final String ID = "stripped_tree";

    private static final double BASE_WEIGHT = 0.3;

    /**
     * Null until a strip changes blocks; a later failed attempt leaves the previous origin
     * untouched.
     */
    private BlockPos lastOrigin;

    @Override
    public String id() {
        return ID;
    }

    @Override
    public BeatFamily family() {
        return BeatFamily.EVIDENCE;
    }

    @Override
    public EvidenceRarity rarity() {
        return EvidenceRarity.COMMON;
    }

    @Override
    public boolean canRun(EventContext context) {
        ServerPlayer player = context.target();
        if (player.isSpectator()) {
            context.diagnostics().add("target is spectating");
            return false;
        }
        if (player.isSleeping()) {
            context.diagnostics().add("target is asleep");
            return false;
        }
        if (!player.level().dimension().equals(Level.OVERWORLD)) {
            context.diagnostics().add("not in the overworld");
            return false;
        }
        // The inverse of SealedTunnelEvent's underground gate, so for one director reading at most
        // one of the two beats passes here.
        if (context.director().underground()) {
            context.diagnostics().add(
                    "target has no sky light (underground / fully roofed)");
            return false;
        }
        return true;
    }

    @Override
    public double weight(EventContext context) {
        // The cooldown is expressed as zero weight rather than a canRun refusal, so no reason is
        // written for it.
        if (!intervalReady(context)) {
            return 0.0;
        }
        return BASE_WEIGHT;
    }

    @Override
    public boolean execute(EventContext context) {
        ServerPlayer player = context.target();
        ServerLevel level = player.level();
        // Unlike the tunnel finder, this search gets no landmark predicate, only the level, the
        // player and the random source.
        StrippedTreeFinder.FindResult result = StrippedTreeFinder.findNear(level, player, context.random());
        if (!result.found()) {
            context.diagnostics().add(result.detail());
            QuaraRenRemoved.LOGGER.debug("StrippedTreeEvent: no eligible tree for {} — {}",
                    player.getScoreboardName(), result.detail());
            return false;
        }
        // Treats found() as implying a present tree; orElseThrow would throw otherwise.
        StrippedTreeFinder.StrippedTree tree = result.tree().orElseThrow();
        // Spacing is checked before strip runs, so a rejected tree keeps all its blocks.
        if (context.worldState().evidenceSites()
                .tooClose(level.dimension(), ID, tree.origin(), StructureDefaults.STRIPPED_TREE_MIN_SPACING_BLOCKS)) {
            context.diagnostics().add("tree at %s is too close to an earlier stripped trunk",
                    tree.origin().toShortString());
            return false;
        }

        // strip takes no random source, unlike seal; a result with changed() false aborts without
        // recording anything.
        EvidenceBuildResult built = StrippedTreeFinder.strip(level, tree);
        if (!built.changed()) {
            context.diagnostics().add("tree at %s was identified but nothing was sheared (safety)",
                    tree.origin().toShortString());
            return false;
        }

        QuaraRenRemoved.LOGGER.debug("StrippedTreeEvent: {} at {} for {}",
                built.describe(), tree.origin(), player.getScoreboardName());
        context.diagnostics().add("%s at %s", built.describe(), tree.origin().toShortString());
        // Recording happens only after a confirmed change, so failed attempts do not count toward
        // later spacing checks.
        lastOrigin = tree.origin().immutable();
        context.worldState().evidenceSites().record(ID, level.dimension(), lastOrigin);
        return true;
    }

    @Override
    public BlockPos historyApproximatePosition(EventContext context) {
        if (lastOrigin != null) {
            return lastOrigin;
        }
        return HerobrineEvent.super.historyApproximatePosition(context);
    }

    /**
     * False while the player has a recorded stripped tree within the
     * last 72000 ticks.
     */
    private static boolean intervalReady(EventContext context) {
        long now = context.gameTime();
        UUID playerId = context.target().getUUID();
        // Records for other events, other players or with a null target are skipped. A single
        // matching record younger than the interval returns false; e.g. now 100000 and a record at
        // 40000 give 60000, below the 72000 stated above.
        for (EventRecord record : context.worldState().eventHistory().recent()) {
            if (!ID.equals(record.eventId()) || !playerId.equals(record.targetPlayer())) {
                continue;
            }
            if (now - record.gameTime() < DirectorDefaults.STRIPPED_TREE_MIN_INTERVAL_TICKS) {
                return false;
            }
        }
        return true;
    }
}
