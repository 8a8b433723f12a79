// Stand-in for Minecraft's ServerAdvancementManager, written from the mod's calls.
package net.minecraft.server;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import net.minecraft.advancements.AdvancementHolder;

public class ServerAdvancementManager {
    /**
     * Never filled, so always empty, unlike Minecraft's data-pack advancements.
     */
    private final List<AdvancementHolder> advancements = new ArrayList<>();

    public Collection<AdvancementHolder> getAllAdvancements() {
        return Collections.unmodifiableList(advancements);
    }
}
