/*
 * Draws an operator-only heat map over chunks whose scores come from the server, as coloured floor
 * tiles with spires and score labels above the hottest chunks. accept stores the latest cells,
 * maximum score and arrival time. collectSubmits runs each frame: it checks that the data is
 * enabled, fresh and for the current dimension, then asks maybeRebuild whether the cached tiles
 * must be recomputed. build sorts the cells by score, splits each loaded chunk in range into
 * 4x4-block tiles set at a walkable height, and stores the results in the patches and beacons
 * lists that the frame draws. setEnabled, reset and clearData drop that cache, so a rebuild
 * follows once the rate limit allows.
 */
package com.quararen.removed.client.debug;

import com.quararen.removed.debug.DebugOverlayDefaults;
import com.quararen.removed.debug.OverlayDetail;
import com.quararen.removed.network.payload.HeatmapOverlayPayload;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/** Operator-only heatmap floor map. */
public final class HeatmapFloorMapOverlay {
    // Tunables.
    private static final int CELL_BLOCKS = 4;                     // fixed downsample to ~4-block tiles
    /**
     * Alpha values from 0 to 255, applied to the heat colour through DebugOverlayColors.withAlpha
     * for the tile fill and the tile border.
     */
    private static final int FILL_ALPHA = 180;
    private static final int BORDER_ALPHA = 240;
    /**
     * Width in blocks of a border strip laid along one 4-block tile edge.
     */
    private static final double BORDER_THICKNESS = 0.4;
    private static final int RISER_ALPHA = 168;                    // spire opacity
    private static final double RISER_HALF_EXTENT = 1.6;           // spire footprint
    private static final double RISER_MIN_HEIGHT = 3.0;            // spire minimum height
    private static final double RISER_MAX_HEIGHT = 14.0;           // spire maximum height at score 1.0
    /**
     * Compared in squared form against the horizontal distance from the camera to a chunk's middle
     * block.
     */
    private static final double MAX_RENDER_DISTANCE = 448.0;       // cap tile + spire draw distance
    private static final double MAX_LABEL_DISTANCE = 160.0;        // labels are dense up close
    private static final long MIN_REBUILD_INTERVAL_MILLIS = 400;   // max one geometry rebuild per window
    private static final int UNDER_COVER_THRESHOLD = 3;            // surface more than this above camera = cave/overhang
    private static final int FLOOR_SCAN_BLOCKS = 24;               // how far below the camera to search for underground floors

    /**
     * Also set to true by accept, so a heatmap payload turns the overlay on without a toggle.
     */
    private static boolean enabled;
    private static OverlayDetail detail = OverlayDetail.ESSENTIAL;

    /**
     * Dimension of the last payload. It is null until a payload arrives and again after clearData,
     * and while it is null nothing is drawn.
     */
    private static @Nullable ResourceKey<Level> dimension;
    private static List<HeatmapOverlayPayload.Cell> cells = List.of();
    /**
     * Highest score in the payload, used by normalize as the divisor. A value of zero or less
     * stops drawing entirely.
     */
    private static float maxScore;
    /**
     * Arrival time of the last payload. It is checked against the stale limit and against
     * builtSyncMillis to detect new data.
     */
    private static long lastSyncMillis;

    // Rebuilt geometry — heat tiles resolved to ground height + spires.
    private static List<Patch> patches = List.of();
    private static List<Beacon> beacons = List.of();
    /**
     * builtSyncMillis, builtCameraChunk and builtCameraBlockY record the inputs the cached
     * geometry was built from. Their sentinel values never match real inputs, so the first check
     * after invalidation always counts as stale.
     */
    private static long builtSyncMillis = -1;
    private static long builtCameraChunk = Long.MIN_VALUE;
    private static int builtCameraBlockY = Integer.MIN_VALUE;
    /**
     * Time of the last rebuild, used to keep rebuilds at least MIN_REBUILD_INTERVAL_MILLIS apart.
     */
    private static long lastBuildMillis;

    private HeatmapFloorMapOverlay() {
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void setEnabled(boolean value, OverlayDetail overlayDetail) {
        enabled = value;
        detail = overlayDetail;
        if (!value) {
            clearData();
        } else {
            invalidateGeometry();
        }
    }

    public static void reset() {
        enabled = false;
        detail = OverlayDetail.ESSENTIAL;
        clearData();
    }

    /**
     * Replaces the data but keeps the old geometry. maybeRebuild notices the changed
     * lastSyncMillis and rebuilds on a later frame.
     */
    public static void accept(HeatmapOverlayPayload payload) {
        enabled = true;
        dimension = payload.dimension();
        cells = payload.cells();
        maxScore = payload.maxScore();
        lastSyncMillis = Util.getMillis();
    }

    public static void collectSubmits(LevelRenderContext context) {
        // With maxScore at zero, normalize would return 0 for every cell, so nothing is drawn.
        if (!enabled || cells.isEmpty() || maxScore <= 0F) {
            return;
        }
        if (!DebugOverlayAccess.localPlayerIsOperator()) {
            return;
        }
        // Stale data is hidden until the next sync arrives.
        if (Util.getMillis() - lastSyncMillis > DebugOverlayDefaults.HEATMAP_CLIENT_STALE_MILLIS) {
            return;
        }

        ClientLevel level = Minecraft.getInstance().level;
        // Cells are only drawn in the dimension the payload was sent for.
        if (level == null || dimension == null || !level.dimension().equals(dimension)) {
            return;
        }

        Vec3 camera = context.levelState().cameraRenderState.pos;
        // The rebuild may be skipped by the rate limit, so the patches drawn can come from an
        // earlier camera position.
        maybeRebuild(level, camera);
        if (patches.isEmpty()) {
            return;
        }

        // The lists are copied into locals so the deferred geometry callback draws the lists as
        // they are now, even if a later rebuild replaces the static fields first.
        List<Patch> framePatches = patches;
        List<Beacon> frameBeacons = beacons;
        context.submitNodeCollector().submitCustomGeometry(context.poseStack(), RenderTypes.debugQuads(),
                (pose, buffer) -> {
                    for (Patch patch : framePatches) {
                        drawPatch(pose, buffer, camera, patch);
                    }
                    for (Beacon beacon : frameBeacons) {
                        DebugGroundQuads.column(pose, buffer, camera, beacon.x(), beacon.z(), beacon.baseY(),
                                beacon.height(), RISER_HALF_EXTENT, beacon.argb());
                    }
                });

        // Labels go only to spires within 160 blocks horizontally, placed 0.4 blocks above the
        // spire top.
        for (Beacon beacon : frameBeacons) {
            if (beacon.label() == null) {
                continue;
            }
            double dx = beacon.x() - camera.x;
            double dz = beacon.z() - camera.z;
            if (dx * dx + dz * dz > MAX_LABEL_DISTANCE * MAX_LABEL_DISTANCE) {
                continue;
            }
            DebugLabels.submit(context, camera, beacon.x(), beacon.baseY() + beacon.height() + 0.4, beacon.z(),
                    beacon.label());
        }
    }

    /**
     * Draws the fill quad first, then border strips lifted by BORDER_LIFT above the fill. Only
     * tiles on a chunk edge have border flags set, and a corner tile draws both strips.
     */
    private static void drawPatch(PoseStack.Pose pose, VertexConsumer buffer, Vec3 camera, Patch patch) {
        DebugGroundQuads.floor(pose, buffer, camera, patch.minX(), patch.minZ(), patch.maxX(), patch.maxZ(), patch.y(),
                patch.fillArgb());
        if (!patch.borderX() && !patch.borderZ()) {
            return;
        }
        double y = patch.y() + DebugGroundQuads.BORDER_LIFT;
        if (patch.borderX()) {
            // For example, a tile from x 96 to 100 gets its strip at 96 to 96.4 on a west edge, or
            // at 99.6 to 100 on an east edge.
            double x = patch.westEdge() ? patch.minX() : patch.maxX() - BORDER_THICKNESS;
            DebugGroundQuads.floor(pose, buffer, camera, x, patch.minZ(), x + BORDER_THICKNESS, patch.maxZ(), y,
                    patch.borderArgb());
        }
        if (patch.borderZ()) {
            double z = patch.northEdge() ? patch.minZ() : patch.maxZ() - BORDER_THICKNESS;
            DebugGroundQuads.floor(pose, buffer, camera, patch.minX(), z, patch.maxX(), z + BORDER_THICKNESS, y,
                    patch.borderArgb());
        }
    }

    /**
     * Geometry counts as stale after a new payload, when the camera enters another chunk, or when
     * the camera's block Y moves more than 2. For example, geometry built at y 64 is rebuilt at 67
     * but not at 66.
     */
    private static void maybeRebuild(ClientLevel level, Vec3 camera) {
        int cameraBlockY = Mth.floor(camera.y);
        long cameraChunk = ChunkPos.pack(SectionPos.blockToSectionCoord(Mth.floor(camera.x)),
                SectionPos.blockToSectionCoord(Mth.floor(camera.z)));
        boolean stale = builtSyncMillis != lastSyncMillis
                || builtCameraChunk != cameraChunk
                || Math.abs(builtCameraBlockY - cameraBlockY) > 2;
        if (!stale) {
            return;
        }
        long now = Util.getMillis();
        // When stale but inside the 400 ms window, the old geometry stays and the built fields are
        // left unchanged, so the next frame checks again.
        if (now - lastBuildMillis < MIN_REBUILD_INTERVAL_MILLIS) {
            return;
        }
        build(level, camera, cameraBlockY);
        builtSyncMillis = lastSyncMillis;
        builtCameraChunk = cameraChunk;
        builtCameraBlockY = cameraBlockY;
        lastBuildMillis = now;
    }

    /**
     * Sorting highest score first means the patch cap drops the coolest chunks. The cap is checked
     * before each cell, and each cell adds 16 tiles.
     */
    private static void build(ClientLevel level, Vec3 camera, int cameraBlockY) {
        // Sorting a copy leaves the payload's list unchanged.
        List<HeatmapOverlayPayload.Cell> ranked = new ArrayList<>(cells);
        ranked.sort(Comparator.comparingDouble(HeatmapOverlayPayload.Cell::score).reversed());

        List<Patch> builtPatches = new ArrayList<>();
        List<Beacon> builtBeacons = new ArrayList<>();
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        int labelBudget = detail.isVerbose() ? DebugOverlayDefaults.HEATMAP_LABEL_CELLS_VERBOSE : DebugOverlayDefaults.HEATMAP_LABEL_CELLS;
        // Counts the cells that passed the loaded and distance checks, in rank order. Only the
        // first HEATMAP_RISER_CELLS of them get spires, and only the first labelBudget get labels,
        // so labels appear only on spires.
        int drawn = 0;

        for (HeatmapOverlayPayload.Cell cell : ranked) {
            if (builtPatches.size() >= DebugOverlayDefaults.HEATMAP_MAX_FLOOR_QUADS) {
                break;
            }
            // Heights are only read from chunks the client has loaded. cell.pos() gives chunk
            // coordinates here.
            if (!level.hasChunk(cell.pos().x(), cell.pos().z())) {
                continue;
            }
            double dx = cell.pos().getMiddleBlockX() - camera.x;
            double dz = cell.pos().getMiddleBlockZ() - camera.z;
            if (dx * dx + dz * dz > MAX_RENDER_DISTANCE * MAX_RENDER_DISTANCE) {
                continue;
            }
            // normalized lies between 0 and 1 and drives the colour, the border brightness and the
            // spire height.
            double normalized = normalize(cell.score());
            int rgb = DebugOverlayColors.forHeat(normalized);
            int fill = DebugOverlayColors.withAlpha(rgb, FILL_ALPHA);
            int border = DebugOverlayColors.withAlpha(DebugOverlayColors.brighten(rgb, 0.55), BORDER_ALPHA);
            int originX = cell.pos().getMinBlockX();
            int originZ = cell.pos().getMinBlockZ();
            int centreY = Integer.MIN_VALUE;

            // Offsets 0, 4, 8 and 12 on each axis give 16 tiles per chunk. Each tile's height is
            // sampled at its centre, 2 blocks in from its corner.
            for (int offsetX = 0; offsetX < 16; offsetX += CELL_BLOCKS) {
                for (int offsetZ = 0; offsetZ < 16; offsetZ += CELL_BLOCKS) {
                    int blockX = originX + offsetX;
                    int blockZ = originZ + offsetZ;
                    int y = walkableY(level, cursor, blockX + CELL_BLOCKS / 2, blockZ + CELL_BLOCKS / 2, cameraBlockY);
                    boolean westEdge = offsetX == 0;
                    boolean northEdge = offsetZ == 0;
                    // A border is set for tiles in the first or last column (offset 0 or 12), so
                    // the strips trace the chunk outline. westEdge and northEdge choose which side
                    // gets the strip.
                    boolean borderX = westEdge || offsetX + CELL_BLOCKS >= 16;
                    boolean borderZ = northEdge || offsetZ + CELL_BLOCKS >= 16;
                    builtPatches.add(new Patch(blockX, blockZ, blockX + CELL_BLOCKS, blockZ + CELL_BLOCKS, y, fill,
                            border, borderX, borderZ, westEdge, northEdge));
                    // The tile at offset 8,8 covers the chunk's middle block, where the spire
                    // stands, so its height becomes the spire base.
                    if (offsetX == 8 && offsetZ == 8) {
                        centreY = y;
                    }
                }
            }

            if (drawn < DebugOverlayDefaults.HEATMAP_RISER_CELLS && centreY != Integer.MIN_VALUE) {
                Component label = drawn < labelBudget
                        ? Component.literal(String.format("%.1f", cell.score())).withColor(rgb)
                        : null;
                // Spire height grows linearly with the normalized score. For example, 0.5 gives 3
                // + 0.5 × 11 = 8.5 blocks.
                builtBeacons.add(new Beacon(cell.pos().getMiddleBlockX() + 0.5,
                        cell.pos().getMiddleBlockZ() + 0.5,
                        centreY,
                        RISER_MIN_HEIGHT + normalized * (RISER_MAX_HEIGHT - RISER_MIN_HEIGHT),
                        DebugOverlayColors.withAlpha(rgb, RISER_ALPHA),
                        label));
            }
            drawn++;
        }

        // Both lists are replaced together with immutable copies.
        patches = List.copyOf(builtPatches);
        beacons = List.copyOf(builtBeacons);
    }

    /**
     * Y for a heat tile near the camera's own walking level:
     * the surface heightmap when it reads at camera level, otherwise the first
     * solid floor found below the camera, falling back to the surface.
     */
    private static int walkableY(ClientLevel level, BlockPos.MutableBlockPos cursor, int blockX, int blockZ,
            int cameraBlockY) {
        int surface = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, blockX, blockZ);
        // For example, with the camera at 64, a surface at 66 (difference 2) is used directly. A
        // surface at 80 counts as cover, and the scan runs from 65 down to 40.
        if (surface - cameraBlockY <= UNDER_COVER_THRESHOLD) {
            return surface;
        }
        // The scan starts one block above the camera's block, so a floor under the camera's feet
        // is found before deeper ones. It stops at the world bottom at most.
        int from = Math.min(surface, cameraBlockY + 1);
        int to = Math.max(level.getMinY(), cameraBlockY - FLOOR_SCAN_BLOCKS);
        for (int y = from; y >= to; y--) {
            cursor.set(blockX, y, blockZ);
            if (level.getBlockState(cursor).blocksMotion()) {
                // Returns the Y just above the first solid block met, which is the standing height
                // on that floor.
                return y + 1;
            }
        }
        return surface;
    }

    /**
     * Divides the score by maxScore, caps the ratio at 1, and raises it to 0.55 to lift low
     * scores. For example, a score of 2.5 against a maximum of 10 gives 0.25^0.55 ≈ 0.47.
     */
    private static double normalize(float score) {
        if (maxScore <= 0F) {
            return 0;
        }
        return Math.pow(Math.min(1.0, score / maxScore), 0.55);
    }

    /**
     * Drops all payload data and the cached geometry. lastSyncMillis at 0 also fails the stale
     * check until a new payload arrives.
     */
    private static void clearData() {
        dimension = null;
        cells = List.of();
        maxScore = 0F;
        lastSyncMillis = 0L;
        invalidateGeometry();
    }

    /**
     * Resetting the built fields to sentinels makes the next maybeRebuild treat the geometry as
     * stale, because builtSyncMillis of -1 differs from any lastSyncMillis.
     */
    private static void invalidateGeometry() {
        patches = List.of();
        beacons = List.of();
        builtSyncMillis = -1;
        builtCameraChunk = Long.MIN_VALUE;
        builtCameraBlockY = Integer.MIN_VALUE;
    }

    /**
     * One floor tile at a fixed Y with its colours. borderX draws a strip along a west or east
     * edge, chosen by westEdge, and borderZ draws one along a north or south edge, chosen by
     * northEdge.
     */
    private record Patch(double minX, double minZ, double maxX, double maxZ, double y, int fillArgb, int borderArgb,
                         boolean borderX, boolean borderZ, boolean westEdge, boolean northEdge) {
    }

    /**
     * One spire at a chunk's middle, from baseY up by height. label is null once the label budget
     * is used up.
     */
    private record Beacon(double x, double z, double baseY, double height, int argb, @Nullable Component label) {
    }
}
