/*
 * Checks the quiz bank's contents: each of twelve kwami ids gets a non-empty list of questions
 * with four different options, an id that is not a kwami gets none, and Plagg's superpower
 * question marks Cataclysm as right.
 */
package com.beldebex.quiz;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.Test;

import net.minecraft.resources.ResourceLocation;

class KwamiQuizBankTest {
    /**
     * Paths under the nastyas_miracle_stones_mod namespace that the bank must cover.
     */
    private static final String[] KWAMIS = {
            "tikki", "plagg", "nooroo", "duusu", "trixx", "pollen",
            "wayzz", "luuna", "mei_shi", "croaak", "sass", "wexx"};

    @Test
    void everyKwamiGetsQuestionsWithFourDistinctOptions() {
        for (String kwami : KWAMIS) {
            List<KwamiQuizQuestion> questions = KwamiQuizBank.questions(
                    new ResourceLocation("nastyas_miracle_stones_mod", kwami));
            assertFalse(questions.isEmpty(), kwami);
            for (KwamiQuizQuestion question : questions) {
                // The set has size 4 only with four different option texts, so a repeated answer
                // fails.
                assertEquals(4, new HashSet<>(question.options()).size(), question.prompt());
            }
        }
        assertTrue(KwamiQuizBank.questions(new ResourceLocation("minecraft", "cow")).isEmpty());
    }

    @Test
    void theMarkedAnswerIsTheRightOne() {
        List<KwamiQuizQuestion> questions = KwamiQuizBank.questions(
                new ResourceLocation("nastyas_miracle_stones_mod", "plagg"));
        KwamiQuizQuestion power = questions.stream()
                .filter(question -> question.prompt().equals("Which superpower belongs to Plagg?"))
                .findFirst().orElseThrow();
        // correctIndex points into options, so that position must hold the answer text.
        assertEquals("Cataclysm", power.options().get(power.correctIndex()));
    }
}
