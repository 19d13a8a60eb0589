/*
 * Holds one multiple-choice question and makes a copy whose options are in random order while the
 * answer index still points at the same text.
 */
package com.beldebex.quiz;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public record KwamiQuizQuestion(String prompt, List<String> options, int correctIndex) {
    /**
     * Example: options A, B, C, correct index 1 and permutation 2, 0, 1 give C, A, B, with B now
     * at index 2. A correctIndex matching no position yields 0.
     */
    public KwamiQuizQuestion shuffled(Random random) {
        List<Integer> order = new ArrayList<>();
        for (int index = 0; index < options.size(); index++) {
            order.add(index);
        }
        Collections.shuffle(order, random);

        List<String> reordered = new ArrayList<>(order.size());
        int newCorrectIndex = 0;
        for (int newIndex = 0; newIndex < order.size(); newIndex++) {
            int oldIndex = order.get(newIndex);
            reordered.add(options.get(oldIndex));
            if (oldIndex == correctIndex) {
                newCorrectIndex = newIndex;
            }
        }
        return new KwamiQuizQuestion(prompt, List.copyOf(reordered), newCorrectIndex);
    }
}
