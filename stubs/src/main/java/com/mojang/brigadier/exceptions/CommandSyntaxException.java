// Stand-in for Brigadier's CommandSyntaxException, written from the mod's calls.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.Message;
import com.mojang.brigadier.StringReader;

public class CommandSyntaxException extends Exception {
    private static final int CONTEXT_AMOUNT = 10;

    private final CommandExceptionType type;
    private final Message message;
    private final String input;
    private final int cursor;

    public CommandSyntaxException(CommandExceptionType type, Message message) {
        this(type, message, null, -1);
    }

    public CommandSyntaxException(CommandExceptionType type, Message message, String input, int cursor) {
        // writableStackTrace is always false here, so these exceptions never carry a stack trace,
        // while Brigadier passes its public static ENABLE_COMMAND_STACK_TRACES flag, which is true
        // by default.
        super(message.getString(), null, false, false);
        this.type = type;
        this.message = message;
        this.input = input;
        this.cursor = cursor;
    }

    /** A syntax error with a plain text message at the reader's position. */
    public static CommandSyntaxException error(String text, StringReader reader) {
        return new SimpleCommandExceptionType(new LiteralMessage(text)).createWithContext(reader);
    }

    /** A syntax error with a plain text message and no position. */
    public static CommandSyntaxException error(String text) {
        return new SimpleCommandExceptionType(new LiteralMessage(text)).create();
    }

    @Override
    public String getMessage() {
        String context = getContext();
        return context == null ? message.getString()
                : message.getString() + " at position " + cursor + ": " + context;
    }

    public String getContext() {
        if (input == null || cursor < 0) {
            return null;
        }
        int at = Math.min(input.length(), cursor);
        StringBuilder builder = new StringBuilder();
        if (at > CONTEXT_AMOUNT) {
            builder.append("...");
        }
        builder.append(input, Math.max(0, at - CONTEXT_AMOUNT), at);
        builder.append("<--[HERE]");
        return builder.toString();
    }
}
