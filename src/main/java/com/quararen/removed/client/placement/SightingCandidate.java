/*
 * Immutable record of one sampled position with its individual score components, composite score
 * and optional rejection reason. withScore copies every component and replaces only compositeScore
 * and rejectionReason. That lets the final score and any rejection be set after the parts are
 * measured.
 */
package com.quararen.removed.client.placement;

import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public record SightingCandidate(
    Vec3 position,
    double distance,
    double screenAngleNdcX,
    VisibilityClass visibility,
    double occlusionScore,
    double coverScore,
    double darknessScore,
    double terrainScore,
    double losScore,
    double edgeScore,
    double distanceScore,
    double obviousnessPenalty,
    double noticeabilityScore,
    double compositeScore,
    boolean waterSurface,
    @Nullable RejectionReason rejectionReason
) {
    /**
     * Passing a null rejection clears any reason the source record held.
     */
    public SightingCandidate withScore(
        final double score,
        @Nullable final RejectionReason rejection
    ) {
        return new SightingCandidate(
            position,
            distance,
            screenAngleNdcX,
            visibility,
            occlusionScore,
            coverScore,
            darknessScore,
            terrainScore,
            losScore,
            edgeScore,
            distanceScore,
            obviousnessPenalty,
            noticeabilityScore,
            score,
            waterSurface,
            rejection
        );
    }
}
