/*
 * Asks for a sighting of a given type, carrying its placement mode id, a tension value and an
 * optional anchor point. The of factories convert a SightingType into its string id and placement
 * mode id, clamp tension, and encode a missing anchor as three NaN coordinates. hasAnchor and
 * anchorOrNull reverse that encoding on the receiving side, and mode() turns the stored id back
 * into a SightingPlacementMode.
 */
package com.quararen.removed.network.payload;

import com.quararen.removed.QuaraRenRemoved;
import com.quararen.removed.multiplayer.SightingPlacementMode;
import com.quararen.removed.multiplayer.SightingType;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * A request for a sighting of type {@code typeId} with a placement mode, a tension clamped to [0, 1] and an
 * optional anchor. A missing anchor travels as NaN coordinates.
 */
public record SightingRequestPayload(
        int sightingId,
        String typeId,
        int placementMode,
        float tension,
        double anchorX,
        double anchorY,
        double anchorZ) implements CustomPacketPayload {

    public static final Identifier ID = QuaraRenRemoved.id("sighting_request");
    public static final Type<SightingRequestPayload> TYPE = new Type<>(ID);

    /**
     * The codec is hand-written instead of composed. The writer's order of calls and the reader's
     * constructor argument order must match exactly, because Java evaluates the read calls left to
     * right.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SightingRequestPayload> CODEC = StreamCodec.of(
            (buf, payload) -> {
                // The wire order is: VarInt sighting id, UTF-8 type id, VarInt placement mode,
                // float tension, then the three anchor doubles.
                buf.writeVarInt(payload.sightingId);
                buf.writeUtf(payload.typeId);
                buf.writeVarInt(payload.placementMode);
                buf.writeFloat(payload.tension);
                // NaN anchors are written as ordinary doubles. They survive the round trip bit for
                // bit, so hasAnchor gives the same answer on both sides.
                buf.writeDouble(payload.anchorX);
                buf.writeDouble(payload.anchorY);
                buf.writeDouble(payload.anchorZ);
            },
            buf -> new SightingRequestPayload(
                    buf.readVarInt(), buf.readUtf(), buf.readVarInt(), buf.readFloat(),
                    buf.readDouble(), buf.readDouble(), buf.readDouble()));

    /**
     * Delegates with a null anchor, so the resulting payload carries NaN coordinates and
     * hasAnchor() returns false.
     */
    public static SightingRequestPayload of(int sightingId, SightingType type, double tension) {
        return of(sightingId, type, tension, null);
    }

    public static SightingRequestPayload of(int sightingId, SightingType type, double tension,
                                            @Nullable Vec3 anchor) {
        // NaN is the "no anchor" marker. These values stay in place unless a non-null anchor
        // overwrites all three.
        double ax = Double.NaN;
        double ay = Double.NaN;
        double az = Double.NaN;
        if (anchor != null) {
            ax = anchor.x;
            ay = anchor.y;
            az = anchor.z;
        }
        // Tension is clamped into [0, 1] before narrowing to float: 1.7 becomes 1.0, -0.2 becomes
        // 0.0, and 0.4 stays 0.4. Only these factories clamp, so a payload built directly through
        // the constructor keeps whatever tension it was given.
        return new SightingRequestPayload(sightingId, type.id(), type.placementMode().id(),
                (float) Math.max(0.0, Math.min(1.0, tension)), ax, ay, az);
    }

    /**
     * Converts the raw mode id back through SightingPlacementMode.fromId on every call. Nothing is
     * cached.
     */
    public SightingPlacementMode mode() {
        return SightingPlacementMode.fromId(placementMode);
    }

    /** {@code true} when all anchor coordinates are finite, i.e. an anchor was given. */
    public boolean hasAnchor() {
        // A single non-finite coordinate is enough to count as no anchor. For example, (1, NaN, 3)
        // returns false, and so does an infinite value.
        return Double.isFinite(anchorX) && Double.isFinite(anchorY) && Double.isFinite(anchorZ);
    }

    /**
     * Builds a fresh Vec3 only when all three coordinates are finite, and otherwise returns null,
     * matching the null the factory accepted.
     */
    public @Nullable Vec3 anchorOrNull() {
        return hasAnchor() ? new Vec3(anchorX, anchorY, anchorZ) : null;
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        // Returns TYPE, the channel registered under ID.
        return TYPE;
    }
}
