/*
 * Payloads expose a Type record whose equality depends on its id alone.
 */
package com.quararen.removed.compat;

import net.minecraft.class_2960;

public interface CustomPacketPayload {
    Type<? extends CustomPacketPayload> type();

    record Type<T extends CustomPacketPayload>(class_2960 id) {
    }
}
