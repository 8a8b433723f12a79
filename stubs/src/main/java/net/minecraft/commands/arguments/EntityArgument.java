// Stand-in for Minecraft's EntityArgument (single player form), written from the mod's calls.
package net.minecraft.commands.arguments;

import java.util.Comparator;
import java.util.List;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

public class EntityArgument implements ArgumentType<EntityArgument.PlayerSelector> {
    /** A parsed player reference: a name, or one of the selectors @s (self), @p (nearest), @r (random). */
    public record PlayerSelector(String text) {
        ServerPlayer find(CommandSourceStack source) throws CommandSyntaxException {
            List<ServerPlayer> players = source.getServer().getPlayerList().getPlayers();
            ServerPlayer found = switch (text) {
                case "@s" -> source.getPlayer();
                case "@p" -> players.stream()
                        .filter(p -> p.level() == source.getLevel())
                        .min(Comparator.comparingDouble(p -> p.position().distanceToSqr(source.getPosition())))
                        .orElse(null);
                case "@r" -> players.isEmpty() ? null
                        : players.get(source.getLevel().getRandom().nextInt(players.size()));
                default -> source.getServer().getPlayerList().getPlayerByName(text);
            };
            if (found == null) {
                throw CommandSyntaxException.error("No player was found");
            }
            return found;
        }
    }

    private EntityArgument() {
    }

    public static EntityArgument player() {
        return new EntityArgument();
    }

    public static ServerPlayer getPlayer(CommandContext<CommandSourceStack> context, String name)
            throws CommandSyntaxException {
        return context.getArgument(name, PlayerSelector.class).find(context.getSource());
    }

    @Override
    public PlayerSelector parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        // Only bare @s, @p and @r are taken; Minecraft also accepts bracketed selector options
        // such as @a[limit=1].
        if (reader.canRead() && reader.peek() == '@') {
            reader.skip();
            String kind = reader.readUnquotedString();
            if (!kind.equals("s") && !kind.equals("p") && !kind.equals("r")) {
                reader.setCursor(start);
                throw CommandSyntaxException.error("Only one player is allowed, but the provided selector allows more than one", reader);
            }
            return new PlayerSelector("@" + kind);
        }
        // Minecraft also accepts a UUID here; this stub treats every unquoted word as a player
        // name.
        String name = reader.readUnquotedString();
        if (name.isEmpty()) {
            throw CommandSyntaxException.error("Invalid name or UUID", reader);
        }
        return new PlayerSelector(name);
    }
}
