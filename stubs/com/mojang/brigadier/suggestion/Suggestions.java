// Stand-in for Brigadier's Suggestions: the completion texts offered for the word starting at a position.
package com.mojang.brigadier.suggestion;

import java.util.List;

/**
 * Plain texts; Brigadier keeps ranged Suggestion objects.
 */
public class Suggestions {
    private final int start;
    private final List<String> texts;

    public Suggestions(int start, List<String> texts) {
        this.start = start;
        this.texts = List.copyOf(texts);
    }

    public int getStart() {
        return start;
    }

    public List<String> getTexts() {
        return texts;
    }

    public boolean isEmpty() {
        return texts.isEmpty();
    }

    @Override
    public String toString() {
        return "Suggestions" + texts;
    }
}
