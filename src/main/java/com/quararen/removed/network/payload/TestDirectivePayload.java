/*
 * Defines a fixed-layout payload that carries a numbered test instruction: an opcode, a position
 * and angle pair, a flag word, one spare int and a short string. The static factories fill only
 * the fields their opcode uses and zero the rest. One codec writes all ten fields in the same
 * order whatever the opcode, so a receiver must interpret x, y, z, flags and extraInt according to
 * the opcode. write and read must stay in step field for field, because nothing on the wire marks
 * where one field ends.
 */
package com.quararen.removed.network.payload;

import com.quararen.removed.QuaraRenRemoved;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Server→client structure-test directive. Field meaning depends on the opcode; the encoding stays
 * flat so every opcode shares one wire layout.
 *
 * @param seq sequence number of the directive.
 * @param opcode see the static constructors; the codec packs the variant fields accordingly.
 */
public record TestDirectivePayload(int seq, int opcode, double x, double y, double z, float yaw,
        float pitch, int flags, int extraInt, String extra) implements CustomPacketPayload {

    /**
     * TYPE wraps ID, and type() returns it for every instance.
     */
    public static final Identifier ID = QuaraRenRemoved.id("test_directive");
    public static final Type<TestDirectivePayload> TYPE = new Type<>(ID);

    /* opcodes */
    public static final int CLEAR = 1;
    /**
     * Opcode values are not declared in numeric order; the values taken are 1 through 14 and 16,
     * so a new opcode must avoid all of them.
     */
    public static final int SPAWN_SIGHTING = 2;
    public static final int QUERY = 3;
    public static final int DRY_RUN = 4;
    public static final int LIVE_SCAN = 5;
    public static final int EVALUATE_PROBE = 6;
    /** Renderer-state query. */
    public static final int QUERY_RENDERER = 7;
    /** Place a window confrontation. */
    public static final int WINDOW_PLACE = 8;
    public static final int WATER_PLACE = 11;
    public static final int SKY_PLACE = 12;
    public static final int TREE_CROSSING_PLACE = 16;
    /** Stage a house placement, optionally around a position hint. */
    public static final int HOUSE_PLACE = 9;
    /** Spawn a house sighting at the given pose. */
    public static final int HOUSE_SPAWN = 10;
    /** Follow-pathing test; extraInt carries the entity id. */
    public static final int FOLLOW_PATHING = 13;
    /** Explicit viewpoint snapshot at the supplied position, yaw and pitch. */
    public static final int SNAP_VIEW = 14;

    /** Flag bit 0: water site. */
    public static final int FLAG_WATER = 1;
    /** Flag bit 1: sky site. */
    public static final int FLAG_SKY = 1 << 1;
    /** Flag bit 2: window site. */
    public static final int FLAG_WINDOW = 1 << 2;

    /**
     * StreamCodec.of pairs the private write and read methods; the two must agree on field order
     * and on encodings (varint, double, float, UTF).
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, TestDirectivePayload> CODEC =
            StreamCodec.of(TestDirectivePayload::write, TestDirectivePayload::read);

    public static TestDirectivePayload clear(int seq) {
        // Every factory passes an empty string for extra, so no shown directive carries text; all
        // unused numeric fields are zero.
        return new TestDirectivePayload(seq, CLEAR, 0, 0, 0, 0, 0, 0, 0, "");
    }

    public static TestDirectivePayload query(int seq) {
        return new TestDirectivePayload(seq, QUERY, 0, 0, 0, 0, 0, 0, 0, "");
    }

    /**
     * Shorthand spawn without a window site: it delegates with window set to false.
     */
    public static TestDirectivePayload spawn(int seq, double x, double y, double z, float yaw,
            boolean water, boolean sky, int autoDeparture) {
        return spawn(seq, x, y, z, yaw, water, sky, false, autoDeparture);
    }

    public static TestDirectivePayload spawn(int seq, double x, double y, double z, float yaw,
            boolean water, boolean sky, boolean window, int autoDeparture) {
        // Each boolean sets its own bit, so water true, sky false and window true give 1 | 0 | 4 =
        // 5.
        int flags = (water ? FLAG_WATER : 0) | (sky ? FLAG_SKY : 0) | (window ? FLAG_WINDOW : 0);
        // The auto-departure value travels in extraInt, and pitch stays 0.
        return new TestDirectivePayload(seq, SPAWN_SIGHTING, x, y, z, yaw, 0, flags,
                autoDeparture, "");
    }

    public static TestDirectivePayload windowPlace(int seq) {
        return new TestDirectivePayload(seq, WINDOW_PLACE, 0, 0, 0, 0, 0, 0, 0, "");
    }

    public static TestDirectivePayload waterPlace(int seq) {
        // Unlike windowPlace, waterPlace and skyPlace also set their site bit in flags (1 and 2
        // respectively).
        return new TestDirectivePayload(seq, WATER_PLACE, 0, 0, 0, 0, 0, FLAG_WATER, 0, "");
    }

    public static TestDirectivePayload skyPlace(int seq) {
        return new TestDirectivePayload(seq, SKY_PLACE, 0, 0, 0, 0, 0, FLAG_SKY, 0, "");
    }

    public static TestDirectivePayload treeCrossingPlace(int seq) {
        return new TestDirectivePayload(seq, TREE_CROSSING_PLACE, 0, 0, 0, 0, 0, 0, 0, "");
    }

    public static TestDirectivePayload housePlace(int seq) {
        return new TestDirectivePayload(seq, HOUSE_PLACE, 0, 0, 0, 0, 0, 0, 0, "");
    }

    /** House placement with a position hint; extraInt 1 marks the hint as present. */
    public static TestDirectivePayload housePlace(int seq, double hintX, double hintY, double hintZ) {
        // The no-hint overload leaves extraInt at 0, so a receiver can tell a hint at 0, 0, 0
        // apart from no hint at all.
        return new TestDirectivePayload(seq, HOUSE_PLACE, hintX, hintY, hintZ, 0, 0, 0, 1, "");
    }

    public static TestDirectivePayload houseSpawn(int seq, double x, double y, double z, float yaw,
            int autoDeparture) {
        // As with spawn, the auto-departure value rides in extraInt; flags stay 0.
        return new TestDirectivePayload(seq, HOUSE_SPAWN, x, y, z, yaw, 0, 0, autoDeparture, "");
    }

    public static TestDirectivePayload dryRun(int seq) {
        return new TestDirectivePayload(seq, DRY_RUN, 0, 0, 0, 0, 0, 0, 0, "");
    }

    public static TestDirectivePayload liveScan(int seq) {
        return new TestDirectivePayload(seq, LIVE_SCAN, 0, 0, 0, 0, 0, 0, 0, "");
    }

    public static TestDirectivePayload probe(int seq, double sampleX, double sampleZ) {
        // Only x and z carry the sample column; y is left 0.
        return new TestDirectivePayload(seq, EVALUATE_PROBE, sampleX, 0, sampleZ, 0, 0, 0, 0, "");
    }

    public static TestDirectivePayload queryRenderer(int seq) {
        return new TestDirectivePayload(seq, QUERY_RENDERER, 0, 0, 0, 0, 0, 0, 0, "");
    }

    /** Follow-pathing directive; extraInt carries the entity id for this opcode. */
    public static TestDirectivePayload followPathing(int seq, int entityId) {
        // Delegates with a zero pose, so the receiver sees position 0, 0, 0 and yaw 0.
        return followPathing(seq, entityId, 0.0, 0.0, 0.0, 0f);
    }

    public static TestDirectivePayload followPathing(int seq, int entityId, double x, double y,
            double z, float yaw) {
        return new TestDirectivePayload(seq, FOLLOW_PATHING, x, y, z, yaw, 0, 0,
                entityId, "");
    }

    public static TestDirectivePayload snapView(int seq, double x, double y, double z, float yaw,
            float pitch) {
        // snapView is the only factory that sets pitch.
        return new TestDirectivePayload(seq, SNAP_VIEW, x, y, z, yaw, pitch, 0, 0, "");
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private static void write(RegistryFriendlyByteBuf buf, TestDirectivePayload msg) {
        // Varints take fewer bytes for small non-negative values; a negative int still encodes,
        // but at the full five-byte width.
        buf.writeVarInt(msg.seq());
        buf.writeVarInt(msg.opcode());
        buf.writeDouble(msg.x());
        buf.writeDouble(msg.y());
        buf.writeDouble(msg.z());
        buf.writeFloat(msg.yaw());
        buf.writeFloat(msg.pitch());
        buf.writeVarInt(msg.flags());
        buf.writeVarInt(msg.extraInt());
        // The 256 limit is enforced on both sides; encoding fails for a longer string.
        buf.writeUtf(msg.extra(), 256);
    }

    private static TestDirectivePayload read(RegistryFriendlyByteBuf buf) {
        // Java evaluates constructor arguments left to right, so the reads consume the buffer in
        // exactly the order write produced it.
        return new TestDirectivePayload(buf.readVarInt(), buf.readVarInt(), buf.readDouble(),
                buf.readDouble(), buf.readDouble(), buf.readFloat(), buf.readFloat(),
                buf.readVarInt(), buf.readVarInt(), buf.readUtf(256));
    }
}
