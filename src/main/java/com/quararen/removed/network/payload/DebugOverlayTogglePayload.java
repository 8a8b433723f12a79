/*
 * Carries an on/off switch for one debug overlay kind, plus a detail level, over the custom
 * payload channel named by ID. CODEC writes each enum as its ordinal and rebuilds it through
 * byOrdinal. Reordering the constants of DebugOverlayKind or OverlayDetail therefore changes what
 * a given number means on the wire.
 */
package com.quararen.removed.network.payload;

import com.quararen.removed.QuaraRenRemoved;
import com.quararen.removed.debug.DebugOverlayKind;
import com.quararen.removed.debug.OverlayDetail;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Toggles a debug overlay. {@code enabled=false} means "turn it off" and the detail is irrelevant;
 * the kind is still sent so the right overlay is dropped.
 */
public record DebugOverlayTogglePayload(DebugOverlayKind overlay, boolean enabled, OverlayDetail detail)
        implements CustomPacketPayload {

    public static final Identifier ID = QuaraRenRemoved.id("debug_overlay_toggle");
    public static final Type<DebugOverlayTogglePayload> TYPE = new Type<>(ID);

    /**
     * The wire order is overlay ordinal, enabled flag, detail ordinal. Decoding reads the fields
     * in that order, so the field order here and the record's component order must stay aligned.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, DebugOverlayTogglePayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.idMapper(DebugOverlayKind::byOrdinal, DebugOverlayKind::ordinal), DebugOverlayTogglePayload::overlay,
            ByteBufCodecs.BOOL, DebugOverlayTogglePayload::enabled,
            ByteBufCodecs.idMapper(OverlayDetail::byOrdinal, OverlayDetail::ordinal), DebugOverlayTogglePayload::detail,
            DebugOverlayTogglePayload::new);

    /**
     * Builds a disable message. ESSENTIAL only fills the detail slot, because a false enabled flag
     * makes the detail meaningless while the overlay kind still selects which overlay to drop.
     */
    public static DebugOverlayTogglePayload off(DebugOverlayKind overlay) {
        return new DebugOverlayTogglePayload(overlay, false, OverlayDetail.ESSENTIAL);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        // Returns the shared TYPE constant, which ties this payload to its codec registration
        // under ID.
        return TYPE;
    }
}
