/*
 * Checks KwamiQuizQuestion.shuffled over twenty seeded Random instances: the prompt and option set
 * stay the same, the correct index follows "destruction" wherever it moves, and the source
 * question is left as it was.
 */
package com.beldebex.quiz;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.junit.jupiter.api.Test;

class KwamiQuizQuestionTest {
    @Test
    void shufflingMovesTheOptionsButKeepsTheRightAnswerRight() {
        List<String> options = List.of("creation", "destruction", "memory", "weather");
        KwamiQuizQuestion question = new KwamiQuizQuestion("Which concept is Tikki connected to?", options, 1);
        Set<Integer> positions = new HashSet<>();
        for (long seed = 0; seed < 20; seed++) {
            KwamiQuizQuestion shuffled = question.shuffled(new Random(seed));
            assertEquals(question.prompt(), shuffled.prompt());
            assertEquals(Set.copyOf(options), Set.copyOf(shuffled.options()));
            assertEquals("destruction", shuffled.options().get(shuffled.correctIndex()));
            positions.add(shuffled.correctIndex());
        }
        // Over 20 seeds the right answer must land in at least two positions, so a shuffle that
        // never moves it fails.
        assertTrue(positions.size() > 1);
        // The original keeps its option order and index 1, so shuffled builds a new question.
        assertEquals(options, question.options());
        assertEquals(1, question.correctIndex());
    }
}
