/*
 * Network payload for a film session, where action is START, WALK or STOP. The writer and reader
 * handle the fields in the same order, so adding or reordering a field needs the same change on
 * both sides. The short constructor sends BlockPos.ZERO and an empty heights array. Because
 * heights is an array, the record's equals compares it by reference.
 */
package com.quararen.removed.filming;

import com.quararen.removed.QuaraRenRemoved;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record FilmPayload(
	int session, int action, boolean debug, int slot, int distance,
	BlockPos origin, int[] heights
) implements CustomPacketPayload {
	public static final int START = 0;
	public static final int WALK = 1;
	public static final int STOP = 2;

	public static final Type<FilmPayload> TYPE = new Type<>(QuaraRenRemoved.id("film"));
	public static final StreamCodec<RegistryFriendlyByteBuf, FilmPayload> CODEC = StreamCodec.of(
		(buf, value) -> {
			buf.writeVarInt(value.session);
			buf.writeVarInt(value.action);
			buf.writeBoolean(value.debug);
			buf.writeVarInt(value.slot);
			buf.writeVarInt(value.distance);
			buf.writeBlockPos(value.origin);
			buf.writeVarIntArray(value.heights);
		},
		buf -> new FilmPayload(buf.readVarInt(), buf.readVarInt(), buf.readBoolean(), buf.readVarInt(), buf.readVarInt(), buf.readBlockPos(), buf.readVarIntArray(105))
	);

	public FilmPayload(int session, int action, boolean debug, int slot, int distance) {
		this(session, action, debug, slot, distance, BlockPos.ZERO, new int[0]);
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
