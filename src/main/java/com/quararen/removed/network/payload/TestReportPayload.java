/*
 * Defines a reply payload whose flags int packs eight independent one-bit states, with one boolean
 * accessor per bit. seen() combines two of those bits rather than reading a bit of its own. A
 * codec writes every field in a fixed order, and read mirrors that order. Its layout differs from
 * the directive payload, so the two codecs cannot be swapped.
 */
package com.quararen.removed.network.payload;

import com.quararen.removed.QuaraRenRemoved;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Client→server structure-test report. The opcode is echoed from the directive; the flag bits
 * below describe the reported state.
 *
 * Note: {@link #seen()} is on-screen AND line of sight; {@link #OBSERVED} is a separate bit.
 */
public record TestReportPayload(int seq, int opcode, int flags, double x, double y, double z,
        float a, float b, int i0, String extra) implements CustomPacketPayload {

    public static final Identifier ID = QuaraRenRemoved.id("test_report");
    public static final Type<TestReportPayload> TYPE = new Type<>(ID);

    /**
     * Bits 0 to 7, one per state; for example, flags 6 is ON_SCREEN | LOS, which makes seen() true
     * and observed() false.
     */
    public static final int PRESENT = 1;
    public static final int ON_SCREEN = 1 << 1;
    public static final int LOS = 1 << 2;
    public static final int OBSERVED = 1 << 3;
    public static final int DEPARTING = 1 << 4;
    public static final int POPPED_WHILE_SEEN = 1 << 5;
    public static final int PROBE_ACCEPTED = 1 << 6;
    public static final int RENDERER_NOOP = 1 << 7;

    public static final StreamCodec<RegistryFriendlyByteBuf, TestReportPayload> CODEC =
            StreamCodec.of(TestReportPayload::write, TestReportPayload::read);

    public boolean present() { return (flags & PRESENT) != 0; }

    public boolean onScreen() { return (flags & ON_SCREEN) != 0; }

    public boolean lineOfSight() { return (flags & LOS) != 0; }

    public boolean observed() { return (flags & OBSERVED) != 0; }

    public boolean departing() { return (flags & DEPARTING) != 0; }

    public boolean poppedWhileSeen() { return (flags & POPPED_WHILE_SEEN) != 0; }

    public boolean probeAccepted() { return (flags & PROBE_ACCEPTED) != 0; }

    public boolean rendererNoop() { return (flags & RENDERER_NOOP) != 0; }

    /**
     * PRESENT and OBSERVED are ignored here, so flags 10 (ON_SCREEN | OBSERVED) gives seen()
     * false.
     */
    public boolean seen() { return onScreen() && lineOfSight(); }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private static void write(RegistryFriendlyByteBuf buf, TestReportPayload msg) {
        buf.writeVarInt(msg.seq());
        buf.writeVarInt(msg.opcode());
        // Here flags is written third, before the doubles, unlike the directive payload, where it
        // follows the angles.
        buf.writeVarInt(msg.flags());
        buf.writeDouble(msg.x());
        buf.writeDouble(msg.y());
        buf.writeDouble(msg.z());
        buf.writeFloat(msg.a());
        buf.writeFloat(msg.b());
        buf.writeVarInt(msg.i0());
        buf.writeUtf(msg.extra(), 256);
    }

    private static TestReportPayload read(RegistryFriendlyByteBuf buf) {
        // Arguments are evaluated left to right, matching the order write used.
        return new TestReportPayload(buf.readVarInt(), buf.readVarInt(), buf.readVarInt(),
                buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readFloat(),
                buf.readFloat(), buf.readVarInt(), buf.readUtf(256));
    }
}
