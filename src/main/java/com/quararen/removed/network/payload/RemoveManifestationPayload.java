package com.quararen.removed.network.payload;

import com.quararen.removed.QuaraRenRemoved;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Removes one manifestation body, or all of them with {@code id = -1}.
 *
 * <p>{@code portalParticles} asks for the removal to show portal particles.</p>
 */
public record RemoveManifestationPayload(int id, boolean portalParticles) implements CustomPacketPayload {

    /**
     * -1 is reserved, so no real manifestation may use it. Passing -1 as an id clears every body,
     * and as a var-int it costs 5 bytes.
     */
    public static final int REMOVE_ALL = -1;

    public static final Identifier ID = QuaraRenRemoved.id("remove_manifestation");
    public static final Type<RemoveManifestationPayload> TYPE = new Type<>(ID);

    public static final StreamCodec<RegistryFriendlyByteBuf, RemoveManifestationPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, RemoveManifestationPayload::id,
            ByteBufCodecs.BOOL, RemoveManifestationPayload::portalParticles,
            RemoveManifestationPayload::new);

    /** Remove the body with this manifestation id, without portal particles. */
    public static RemoveManifestationPayload of(int id) {
        // Passing REMOVE_ALL here behaves exactly like all().
        return new RemoveManifestationPayload(id, false);
    }

    /** Remove every body, without portal particles. */
    public static RemoveManifestationPayload all() {
        return new RemoveManifestationPayload(REMOVE_ALL, false);
    }

    /** Remove every body with portal particles. */
    public static RemoveManifestationPayload allWithPortal() {
        // This is the only factory that sets portalParticles. Removing a single body with
        // particles needs the constructor.
        return new RemoveManifestationPayload(REMOVE_ALL, true);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
