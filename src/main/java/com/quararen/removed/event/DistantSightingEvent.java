package com.quararen.removed.event;

import com.quararen.removed.QuaraRenRemoved;
import com.quararen.removed.debug.DirectorNotifications;
import com.quararen.removed.director.DirectorContext;
import com.quararen.removed.director.DirectorDefaults;
import com.quararen.removed.memory.ReactionMemory;
import com.quararen.removed.memory.place.PlaceLandmark;
import com.quararen.removed.memory.place.PlaceTargeting;
import com.quararen.removed.multiplayer.ManifestationSlot;
import com.quararen.removed.multiplayer.SightingOrchestrator;
import com.quararen.removed.multiplayer.SightingTargeting;
import com.quararen.removed.multiplayer.SightingType;
import com.quararen.removed.multiplayer.SightingTypes;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * The default distant sighting. It answers a remembered reaction site when one is of interest,
 * otherwise it picks a distant recipe anchored at a remembered place or at the player.
 *
 * <p>Eligibility: the director must flag the player as eligible for a distant sighting or
 * isolated, or tension must be at or above a floor.
 */
public final class DistantSightingEvent implements HerobrineEvent {

    public static final String ID = "distant_sighting";

    private static final double BASE_WEIGHT = 1.0;

    /** Anchor of the last sighting, reported as the history position. */
    private BlockPos lastAnchor;

    /** Tension at or above this opens the beat without director context. */
    private static final double MIN_TENSION_WITHOUT_CONTEXT = 0.25;

    @Override
    public String id() {
        return ID;
    }

    @Override
    public BeatFamily family() {
        return BeatFamily.SIGHTING;
    }

    @Override
    public Set<SightingTag> tags() {
        return Set.of(SightingTag.STARE);
    }

    @Override
    public boolean canRun(EventContext ctx) {
        // The ambiguity check runs first, so its refusal reason is recorded even when the player
        // would otherwise be eligible.
        if (!SightingTargeting.allowAmbiguousSighting(ctx)) {
            SightingTargeting.explainAmbiguousRefusal(ctx);
            return false;
        }
        DirectorContext dir = ctx.director();
        // Open when the director flags an eligible or isolated player, or tension is above the floor.
        if (dir.distantSightingEligible() || dir.isolated() || ctx.memory().tension() >= MIN_TENSION_WITHOUT_CONTEXT) {
            return true;
        }
        ctx.diagnostics().add("not exploring/isolated and tension %.2f < %.2f", ctx.memory().tension(), MIN_TENSION_WITHOUT_CONTEXT);
        return false;
    }

    @Override
    public double weight(EventContext ctx) {
        return BASE_WEIGHT;
    }

    @Override
    public boolean execute(EventContext ctx) {
        ServerPlayer player = ctx.target();
        // The first sighting offered after enough play time is an introduction: always deliberate watching.
        boolean introduction = ctx.memory().sightingsOffered() == 0
                && ctx.memory().tensionState().playTicks() >= DirectorDefaults.INTRODUCTION_START_PLAY_TICKS;

        // Outside introductions, a remembered reaction site takes precedence; otherwise a
        // remembered place is sometimes used as the anchor, falling back to the player.
        PlaceLandmark interest = null;
        // This is a 1-in-8 chance. It is not drawn for introductions, because the ||
        // short-circuits, so introductions consume one random draw fewer.
        boolean deliberate = introduction || ctx.random().nextInt(DirectorDefaults.DELIBERATE_WATCHER_ONE_IN) == 0;
        // Introductions skip the reaction lookup entirely, so they always reach the recipe pick
        // below.
        ReactionMemory.Site reaction = introduction ? null : ctx.memory().reactions().interest(
                player.level().dimension(), player.blockPosition(), ctx.gameTime());
        if (reaction != null) {
            // Snap an anchor in the air down to the terrain surface.
            BlockPos anchor = reaction.anchor();
            // If the reaction anchor's chunk is not loaded, this branch is skipped and the normal
            // recipe pick runs instead. The reaction stays unanswered.
            if (player.level().isLoaded(anchor)) {
                if (player.level().getBlockState(anchor).isAir()) {
                    // The heightmap gives the first Y above the top motion-blocking block,
                    // ignoring leaves. Subtracting 1 lands on that top block itself.
                    anchor = new BlockPos(anchor.getX(),
                            player.level().getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                                    anchor.getX(), anchor.getZ()) - 1,
                            anchor.getZ());
                }
                boolean started = SightingOrchestrator.requestSighting(player,
                        ManifestationSlot.Source.DIRECTOR, SightingTypes.PLACE_EXAMINING,
                        Vec3.atCenterOf(anchor)).started();
                if (started) {
                    lastAnchor = anchor;
                    // The site is marked as responded to only when the sighting starts, so a
                    // refused request leaves it available for a later attempt.
                    ctx.memory().reactions().responded(reaction, ctx.gameTime());
                    DirectorNotifications.announce(player,
                            "place_examining",
                            "reaction to " + reaction.kind() + ":");
                }
                // The method returns here whether or not the sighting started. A loaded reaction
                // site never falls through to a distant recipe in the same call.
                return started;
            }
        }
        // 35% chance of anchoring at a remembered landmark. This draw only happens outside
        // introductions.
        if (!introduction && ctx.random().nextDouble() < 0.35) {
            // A remembered landmark as the watch point.
            interest = PlaceTargeting.select(ctx, PlaceTargeting.ALL);
        }
        // Set before the request, so a refused launch still changes the reported history position.
        lastAnchor = interest != null ? interest.pos() : player.blockPosition();
        // Drawn on every pass, even when chooseType ignores it because of an introduction or a
        // place.
        boolean busy = ctx.random().nextDouble() < 0.5;
        SightingType type = chooseType(introduction, interest != null, deliberate, busy);
        DirectorNotifications.announce(player, type.id(), "selected distant recipe:");
        PlaceTargeting.explain(ctx, ID, interest);

        SightingOrchestrator.Launch launch = SightingOrchestrator.requestSighting(player, ManifestationSlot.Source.DIRECTOR,
                type, PlaceTargeting.point(interest));
        if (!launch.started()) {
            QuaraRenRemoved.LOGGER.debug("DistantSightingEvent: refused for {} ({})",
                    player.getScoreboardName(), launch.detail());
            ctx.diagnostics().add("orchestrator refused: %s", launch.detail());
            return false;
        }
        QuaraRenRemoved.LOGGER.debug("DistantSightingEvent: sighting request sent to {} ({})",
                player.getScoreboardName(), launch.detail());
        return true;
    }

    /**
     * The sighting recipe this pick will execute. Introduction wins, then a place of interest,
     * then a busy figure; otherwise deliberate or plain distant watching.
     */
    static SightingType chooseType(boolean introduction, boolean interest,
                                          boolean deliberate, boolean busy) {
        // Without an introduction or a place, busy wins 50% of the time. Deliberate then takes 1/8
        // of the rest (6.25% overall), and plain distant watching takes the remaining 43.75%.
        if (introduction) return SightingTypes.DELIBERATE_WATCHING;
        if (interest) return SightingTypes.PLACE_EXAMINING;
        if (busy) return SightingTypes.DISTANT_BUSY;
        return deliberate ? SightingTypes.DELIBERATE_WATCHING
                : SightingTypes.DISTANT_WATCHING;
    }

    @Override
    public BlockPos historyApproximatePosition(EventContext ctx) {
        // Before any sighting has set an anchor, this reports the target's current block.
        return lastAnchor != null ? lastAnchor : ctx.target().blockPosition();
    }
}
