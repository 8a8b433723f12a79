// Stand-in for Brigadier's StringReader, written from the mod's calls.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class StringReader {
    private final String string;
    private int cursor;

    public StringReader(String string) {
        this.string = string;
    }

    public StringReader(StringReader other) {
        this.string = other.string;
        this.cursor = other.cursor;
    }

    public String getString() {
        return string;
    }

    public int getCursor() {
        return cursor;
    }

    public void setCursor(int cursor) {
        this.cursor = cursor;
    }

    public int getTotalLength() {
        return string.length();
    }

    public String getRemaining() {
        return string.substring(cursor);
    }

    public boolean canRead(int length) {
        return cursor + length <= string.length();
    }

    public boolean canRead() {
        return canRead(1);
    }

    public char peek() {
        return string.charAt(cursor);
    }

    public char read() {
        return string.charAt(cursor++);
    }

    public void skip() {
        cursor++;
    }

    public static boolean isAllowedInUnquotedString(char c) {
        return c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z'
                || c == '_' || c == '-' || c == '.' || c == '+';
    }

    private static boolean isNumberChar(char c) {
        return c >= '0' && c <= '9' || c == '.' || c == '-';
    }

    private String readNumberText(String kind) throws CommandSyntaxException {
        int start = cursor;
        while (canRead() && isNumberChar(peek())) {
            skip();
        }
        String text = string.substring(start, cursor);
        if (text.isEmpty()) {
            // Unlike Brigadier, whose StringReader throws its built-in exception types for these
            // errors, this stub builds each error from plain message text through
            // CommandSyntaxException.error.
            throw CommandSyntaxException.error("Expected " + kind, this);
        }
        return text;
    }

    public int readInt() throws CommandSyntaxException {
        int start = cursor;
        String text = readNumberText("integer");
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            cursor = start;
            throw CommandSyntaxException.error("Invalid integer '" + text + "'", this);
        }
    }

    public double readDouble() throws CommandSyntaxException {
        int start = cursor;
        String text = readNumberText("double");
        try {
            return Double.parseDouble(text);
        } catch (NumberFormatException e) {
            cursor = start;
            throw CommandSyntaxException.error("Invalid double '" + text + "'", this);
        }
    }

    public String readUnquotedString() {
        int start = cursor;
        while (canRead() && isAllowedInUnquotedString(peek())) {
            skip();
        }
        return string.substring(start, cursor);
    }

    public String readQuotedString() throws CommandSyntaxException {
        if (!canRead()) {
            return "";
        }
        char quote = peek();
        if (quote != '"' && quote != '\'') {
            throw CommandSyntaxException.error("Expected quote to start a string", this);
        }
        skip();
        StringBuilder result = new StringBuilder();
        boolean escaped = false;
        while (canRead()) {
            char c = read();
            if (escaped) {
                if (c != quote && c != '\\') {
                    setCursor(cursor - 1);
                    throw CommandSyntaxException.error("Invalid escape sequence '" + c + "' in quoted string", this);
                }
                result.append(c);
                escaped = false;
            } else if (c == '\\') {
                escaped = true;
            } else if (c == quote) {
                return result.toString();
            } else {
                result.append(c);
            }
        }
        throw CommandSyntaxException.error("Unclosed quoted string", this);
    }

    public String readString() throws CommandSyntaxException {
        if (canRead() && (peek() == '"' || peek() == '\'')) {
            return readQuotedString();
        }
        return readUnquotedString();
    }

    public boolean readBoolean() throws CommandSyntaxException {
        int start = cursor;
        String value = readString();
        if (value.isEmpty()) {
            throw CommandSyntaxException.error("Expected bool", this);
        }
        if (value.equals("true")) {
            return true;
        }
        if (value.equals("false")) {
            return false;
        }
        cursor = start;
        throw CommandSyntaxException.error("Invalid bool, expected true or false but found '" + value + "'", this);
    }
}
