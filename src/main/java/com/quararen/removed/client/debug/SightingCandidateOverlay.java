/*
 * Builds and draws a debug view of where the sighting placement engine could place a sighting, for
 * operators only. A client tick counter periodically asks the engine for a dry scan, and the
 * render hook reads whatever snapshot the engine last stored. The render hook turns that snapshot
 * into an immutable list of markers: ground plates, optional columns and labels. Markers are
 * cached by snapshot identity, so they are rebuilt only when the engine hands back a different
 * snapshot object. All state is static and shared; toggling or resetting the overlay clears the
 * cache so the next frame re-plots with the current detail level.
 */
package com.quararen.removed.client.debug;

import com.quararen.removed.client.placement.RejectionReason;
import com.quararen.removed.client.placement.SightingCandidate;
import com.quararen.removed.client.placement.SightingPlacementEngine;
import com.quararen.removed.config.SightingConfig;
import com.quararen.removed.debug.DebugOverlayDefaults;
import com.quararen.removed.debug.OverlayDetail;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Plots the sighting engine's sampled placement candidates in the world: the pick, the ranked
 * shortlist, the remaining viable spots and, at verbose detail, the rejected samples.
 *
 * <p>While enabled, a dry placement scan is refreshed every 40 ticks; rendering only draws the
 * engine's last stored snapshot and re-plots markers when that snapshot changes.
 */
public final class SightingCandidateOverlay {
    /**
     * Half-widths of the ground plates, handed to the ground-quad helper; they shrink from pick to
     * rejected so a marker's size tracks its importance.
     */
    private static final double PICK_HALF_EXTENT = 1.45;
    private static final double SHORTLIST_HALF_EXTENT = 1.15;
    private static final double VIABLE_HALF_EXTENT = 0.80;
    private static final double REJECTED_HALF_EXTENT = 0.28;

    // Vertical columns above the ground plates.
    private static final double PICK_COLUMN_HEIGHT = 5.0;
    /**
     * Column half-widths below stay well under the plate half-widths so the plate remains visible
     * around the column's base.
     */
    private static final double PICK_COLUMN_HALF_EXTENT = 0.34;
    /**
     * Shortlist columns are interpolated between these two heights by rank, so a taller column
     * means a better-ranked spot.
     */
    private static final double SHORTLIST_COLUMN_MIN_HEIGHT = 2.4;
    private static final double SHORTLIST_COLUMN_MAX_HEIGHT = 3.9;
    private static final double SHORTLIST_COLUMN_HALF_EXTENT = 0.24;
    private static final double VIABLE_COLUMN_HEIGHT = 1.1;
    private static final double VIABLE_COLUMN_HALF_EXTENT = 0.13;
    /**
     * Width of the border ring drawn by the bordered ground-quad helper, in the same units as the
     * half-extents.
     */
    private static final double BORDER_THICKNESS = 0.16;

    /**
     * Alpha channel values on a 0-255 scale; rejected markers are the faintest so the viable spots
     * stay readable over them.
     */
    private static final int PICK_FILL_ALPHA = 200;
    private static final int SHORTLIST_FILL_ALPHA = 180;
    private static final int VIABLE_FILL_ALPHA = 140;
    private static final int REJECTED_ALPHA = 60;
    private static final int BORDER_ALPHA = 255;
    private static final int COLUMN_ALPHA = 158;
    /**
     * Both limits are compared against squared distances further down, so they are squared there
     * (288² = 82944, 96² = 9216) and no square root is taken.
     */
    private static final double MAX_RENDER_DISTANCE = 288.0;
    private static final double MAX_LABEL_DISTANCE = 96.0;
    /**
     * Also caps how many shortlist entries are printed to chat and how many shortlist markers get
     * a floating label.
     */
    private static final int LEGEND_MAX_REASONS = 6;

    private static final int PICK_RGB = DebugOverlayColors.PICK;
    private static final int VIABLE_RGB = 0x2ED9A0;

    /**
     * Overlay state shared by the tick, chat and render entry points.
     */
    private static boolean enabled;
    private static OverlayDetail detail = OverlayDetail.ESSENTIAL;
    /**
     * Counts down once per qualifying tick; a value of zero or below means a scan is due.
     */
    private static int ticksUntilRefresh;
    /**
     * The snapshot the cached markers were built from, compared by reference rather than by
     * equality.
     */
    private static SightingPlacementEngine.@Nullable PlacementDebugSnapshot plottedSnapshot;
    /**
     * Immutable cache of markers returned to every frame until the snapshot or the settings
     * change.
     */
    private static List<Marker> markers = List.of();

    private SightingCandidateOverlay() {
    }

    public static boolean isEnabled() {
        return enabled;
    }

    /**
     * Zeroing the countdown makes the next qualifying tick decrement it to -1 and scan at once
     * instead of waiting a full interval. Clearing the plot forces markers to be rebuilt with the
     * new detail level even if the engine's snapshot is unchanged.
     */
    public static void setEnabled(boolean value, OverlayDetail overlayDetail) {
        enabled = value;
        detail = overlayDetail;
        ticksUntilRefresh = 0;
        clearPlot();
    }

    public static void reset() {
        enabled = false;
        detail = OverlayDetail.ESSENTIAL;
        ticksUntilRefresh = 0;
        clearPlot();
    }

    public static void clientTick() {
        // While the player is not an operator, the countdown is frozen rather than consumed, so a
        // scan runs on the first tick after access returns.
        if (!enabled || !DebugOverlayAccess.localPlayerIsOperator()) {
            return;
        }
        // Pre-decrement: with the counter at 1, it becomes 0, which fails the test and triggers
        // the scan on this same tick.
        if (--ticksUntilRefresh > 0) {
            return;
        }
        ticksUntilRefresh = DebugOverlayDefaults.CANDIDATE_AUTO_REFRESH_TICKS;
        refreshScan();
    }

    /** Runs a fresh scan and prints the ranked shortlist and colour legend to chat. */
    public static void announceEnabled() {
        // The chat report needs a player to send to; with none, nothing is scanned or printed.
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) {
            return;
        }
        // Runs its own scan rather than waiting for the tick, so the listing matches the state
        // right now.
        SightingPlacementEngine.PlacementDebugSnapshot snapshot = refreshScan();
        if (snapshot == null) {
            player.sendSystemMessage(Component.literal(
                    "[Herobrine] candidate overlay ON — no placement data yet (camera not ready)"));
            return;
        }
        List<SightingCandidate> ranked = rank(snapshot);
        int shortlist = shortlistSize(ranked);
        player.sendSystemMessage(Component.literal(String.format(
                "[Herobrine] candidate overlay ON — %d sampled, %d viable spawn spot(s), shortlist of %d",
                snapshot.sampledCount(), ranked.size(), shortlist)));
        // Prints at most six shortlist lines. The pick is recognised by reference, so it is
        // highlighted only if the engine's selected candidate is the same object as one of the
        // accepted ones.
        int shown = Math.min(shortlist, LEGEND_MAX_REASONS);
        for (int i = 0; i < shown; i++) {
            SightingCandidate candidate = ranked.get(i);
            boolean isPick = candidate == snapshot.selected();
            player.sendSystemMessage(Component.literal(String.format(
                            "  #%d %.1f %.1f %.1f score=%.3f dist=%.0f vis=%s%s",
                            i + 1,
                            candidate.position().x,
                            candidate.position().y,
                            candidate.position().z,
                            candidate.compositeScore(),
                            candidate.distance(),
                            candidate.visibility(),
                            isPick ? "  <- pick" : ""))
                    .withColor(isPick ? PICK_RGB
                            : DebugOverlayColors.forRank(i, shortlist)));
        }
        // An empty ranking still falls through to the legend, so rejection totals are reported
        // even when nothing was viable.
        if (ranked.isEmpty()) {
            player.sendSystemMessage(Component.literal(
                    "  no viable spot here (a real sighting would quiet-abort) — try open ground with cover"));
        }
        player.sendSystemMessage(legend(snapshot.rejectionCounts()));
    }

    /**
     * Chat colour key for the marker kinds. Verbose detail also lists the most frequent
     * {@value LEGEND_MAX_REASONS} rejection reasons in their marker colours.
     */
    private static MutableComponent legend(Map<RejectionReason, Integer> rejectionCounts) {
        MutableComponent line = Component.literal("  ").append(
                Component.literal("pick").withColor(PICK_RGB));
        // The shortlist sample colour is rank 0's colour, the strongest shade of the rank
        // gradient.
        line.append(Component.literal(" / "))
                .append(Component.literal("shortlist").withColor(DebugOverlayColors.forRank(0, SightingConfig.TOP_N_CANDIDATES)))
                .append(Component.literal(" / "))
                .append(Component.literal("viable").withColor(VIABLE_RGB));
        if (!detail.isVerbose()) {
            // Rejected samples are not drawn at this detail, so only their total is reported.
            line.append(Component.literal(" | rejected samples hidden ("));
            line.append(Component.literal(Integer.toString(totalRejections(rejectionCounts))));
            line.append(Component.literal(" of them)"));
            return line;
        }
        // Counts are sorted descending and cut to six. The sort is stable, so equal counts keep
        // the map's iteration order.
        List<Map.Entry<RejectionReason, Integer>> byFrequency = rejectionCounts.entrySet().stream()
                .sorted(Map.Entry.<RejectionReason, Integer>comparingByValue().reversed())
                .limit(LEGEND_MAX_REASONS)
                .toList();
        for (Map.Entry<RejectionReason, Integer> entry : byFrequency) {
            line.append(Component.literal(" / "));
            line.append(Component.literal(entry.getKey().name() + "=" + entry.getValue())
                    .withColor(DebugOverlayColors.forRejection(entry.getKey())));
        }
        return line;
    }

    /**
     * Sums every per-reason count, giving the number of rejected samples in the snapshot.
     */
    private static int totalRejections(Map<RejectionReason, Integer> rejectionCounts) {
        int total = 0;
        for (int count : rejectionCounts.values()) {
            total += count;
        }
        return total;
    }

    public static void collectSubmits(LevelRenderContext context) {
        // Rendering never scans; it only reads the engine's last stored snapshot, which may be
        // from a tick or chat scan.
        if (!enabled || !DebugOverlayAccess.localPlayerIsOperator()) {
            return;
        }
        SightingPlacementEngine.PlacementDebugSnapshot snapshot = SightingPlacementEngine.get().lastDebug();
        // A snapshot with no evaluated samples has nothing to plot, so no geometry or labels are
        // submitted.
        if (snapshot == null || snapshot.evaluated().isEmpty()) {
            return;
        }
        List<Marker> frame = plot(snapshot);
        if (frame.isEmpty()) {
            return;
        }
        // Marker positions are in world space; the camera position is passed to the drawing
        // helpers and used for both distance cut-offs.
        Vec3 camera = context.levelState().cameraRenderState.pos;
        context.submitNodeCollector().submitCustomGeometry(
                context.poseStack(),
                RenderTypes.debugQuads(),
                (pose, buffer) -> {
                    for (Marker marker : frame) {
                        // Geometry is culled per marker at 288 blocks, while labels below use the
                        // tighter 96-block limit.
                        if (marker.position().distanceToSqr(camera) > MAX_RENDER_DISTANCE * MAX_RENDER_DISTANCE) {
                            continue;
                        }
                        draw(pose, buffer, camera, marker);
                    }
                });
        for (Marker marker : frame) {
            if (marker.label() == null
                    || marker.position().distanceToSqr(camera) > MAX_LABEL_DISTANCE * MAX_LABEL_DISTANCE) {
                continue;
            }
            // The label is lifted 0.35 above the top of its column, so a pick label sits at ground
            // + 5.35.
            DebugLabels.submit(context, camera,
                    marker.position().x, marker.position().y + marker.columnHeight() + 0.35, marker.position().z,
                    marker.label());
        }
    }

    /**
     * Returns the cached list while the same snapshot object comes back, avoiding re-sorting and
     * re-allocation every frame.
     */
    private static List<Marker> plot(SightingPlacementEngine.PlacementDebugSnapshot snapshot) {
        if (plottedSnapshot == snapshot) {
            return markers;
        }
        List<SightingCandidate> ranked = rank(snapshot);
        int shortlist = shortlistSize(ranked);
        List<Marker> built = new ArrayList<>();
        // Rejected samples are added first, so they come earlier in the draw list than the viable
        // markers built after them.
        if (detail.isVerbose()) {
            for (SightingCandidate candidate : snapshot.evaluated()) {
                RejectionReason reason = candidate.rejectionReason();
                // Candidates without a rejection reason are skipped here; only the accepted list
                // is drawn as viable, shortlist or pick.
                if (reason == null) {
                    continue;
                }
                // Zero border, column height and column alpha mark a plain plate; draw() uses the
                // zero border to take the unbordered path.
                built.add(new Marker(
                        candidate.position(),
                        REJECTED_HALF_EXTENT,
                        DebugOverlayColors.withAlpha(
                                DebugOverlayColors.forRejection(reason), REJECTED_ALPHA),
                        0,
                        0,
                        0,
                        0,
                        null));
            }
        }
        for (int rankIndex = 0; rankIndex < ranked.size(); rankIndex++) {
            SightingCandidate candidate = ranked.get(rankIndex);
            boolean isPick = candidate == snapshot.selected();
            boolean inShortlist = rankIndex < shortlist;
            // Only the pick and the shortlist get floating labels; other viable spots stay unlabelled.
            boolean labelled = isPick || (inShortlist && rankIndex < LEGEND_MAX_REASONS);
            // The pick check comes first, so the selected candidate gets the pick marker even when
            // it also ranks inside the shortlist.
            if (isPick) {
                built.add(pickMarker(candidate, rankIndex, labelled));
            } else if (inShortlist) {
                built.add(shortlistMarker(candidate, rankIndex, shortlist, labelled));
            } else {
                built.add(viableMarker(candidate));
            }
        }
        // The list is frozen before it is cached because the same instance is handed to every
        // later frame.
        markers = List.copyOf(built);
        plottedSnapshot = snapshot;
        return markers;
    }

    private static Marker pickMarker(SightingCandidate candidate, int rankIndex, boolean labelled) {
        // The pick uses one colour throughout, with fill, column and border differing only in
        // alpha.
        int border = DebugOverlayColors.withAlpha(PICK_RGB, BORDER_ALPHA);
        return new Marker(
                candidate.position(),
                PICK_HALF_EXTENT,
                DebugOverlayColors.withAlpha(PICK_RGB, PICK_FILL_ALPHA),
                border,
                PICK_COLUMN_HEIGHT,
                PICK_COLUMN_HALF_EXTENT,
                DebugOverlayColors.withAlpha(PICK_RGB, COLUMN_ALPHA),
                labelled
                        ? Component.literal(String.format(
                                "PICK #%d  %.2f",
                                rankIndex + 1,
                                candidate.compositeScore()))
                                .withColor(PICK_RGB)
                        : null);
    }

    private static Marker shortlistMarker(
            SightingCandidate candidate, int rankIndex, int shortlist, boolean labelled) {
        // Each shortlist rank gets its own gradient colour, and its border is a brightened version
        // of that colour.
        int rgb = DebugOverlayColors.forRank(rankIndex, shortlist);
        // Column height falls linearly from the top rank to the last shortlist rank.
        double fraction = shortlist <= 1 ? 1.0 : 1.0 - rankIndex / (double) (shortlist - 1);
        double height = SHORTLIST_COLUMN_MIN_HEIGHT + fraction * (SHORTLIST_COLUMN_MAX_HEIGHT - SHORTLIST_COLUMN_MIN_HEIGHT);
        return new Marker(
                candidate.position(),
                SHORTLIST_HALF_EXTENT,
                DebugOverlayColors.withAlpha(rgb, SHORTLIST_FILL_ALPHA),
                DebugOverlayColors.withAlpha(
                        DebugOverlayColors.brighten(rgb, 0.50), BORDER_ALPHA),
                height,
                SHORTLIST_COLUMN_HALF_EXTENT,
                DebugOverlayColors.withAlpha(rgb, COLUMN_ALPHA),
                labelled
                        ? Component.literal(String.format("#%d  %.2f", rankIndex + 1, candidate.compositeScore()))
                                .withColor(rgb)
                        : null);
    }

    /**
     * Viable spots are dimmer than the shortlist: border alpha 255 - 47 = 208, column alpha 158 -
     * 46 = 112, and no label.
     */
    private static Marker viableMarker(SightingCandidate candidate) {
        return new Marker(
                candidate.position(),
                VIABLE_HALF_EXTENT,
                DebugOverlayColors.withAlpha(VIABLE_RGB, VIABLE_FILL_ALPHA),
                DebugOverlayColors.withAlpha(
                        DebugOverlayColors.brighten(VIABLE_RGB, 0.45),
                        BORDER_ALPHA - 47),
                VIABLE_COLUMN_HEIGHT,
                VIABLE_COLUMN_HALF_EXTENT,
                DebugOverlayColors.withAlpha(VIABLE_RGB, COLUMN_ALPHA - 46),
                null);
    }

    /** Score descending, then nearest first, then block position as a stable tie-break. */
    private static List<SightingCandidate> rank(SightingPlacementEngine.PlacementDebugSnapshot snapshot) {
        // Sorts a copy so the snapshot's own accepted list keeps its order.
        List<SightingCandidate> ranked = new ArrayList<>(snapshot.accepted());
        // reversed() applies only to the score comparator because it is called before the
        // tie-breakers. For example, two spots scoring 0.8 at distances 20 and 35 are ordered with
        // the one at 20 first.
        ranked.sort(Comparator.<SightingCandidate>comparingDouble(SightingCandidate::compositeScore)
                .reversed()
                .thenComparingDouble(SightingCandidate::distance)
                .thenComparingLong(candidate -> BlockPos.containing(candidate.position()).asLong()));
        return ranked;
    }

    /** The shortlist is the top five ranked spots, or fewer if not that many are viable. */
    private static int shortlistSize(List<SightingCandidate> ranked) {
        // Bounded by the ranked count, so an empty ranking yields a shortlist of 0 and no
        // shortlist markers.
        return Math.min(SightingConfig.TOP_N_CANDIDATES, ranked.size());
    }

    private static void draw(PoseStack.Pose pose, VertexConsumer buffer, Vec3 camera, Marker marker) {
        Vec3 position = marker.position();
        // A zero border means a rejected-sample plate, drawn flat with no border ring and no
        // column.
        if (marker.borderArgb() == 0) {
            DebugGroundQuads.marker(
                    pose, buffer, camera, position.x, position.z, marker.halfExtent(), position.y, marker.fillArgb());
            return;
        }
        DebugGroundQuads.borderedMarker(
                pose,
                buffer,
                camera,
                position.x,
                position.z,
                marker.halfExtent(),
                position.y,
                marker.fillArgb(),
                marker.borderArgb(),
                BORDER_THICKNESS);
        // Bordered markers may still skip the column; every bordered marker built here has a
        // positive height, so this is a guard only.
        if (marker.columnHeight() <= 0.0) {
            return;
        }
        DebugGroundQuads.column(
                pose,
                buffer,
                camera,
                position.x,
                position.z,
                position.y,
                marker.columnHeight(),
                marker.columnHalfExtent(),
                marker.columnArgb());
    }

    /**
     * Dropping the snapshot reference forces plot() to rebuild on its next call, even for the same
     * snapshot object.
     */
    private static void clearPlot() {
        plottedSnapshot = null;
        markers = List.of();
    }

    /** Runs a dry placement scan; null when no placement data is available yet. */
    private static SightingPlacementEngine.@Nullable PlacementDebugSnapshot refreshScan() {
        // Both the tick refresh and the chat report go through this call, which uses the engine's
        // dry scan.
        return SightingPlacementEngine.get().dryRun();
    }

    /**
     * One drawable entry: a ground plate centred on the position with the given half-width, an
     * optional border and column, and an optional floating label.
     */
    private record Marker(Vec3 position, double halfExtent, int fillArgb, int borderArgb, double columnHeight,
            double columnHalfExtent, int columnArgb, @Nullable Component label) {
    }
}
