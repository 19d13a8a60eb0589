// Stand-in for Brigadier's CommandSyntaxException: a message, plus the input and cursor where parsing failed.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.StringReader;

public class CommandSyntaxException extends Exception {
    private static final int CONTEXT_AMOUNT = 10;
    private final String message;
    private final String input;
    private final int cursor;

    /**
     * Takes a plain string and no exception type, unlike Brigadier, whose constructors take a
     * CommandExceptionType and a Message, so getRawMessage gives a String.
     */
    public CommandSyntaxException(String message) {
        super(message, null, false, false);
        this.message = message;
        this.input = null;
        this.cursor = -1;
    }

    public CommandSyntaxException(String message, StringReader reader) {
        super(message, null, false, false);
        this.message = message;
        this.input = reader.getString();
        this.cursor = reader.getCursor();
    }

    @Override
    public String getMessage() {
        String context = getContext();
        return context == null ? message : message + " at position " + cursor + ": " + context;
    }

    public String getRawMessage() {
        return message;
    }

    // The last few characters before the cursor, then "<--[HERE]", as Brigadier shows them.
    public String getContext() {
        if (input == null || cursor < 0) {
            return null;
        }
        int at = Math.min(input.length(), cursor);
        return (at > CONTEXT_AMOUNT ? "..." : "") + input.substring(Math.max(0, at - CONTEXT_AMOUNT), at) + "<--[HERE]";
    }

    public String getInput() {
        return input;
    }

    public int getCursor() {
        return cursor;
    }
}
