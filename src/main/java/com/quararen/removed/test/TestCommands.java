/*
 * Brigadier command handlers that pick scenarios from TestRegistry (all, one suite, or one id) and
 * send them through launch to TestRunner, plus a listing command and tab-completion for ids and
 * suite names. Each run handler returns 0 when it rejects the request, otherwise the number of
 * scenarios started.
 */
package com.quararen.removed.test;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Test command bodies. Every subcommand just hands a scenario list to
 * {@link TestRunner}; selection logic lives here, execution lives there.
 */
public final class TestCommands {
    private TestCommands() {
    }

    public static int runAll(CommandContext<CommandSourceStack> ctx) {
        return launch(ctx, TestRegistry.all());
    }

    public static int list(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        // sendSuccess takes a supplier, so the lambdas capture suite, members and t, which are
        // fresh, effectively final variables on each loop pass.
        src.sendSuccess(() -> Component.literal("[Herobrine tests] " + TestRegistry.all().size() + " scenarios:"), false);
        for (String suite : TestRegistry.suiteNames()) {
            List<ScenarioTest> members = TestRegistry.suite(suite);
            src.sendSuccess(() -> Component.literal("  " + suite + " (" + members.size() + ")"), false);
            for (ScenarioTest t : members) {
                src.sendSuccess(() -> Component.literal("    " + t.id()), false);
            }
        }
        return 1;
    }

    public static int runSuite(CommandContext<CommandSourceStack> ctx) {
        String suite = ctx.getArgument("name", String.class);
        List<ScenarioTest> tests = TestRegistry.suite(suite);
        // An empty list is the only sign of an unknown name, so a suite with no members is
        // reported the same way, along with the valid names.
        if (tests.isEmpty()) {
            ctx.getSource().sendFailure(Component.literal(
                    "Unknown suite: " + suite + " — " + String.join(", ", TestRegistry.suiteNames())));
            return 0;
        }
        return launch(ctx, tests);
    }

    public static int runOne(CommandContext<CommandSourceStack> ctx) {
        String id = ctx.getArgument("id", String.class);
        Optional<ScenarioTest> test = TestRegistry.byId(id);
        if (test.isEmpty()) {
            ctx.getSource().sendFailure(Component.literal("Unknown test id: " + id));
            return 0;
        }
        // A single test is wrapped in a one-element list so it goes through the same launch checks
        // as a suite.
        return launch(ctx, List.of(test.get()));
    }

    public static CompletableFuture<Suggestions> suggestIds(CommandContext<CommandSourceStack> ctx,
                                                            SuggestionsBuilder b) {
        // suggest keeps only the names that match what the player has typed so far.
        return SharedSuggestionProvider.suggest(TestRegistry.ids(), b);
    }

    public static CompletableFuture<Suggestions> suggestSuites(CommandContext<CommandSourceStack> ctx,
                                                               SuggestionsBuilder b) {
        return SharedSuggestionProvider.suggest(TestRegistry.suiteNames(), b);
    }

    private static int launch(CommandContext<CommandSourceStack> ctx, List<ScenarioTest> tests) {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer player = src.getPlayer();
        // getPlayer gives null for a non-player source such as the server console, and TestRunner
        // needs a player.
        if (player == null) {
            src.sendFailure(Component.literal("This command requires a player"));
            return 0;
        }
        // Only one run may be active at a time, so a second request is refused, not queued.
        if (TestRunner.isBusy()) {
            src.sendFailure(Component.literal("[Herobrine tests] already running"));
            return 0;
        }
        TestRunner.start(player, src, tests);
        // A suite of three scenarios returns 3.
        return tests.size();
    }
}
