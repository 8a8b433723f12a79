/*
 * Carries out an evidence beat that seals a passage behind an overworld target who is underground,
 * then records where it did so. canRun refuses spectators, sleepers, other dimensions and targets
 * the director does not flag as underground, writing one reason per refusal. While intervalReady
 * finds a recent sealed-tunnel record for the same player, weight returns zero. execute gathers
 * valid mine landmarks, asks SealedTunnelFinder for a plug, checks spacing and seals it. Only
 * after a real change does it store the origin, which historyApproximatePosition then reports.
 */
package com.quararen.removed.event;

import com.quararen.removed.QuaraRenRemoved;
import com.quararen.removed.director.DirectorDefaults;
import com.quararen.removed.memory.EventRecord;
import com.quararen.removed.memory.place.PlaceLandmark;
import com.quararen.removed.memory.place.PlaceMap;
import com.quararen.removed.memory.place.PlaceSurvey;
import com.quararen.removed.structure.EvidenceBuildResult;
import com.quararen.removed.structure.SealedTunnelFinder;
import com.quararen.removed.structure.StructureDefaults;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

/**
 * Evidence beat for underground overworld players: finds a passage
 * behind the target and seals it, then records the site.
 */
public final class SealedTunnelEvent implements HerobrineEvent {
    /**
     * Single key used by evidence-site records, the tooClose spacing check and the history filter
     * in intervalReady; changing it detaches this event from sites and history already recorded
     * under the old value.
     */
    public static final String ID = "sealed_tunnel";

    private static final double BASE_WEIGHT = 0.4;

    /**
     * Stays null until a seal changes blocks and is never reset afterwards, so a later failed
     * execute leaves the previous origin in place.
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
        return EvidenceRarity.UNCOMMON;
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
        // This is the inverse of the underground gate in StrippedTreeEvent, so for one director
        // reading at most one of the two evidence beats passes this check.
        if (!context.director().underground()) {
            context.diagnostics().add(
                    "target has sky light (not in a cave or mineshaft)");
            return false;
        }
        return true;
    }

    @Override
    public double weight(EventContext context) {
        // The cooldown is expressed as a weight of 0.0 rather than a canRun refusal, so it adds no
        // diagnostic line.
        if (!intervalReady(context)) {
            return 0.0;
        }
        return BASE_WEIGHT;
    }

    @Override
    public boolean execute(EventContext context) {
        ServerPlayer player = context.target();
        ServerLevel level = player.level();

        // Still-valid mine landmarks near the player; the finder is told
        // which positions lie close to one of them.
        PlaceMap map = context.memory().places();
        // Landmarks tagged "mine" returned for the extents 64 and 32 are revalidated against the
        // live level at the current game time, dropping those PlaceSurvey no longer accepts.
        List<PlaceLandmark> mines = map
                .nearby(level.dimension(), player.blockPosition(), 64, 32,
                        Set.of("mine"))
                .stream()
                .filter(m -> PlaceSurvey.validate(level, map, m, context.gameTime()))
                .toList();

        // The predicate is true for a position within 6 blocks (distSqr <= 36) of the block above
        // any surviving mine; e.g. a mine at y=20 gives a centre at y=21, and a position 5 blocks
        // east of it has distSqr 25 and matches, while one 7 blocks away (49) does not. With no
        // mines it matches nothing.
        SealedTunnelFinder.FindResult result = SealedTunnelFinder.findBehind(level, player,
                context.random(),
                pos -> mines.stream()
                        .anyMatch(m -> m.pos().above().distSqr(pos) <= 36.0));
        // A miss passes the finder's detail to both diagnostics and the debug log and returns
        // before any block is touched.
        if (!result.found()) {
            context.diagnostics().add(result.detail());
            QuaraRenRemoved.LOGGER.debug("SealedTunnelEvent: no eligible passage for {} — {}",
                    player.getScoreboardName(), result.detail());
            return false;
        }
        // Relies on found() implying that a plug is present; orElseThrow would throw otherwise.
        SealedTunnelFinder.Plug plug = result.plug().orElseThrow();
        // Spacing is checked against recorded sites in this dimension before sealing, so a
        // rejected plug leaves the world unchanged.
        if (context.worldState().evidenceSites()
                .tooClose(level.dimension(), ID, plug.origin(), StructureDefaults.SEALED_TUNNEL_MIN_SPACING_BLOCKS)) {
            context.diagnostics().add("plug at %s is too close to an earlier sealed tunnel",
                    plug.origin().toShortString());
            return false;
        }

        // If seal reports no change, nothing is recorded and the beat counts as failed.
        EvidenceBuildResult built = SealedTunnelFinder.seal(level, plug, context.random());
        if (!built.changed()) {
            context.diagnostics().add(
                    "plug at %s was identified but nothing was filled (safety)",
                    plug.origin().toShortString());
            return false;
        }

        QuaraRenRemoved.LOGGER.debug("SealedTunnelEvent: {} at {} for {}",
                built.describe(), plug.origin(), player.getScoreboardName());
        context.diagnostics().add("%s at %s", built.describe(), plug.origin().toShortString());
        // An immutable copy is kept because a BlockPos may be a mutable subclass; the same copy
        // goes into evidenceSites so later tooClose checks measure from it.
        lastOrigin = plug.origin().immutable();
        context.worldState().evidenceSites().record(ID, level.dimension(), lastOrigin);
        return true;
    }

    @Override
    public BlockPos historyApproximatePosition(EventContext context) {
        // Falls back to the interface default until a seal has succeeded on this instance.
        if (lastOrigin != null) {
            return lastOrigin;
        }
        return HerobrineEvent.super.historyApproximatePosition(context);
    }

    /**
     * False while the player has a recorded sealed tunnel within the
     * last 72000 ticks.
     */
    private static boolean intervalReady(EventContext context) {
        long now = context.gameTime();
        UUID playerId = context.target().getUUID();
        // Walks every recent record, skipping other event IDs, other players and records with a
        // null target (playerId.equals(null) is false). One matching record younger than the
        // interval is enough to block: with the 72000 stated above, a record at tick 10000 and now
        // 50000 gives 40000 and returns false, while now 90000 gives 80000 and passes.
        for (EventRecord record : context.worldState().eventHistory().recent()) {
            if (!ID.equals(record.eventId()) || !playerId.equals(record.targetPlayer())) {
                continue;
            }
            if (now - record.gameTime() < DirectorDefaults.SEALED_TUNNEL_MIN_INTERVAL_TICKS) {
                return false;
            }
        }
        return true;
    }
}
