/*
 * Registers the two test payload types with their codecs, directives going to the client and
 * reports coming back, and installs the server-side receiver for reports.
 */
package com.quararen.removed.test;

import com.quararen.removed.network.payload.TestDirectivePayload;
import com.quararen.removed.network.payload.TestReportPayload;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;

/** Registers the test runner's packets. */
public final class TestNetworking {
    private TestNetworking() {}

    public static void register() {
        PayloadTypeRegistry.clientboundPlay().register(TestDirectivePayload.TYPE, TestDirectivePayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(TestReportPayload.TYPE, TestReportPayload.CODEC);
        // Each report is queued onto the server with execute and then handed to
        // TestRunner.acceptReport, which ignores it when no test context is active.
        ServerPlayNetworking.registerGlobalReceiver(TestReportPayload.TYPE, (payload, context) ->
            context.server().execute(() -> TestRunner.acceptReport(payload)));
    }
}
