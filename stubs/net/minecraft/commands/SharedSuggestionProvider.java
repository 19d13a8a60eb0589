// Stand-in for Minecraft 1.20.1's SharedSuggestionProvider (net.minecraft.commands): the suggest helper for a
// fixed list of names.
package net.minecraft.commands;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

public interface SharedSuggestionProvider {
    static CompletableFuture<Suggestions> m_82967_(String[] strings, SuggestionsBuilder builder) {
        String typed = builder.getRemainingLowerCase();
        for (String candidate : strings) {
            if (matchesAtWordStart(typed, candidate.toLowerCase(Locale.ROOT))) {
                builder.suggest(candidate);
            }
        }
        return builder.buildFuture();
    }

    // True when the candidate starts with the typed text, or has it right after one of its '_'.
    private static boolean matchesAtWordStart(String typed, String candidate) {
        int at = 0;
        while (!candidate.startsWith(typed, at)) {
            at = candidate.indexOf('_', at);
            if (at < 0) {
                return false;
            }
            at++;
        }
        return true;
    }
}
