/*
 * Turns a placement debug snapshot into one summary line and writes it to the mod logger. It
 * repeats the line in the local player's chat when that player holds gamemaster command
 * permission. It then logs up to five accepted candidates in their list order. The class has only
 * static members, and the private constructor blocks instances.
 */
package com.quararen.removed.client.placement;

import com.quararen.removed.QuaraRenRemoved;

import java.util.Comparator;
import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.server.permissions.Permissions;

public final class SightingDebug {
    private SightingDebug() {
    }

    public static void logSnapshot(final SightingPlacementEngine.PlacementDebugSnapshot snapshot) {
        // Rejection counts are sorted by count, largest first, and written as NAME=count pairs
        // separated by commas.
        final String rejects = snapshot.rejectionCounts().entrySet().stream()
            .sorted(Map.Entry.comparingByValue(Comparator.reverseOrder()))
            .map(e -> e.getKey().name() + "=" + e.getValue())
            .collect(Collectors.joining(", "));
        // A null selection is reported as "none (quiet abort)" instead of coordinates.
        final String selected = snapshot.selected() == null
            ? "none (quiet abort)"
            : String.format("pos=%.1f %.1f %.1f score=%.3f vis=%s",
            snapshot.selected().position().x,
            snapshot.selected().position().y,
            snapshot.selected().position().z,
            snapshot.selected().compositeScore(),
            snapshot.selected().visibility()
        );
        final String message = String.format(
            "[Herobrine debug] sampled=%d accepted=%d selected=%s rejects={%s}",
            snapshot.sampledCount(),
            snapshot.acceptedCount(),
            selected,
            rejects
        );
        QuaraRenRemoved.LOGGER.info(message);

        final Minecraft minecraft = Minecraft.getInstance();
        // With no player present, the chat echo is skipped but the log line is still written.
        if (minecraft.player != null && minecraft.player.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER)) {
            minecraft.player.sendSystemMessage(Component.literal(message));
        }

        // A null or empty accepted list logs nothing more. Otherwise the first five entries are
        // shown in the snapshot's own order.
        if (snapshot.accepted() != null && !snapshot.accepted().isEmpty()) {
            final int shown = Math.min(5, snapshot.accepted().size());
            for (int i = 0; i < shown; i++) {
                final SightingCandidate c = snapshot.accepted().get(i);
                QuaraRenRemoved.LOGGER.info(String.format(
                    "  candidate[%d] score=%.3f dist=%.1f edge=%.2f occ=%.2f cover=%.2f vis=%s",
                    i,
                    c.compositeScore(),
                    c.distance(),
                    c.edgeScore(),
                    c.occlusionScore(),
                    c.coverScore(),
                    c.visibility()
                ));
            }
        }
    }
}
