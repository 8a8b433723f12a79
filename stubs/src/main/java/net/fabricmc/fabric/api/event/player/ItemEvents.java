// Stand-in for Fabric API's ItemEvents, written from the mod's calls.
package net.fabricmc.fabric.api.event.player;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

public final class ItemEvents {
    /** Before an item is used on a block; a non-null result replaces the item's own use, null lets it run. */
    public static final Event<UseOn> USE_ON = EventFactory.createArrayBacked(UseOn.class,
            listeners -> context -> {
                for (UseOn listener : listeners) {
                    InteractionResult result = listener.useOn(context);
                    if (result != null) {
                        return result;
                    }
                }
                return null;
            });

    /** Before an item is used in the air; a non-null result replaces the item's own use, null lets it run. */
    public static final Event<Use> USE = EventFactory.createArrayBacked(Use.class,
            listeners -> (level, player, hand) -> {
                for (Use listener : listeners) {
                    InteractionResult result = listener.use(level, player, hand);
                    if (result != null) {
                        return result;
                    }
                }
                return null;
            });

    private ItemEvents() {
    }

    @FunctionalInterface
    public interface UseOn {
        InteractionResult useOn(UseOnContext context);
    }

    @FunctionalInterface
    public interface Use {
        InteractionResult use(Level level, Player player, InteractionHand hand);
    }
}
