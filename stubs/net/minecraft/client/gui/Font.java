// Stand-in for Minecraft 1.20.1's Font (net.minecraft.client.gui): text measured at a fixed width per character, wrapped by words.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    public static final int CHAR_WIDTH = 6;

    /**
     * Every character counts six pixels; the game's Font sums each glyph's own advance, so narrow
     * letters such as i and l take less.
     */
    public int width(String text) {
        return text.length() * CHAR_WIDTH;
    }

    public List<FormattedCharSequence> m_92923_(Component text, int maxWidth) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (String line : wrap(text.getString(), maxWidth)) {
            lines.add(FormattedCharSequence.ofText(line)); // needs: a sequence holding this plain text
        }
        return lines;
    }

    private List<String> wrap(String text, int maxWidth) {
        int perLine = Math.max(1, maxWidth / CHAR_WIDTH);
        List<String> lines = new ArrayList<>();
        for (String paragraph : text.split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ", -1)) {
                if (line.length() > 0 && line.length() + 1 + word.length() > perLine) {
                    lines.add(line.toString());
                    line.setLength(0);
                }
                if (line.length() > 0) {
                    line.append(' ');
                }
                line.append(word);
                while (line.length() > perLine) {
                    lines.add(line.substring(0, perLine));
                    line.delete(0, perLine);
                }
            }
            lines.add(line.toString());
        }
        return lines;
    }
}
