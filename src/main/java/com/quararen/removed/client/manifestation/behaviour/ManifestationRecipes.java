package com.quararen.removed.client.manifestation.behaviour;

import com.quararen.removed.QuaraRenRemoved;
import com.quararen.removed.client.manifestation.ClientManifestationManager;
import com.quararen.removed.client.manifestation.HerobrineManifestation;
import com.quararen.removed.client.manifestation.Observation;
import com.quararen.removed.multiplayer.SightingTypes;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/** Binds sighting-type recipe ids to the behaviours that run them on a manifestation. */
public final class ManifestationRecipes {

    /**
     * Static holder only; it is never instantiated.
     */
    private ManifestationRecipes() {
    }

    /**
     * Places a {@code teleport_fluster} body at the spot found by {@link TeleportFlusterBehaviour#find}
     * and enters its behaviour. Returns {@code null} when there is no world or no usable spot.
     */
    public static @Nullable HerobrineManifestation placeFluster() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return null;
        var point = TeleportFlusterBehaviour.find(mc.level, mc.player.position(),
                mc.player.getEyePosition(), mc.player.position());
        // No spot found means nothing is created, so no body is left without a behaviour.
        if (point == null) return null;
        // The body is turned to face the player from the chosen spot.
        var body = ClientManifestationManager.get().createSighting(point.x, point.y, point.z,
                PoseSupport.yawTowards(point, mc.player.position()),
                false, false, false, -1);
        // The recipe id is set so that lookups by id, such as attach, match this body.
        body.setRecipeId(SightingTypes.TELEPORT_FLUSTER.id());
        TeleportFlusterBehaviour behaviour = new TeleportFlusterBehaviour();
        body.setBehaviour(behaviour);
        // The context has no sighting and an unseen observation, and its distance runs from the
        // spot to the player.
        behaviour.enter(new BehaviourContext(mc, mc.player, mc.level, body, null,
                new Observation(false, false), point.distanceTo(mc.player.position()), null));
        return body;
    }

    /**
     * Attach the behaviour matching the manifestation's recipe and enter it immediately.
     * Returns {@code false} when the recipe's geometry can't be found here; recipes without a
     * behaviour are accepted as they are.
     */
    public static boolean attach(HerobrineManifestation manifestation, @Nullable Vec3 homeHint) {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        Level level = minecraft.level;
        // A missing world or player is reported the same way as missing geometry.
        if (player == null || level == null) return false;

        String recipe = manifestation.recipeId();
        if (SightingTypes.PLACE_EXAMINING.id().equals(recipe)) {
            // the hinted focus must still be a visible, nearby solid block
            if (!PlaceExaminingBehaviour.usableFocus(level, manifestation, homeHint)) return false;
            PlaceExaminingBehaviour behaviour = new PlaceExaminingBehaviour(homeHint);
            manifestation.setBehaviour(behaviour);
            behaviour.enter(new BehaviourContext(minecraft, player, level, manifestation, null,
                    new Observation(false, false), player.position().distanceTo(manifestation.position()), null));
            return true;
        }
        if (SightingTypes.DISTANT_BUSY.id().equals(recipe)) {
            // The view is searched from the figure's position toward the player's eye, and null
            // refuses the recipe.
            VistaFinder.View view = VistaFinder.find(level, manifestation.position(), player.getEyePosition());
            if (view == null) return false;
            BusySurveyBehaviour behaviour = new BusySurveyBehaviour(view);
            manifestation.setBehaviour(behaviour);
            behaviour.enter(new BehaviourContext(minecraft, player, level, manifestation, null,
                    new Observation(false, false), player.position().distanceTo(manifestation.position()), null));
            return true;
        }
        // Passing null makes attachTreeCrossing run a fresh search.
        if (SightingTypes.TREE_CROSSING.id().equals(recipe)) return attachTreeCrossing(manifestation, level, player, minecraft, null);
        if (SightingTypes.HOUSE_EXAMINING.id().equals(recipe)) {
            return attachHouseExamining(manifestation, level, homeHint, minecraft, player);
        }
        // Any recipe not matched above is accepted unchanged.
        return true; // other recipes need no behaviour attached here
    }

    /** Result of a tree-crossing placement: the figure (if placed) plus the search verdict. */
    public record TreeCrossingPlace(@Nullable HerobrineManifestation manifestation, String detail) {}

    /** {@link #tryPlaceTreeCrossing()} without the verdict, for callers that only need the figure. */
    public static @Nullable HerobrineManifestation placeTreeCrossing() {
        return tryPlaceTreeCrossing().manifestation();
    }

    /**
     * Searches for a tree crossing near the player and spawns a figure at its start, returning
     * the search verdict as well. See {@link CrossingPathFinder}.
     */
    public static TreeCrossingPlace tryPlaceTreeCrossing() {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        Level level = minecraft.level;
        // The "aborted" detail here means there is no world or player, not that the search failed.
        if (player == null || level == null) return new TreeCrossingPlace(null, "aborted");
        CrossingPathFinder.Search search = CrossingPathFinder.findCrossing(level, player.position(), player);
        CrossingPathFinder.Crossing crossing = search.crossing();
        if (crossing == null) {
            // The search's own detail is logged, shown to operators and returned.
            reportAbort(player, search.detail());
            return new TreeCrossingPlace(null, search.detail());
        }
        // The yaw is taken from head height above the start toward the end, so the figure faces
        // along the crossing.
        float yaw = PoseSupport.yawTowards(crossing.start().add(0, PoseSupport.EYE_HEIGHT, 0), crossing.end());
        var body = ClientManifestationManager.get().createSighting(crossing.start().x(), crossing.start().y(),
                crossing.start().z(), yaw, false, false, false, -1);
        body.setRecipeId(SightingTypes.TREE_CROSSING.id());
        // The crossing found above is passed in so that no second search runs.
        if (!attachTreeCrossing(body, level, player, minecraft, crossing)) {
            ClientManifestationManager.get().remove(body.id());
            return new TreeCrossingPlace(null, "aborted");
        }
        // Coordinates are rounded to whole blocks, and span is the horizontal distance only. For
        // example, start (0,64,0) and end (3,70,4) give span=5.0.
        QuaraRenRemoved.LOGGER.info("Tree crossing placed A→B ({},{},{} → {},{},{}, span={}, waypoints={})",
                String.format("%.0f", crossing.start().x()), String.format("%.0f", crossing.start().y()),
                String.format("%.0f", crossing.start().z()), String.format("%.0f", crossing.end().x()),
                String.format("%.0f", crossing.end().y()), String.format("%.0f", crossing.end().z()),
                String.format("%.1f", Math.hypot(crossing.end().x() - crossing.start().x(), crossing.end().z() - crossing.start().z())),
                crossing.waypoints().size());
        return new TreeCrossingPlace(body, "placed");
    }

    /**
     * @param known a crossing already found for this spot, or {@code null} to search again,
     *              first around the player and then around the manifestation
     */
    private static boolean attachTreeCrossing(HerobrineManifestation manifestation, Level level,
                                              LocalPlayer player, Minecraft minecraft,
                                              CrossingPathFinder.@Nullable Crossing known) {
        CrossingPathFinder.Crossing crossing = known;
        if (crossing == null) {
            CrossingPathFinder.Search search = CrossingPathFinder.findCrossing(level, player.position(), player);
            // The search around the figure runs only when the one around the player finds nothing,
            // and the detail reported is from the last search.
            if (search.crossing() == null) search = CrossingPathFinder.findCrossing(level, manifestation.position(), player);
            crossing = search.crossing();
            if (crossing == null) {
                reportAbort(player, search.detail());
                return false;
            }
        }
        // The body is moved to the crossing start because, when no crossing was passed in, it may
        // be standing elsewhere.
        manifestation.teleport(crossing.start().x(), crossing.start().y(), crossing.start().z());
        TreeCrossingBehaviour behaviour = new TreeCrossingBehaviour(crossing);
        manifestation.setBehaviour(behaviour);
        behaviour.enter(new BehaviourContext(minecraft, player, level, manifestation, null,
                new Observation(false, false), player.position().distanceTo(crossing.start()), null));
        return true;
    }

    private static void reportAbort(LocalPlayer player, String detail) {
        QuaraRenRemoved.LOGGER.info("Tree crossing aborted: {}", detail);
        // Every abort is logged, but only players with gamemaster permission get the chat line.
        if (player.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER)) {
            player.sendSystemMessage(Component.literal("[Herobrine] tree_crossing abort: " + detail)
                    .withStyle(ChatFormatting.GRAY));
        }
    }

    private static boolean attachHouseExamining(HerobrineManifestation manifestation, Level level,
                                                @Nullable Vec3 homeHint,
                                                Minecraft minecraft, LocalPlayer player) {
        // derive a build focus from where the figure actually stands
        Vec3 focus = BuildFocusFinder.findFocus(level,
                PoseSupport.eyePosition(manifestation), homeHint);
        // Only the presence of a focus is checked here; the behaviour is built with homeHint, not
        // with this focus.
        if (focus == null) return false;
        HouseExaminingBehaviour examining = new HouseExaminingBehaviour(homeHint);
        manifestation.setBehaviour(examining);
        examining.enter(new BehaviourContext(minecraft, player, level, manifestation, null,
                new Observation(false, false), player.position().distanceTo(manifestation.position()), null));
        return true;
    }
}
