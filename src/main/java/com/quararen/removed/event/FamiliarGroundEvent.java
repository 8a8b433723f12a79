/*
 * Evidence beat that starts a place trace close to a remembered ground landmark. canRun checks
 * only cheap preconditions: an awake, non-spectating player in the overworld, free trace capacity,
 * and a non-empty nearby-places query. execute then picks the landmark through PlaceTargeting and
 * tries random spots around it, keeping the spot that was accepted so the history position points
 * at it.
 */
package com.quararen.removed.event;

import com.quararen.removed.memory.place.PlaceLandmark;
import com.quararen.removed.memory.place.PlaceTargeting;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

/** Starts a place trace near a remembered ground landmark close to the player, in the overworld. */
public final class FamiliarGroundEvent implements HerobrineEvent {
    /**
     * Position of the last trace started; a later failed attempt leaves the previous value in
     * place.
     */
    private BlockPos lastAnchor;
    @Override public String id() { return "familiar_ground"; }
    @Override public BeatFamily family() { return BeatFamily.EVIDENCE; }
    @Override public EvidenceRarity rarity() { return EvidenceRarity.UNCOMMON; }
    @Override public double weight(EventContext ctx) { return 0.10; }
    @Override public boolean canRun(EventContext ctx) {
        return !ctx.target().isSpectator() && !ctx.target().isSleeping()
                && ctx.target().level().dimension().equals(Level.OVERWORLD)
                && ctx.worldState().placeTraces().hasCapacity()
        && !ctx.memory().places().nearby(
                    ctx.target().level().dimension(), ctx.target().blockPosition(), 64, 1).isEmpty();
    }

    @Override
    public boolean execute(EventContext ctx) {
        PlaceLandmark place = PlaceTargeting.select(ctx, PlaceTargeting.GROUND);
        if (place == null) return false;
        PlaceTargeting.explain(ctx, id(), place);
        // Up to 24 random spots are tried. placeTraces().start decides whether a spot is usable,
        // and the first one it accepts wins.
        for (int i = 0; i < 24; i++) {
            // nextInt(13) - 6 yields -6..6 on x and z, and nextInt(5) - 2 yields -2..2 on y, a
            // 13x5x13 box around the landmark.
            BlockPos pos = place.pos().offset(ctx.random().nextInt(13) - 6,
                    ctx.random().nextInt(5) - 2, ctx.random().nextInt(13) - 6);
            if (ctx.worldState().placeTraces().start(ctx.target().level(), pos, ctx.gameTime())) {
                lastAnchor = pos;
                return true;
            }
        }
        return false;
    }

    @Override
    public BlockPos historyApproximatePosition(EventContext ctx) {
        return lastAnchor != null ? lastAnchor : ctx.target().blockPosition();
    }
}
