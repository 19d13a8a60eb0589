// Stand-in for Minecraft 1.20.1's FormattedCharSequence: a line of text laid out for drawing (kept as plain text).
package net.minecraft.util;

public interface FormattedCharSequence {
    String plainText();

    static FormattedCharSequence ofText(String text) {
        return () -> text;
    }
}
