/*
 * Plays the kwami test through the console. A helper raises Tikki to a full bond by feeding
 * essence until it hands over its kwagatama; the kwagatama menu's Kwami Test button then starts
 * the quiz, and answers are clicked by their text. The right answer comes from reading the last
 * prompt in the output and looking it up in KwamiQuizBank. Tests cover a full pass, the
 * wrong-answer cooldown, refusals and logout.
 */
package com.beldebex.quiz;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beldebex.BeldeBex;
import com.beldebex.Game;
import com.beldebex.bond.KwamiBondNetwork;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;

class KwamiQuizJobsTest {
    private static final ResourceLocation TIKKI = new ResourceLocation("nastyas_miracle_stones_mod", "tikki");
    /**
     * Captures the question number and prompt from a printed question packet; the lazy group stops
     * at the first ", options=[" so the options stay out of the prompt, and only packets reporting
     * ten questions match.
     */
    private static final Pattern QUESTION = Pattern.compile("questionNumber=(\\d+), totalQuestions=10, prompt=(.*?), options=\\[");

    private static int summoned(String out) {
        return Game.summoned(out, null);
    }

    private static int slotOf(Item item) {
        Inventory inventory = Game.player("Dev").m_150109_();
        // Scans hotbar indices 0 to 8 only; -1 means not found there, which tests also use as an
        // absence check.
        for (int slot = 0; slot < 9; slot++) {
            if (inventory.m_8020_(slot).m_150930_(item)) {
                return slot;
            }
        }
        return -1;
    }

    /** A new world where Dev wears the ladybug miraculous and has fed Tikki essence up to the kwagatama; Tikki's id. */
    private static int tikkiAtFullBond() {
        Game.newWorld();
        int tikki = summoned(Game.play("/give @s kwami_plus:kwami_essence 64",
                "/give @s nastyas_miracle_stones_mod:ladybug_miraculous_red", "select 2", "wear",
                "/summon nastyas_miracle_stones_mod:tikki 2 64 2", "select 1"));
        String fed = "";
        // One essence per use and tick, at most 40 times, stopping as soon as the kwagatama
        // message appears; the assertion below fails if 40 feeds were not enough.
        for (int feed = 0; feed < 40 && !fed.contains("gave you its Kwagatama"); feed++) {
            fed = Game.play("use entity " + tikki, "tick");
        }
        assertTrue(fed.contains("Tikki trusts you completely and gave you its Kwagatama!"), fed);
        return tikki;
    }

    /** Uses the kwagatama on its kwami, which opens the kwagatama menu. */
    private static String openMenu(int kwami, Item kwagatama) {
        return Game.play("select " + slotOf(kwagatama), "use entity " + kwami, "tick");
    }

    /** Opens the kwagatama menu on Tikki and presses its test button. */
    private static String startTest(int tikki) {
        return openMenu(tikki, BeldeBex.TIKKI_KWAGATAMA.get()) + Game.play("click Kwami Test", "tick");
    }

    /** The right (or a wrong) option of the last question asked in out. */
    private static String option(String out, boolean right) {
        Matcher asked = QUESTION.matcher(out);
        String prompt = null;
        // Keeps the last match, so the newest question in out is the one answered.
        while (asked.find()) {
            prompt = asked.group(2);
        }
        // Matching is by prompt and clicking by option text, so screen order does not matter; a
        // wrong option is the first one differing from the correct text.
        for (KwamiQuizQuestion question : KwamiQuizBank.questions(TIKKI)) {
            if (question.prompt().equals(prompt)) {
                String correct = question.options().get(question.correctIndex());
                return right ? correct : question.options().stream().filter(o -> !o.equals(correct)).findFirst().orElseThrow();
            }
        }
        // Also reached when out held no question, since a null prompt equals no bank prompt.
        throw new AssertionError("no question asked in " + out);
    }

    private static String answer(String out, boolean right) {
        return Game.play("click " + option(out, right), "tick");
    }

    @Test
    void tenRightAnswersFromTheKwagatamaMenuGiveTheAncientKwagatama() {
        int tikki = tikkiAtFullBond();
        String out = startTest(tikki);
        assertTrue(out.contains("[packet to server] StartKwamiQuizPacket[kwamiType=nastyas_miracle_stones_mod:tikki]"), out);
        assertTrue(out.contains("[screen] Kwami Test"), out);
        assertTrue(Game.play("screen").contains("text @165,44: Question 1 of 10"));
        Set<String> prompts = new HashSet<>();
        // The number must count up from 1, and ten distinct prompts collected means no question
        // repeated.
        for (int number = 1; number <= 10; number++) {
            Matcher asked = QUESTION.matcher(out);
            assertTrue(asked.find(), out);
            assertEquals(number, Integer.parseInt(asked.group(1)));
            prompts.add(asked.group(2));
            out = answer(out, true);
            // Reopening the test mid-way sends the same question again: progress is kept.
            if (number == 2) {
                // With question 2 answered, escaping and reopening must resume at question 3.
                out = Game.play("esc") + startTest(tikki);
                assertTrue(out.contains("questionNumber=3,"), out);
            }
        }
        assertEquals(10, prompts.size());
        assertTrue(out.contains("[to Dev] You passed the test and earned Ancient Tikki Kwagatama!"), out);
        assertTrue(out.contains("[packet to Dev] CloseKwamiQuizPacket[]\n[screen] closed"), out);
        assertTrue(slotOf(BeldeBex.ANCIENT_TIKKI_KWAGATAMA.get()) >= 0);
    }

    @Test
    void aWrongAnswerEndsTheTestAndTheKwamiWaitsADay() {
        int tikki = tikkiAtFullBond();
        // Question 1 is answered right, then a wrong option is picked for question 2.
        String wrong = option(answer(startTest(tikki), true), false);
        // Only the first click on a question's screen is sent.
        String out = Game.play("click " + wrong, "click " + wrong, "tick");
        // With limit -1 trailing empty parts are kept, so the part count minus one is the number
        // of answer packets.
        assertEquals(1, out.split("AnswerKwamiQuizPacket", -1).length - 1, out);
        assertTrue(out.contains("[to Dev] Wrong answer! The test is over. Try again in a day.\n[packet to Dev] CloseKwamiQuizPacket[]\n[screen] closed"), out);
        assertEquals(-1, slotOf(BeldeBex.ANCIENT_TIKKI_KWAGATAMA.get()));

        out = startTest(tikki);
        // A day of 24000 ticks at 20 per second is 1200 seconds, shown as 20 min.
        assertTrue(out.contains("[to Dev] This kwami needs a break. Try the test again in 20 min."), out);
        assertFalse(out.contains("OpenKwamiQuizPacket"), out);
        out = Game.play("tick 23000", "click Kwami Test", "tick");
        // About 1000 ticks, some 50 seconds, remain and still show as 1 min; the next 1000 ticks
        // end the cooldown.
        assertTrue(out.contains("Try the test again in 1 min."), out);
        out = Game.play("tick 1000", "click Kwami Test", "tick");
        assertTrue(out.contains("questionNumber=1,"), out);
    }

    @Test
    void theTestIsRefusedBelowFullBondWithoutTheKwagatamaOrAwayFromTheKwami() {
        int tikki = tikkiAtFullBond();
        // Plagg has no bond with Dev: his kwagatama (stamped on him) opens the menu, but the test is refused.
        int plagg = summoned(Game.play("/give @s kwami_plus:plagg_kwagatama", "/summon nastyas_miracle_stones_mod:plagg -2 64 2"));
        String out = openMenu(plagg, BeldeBex.PLAGG_KWAGATAMA.get()) + Game.play("click Kwami Test", "tick");
        assertTrue(out.contains("[to Dev] You need a 100% bond with this kwami to take the test."), out);

        // With Tikki back at full bond, Dev moves to 20 64 0, about 18 blocks from Tikki at 2 64
        // 2, before pressing the button.
        out = Game.play("esc") + openMenu(tikki, BeldeBex.TIKKI_KWAGATAMA.get())
                + Game.play("/tp @s 20 64 0", "click Kwami Test", "tick");
        assertTrue(out.contains("[to Dev] The kwami must be nearby to take the test."), out);

        // Back by Tikki, dropping the selected kwagatama leaves the menu open without its item.
        out = Game.play("/tp @s 0 64 0", "drop", "click Kwami Test", "tick");
        assertTrue(out.contains("[to Dev] You need this kwami's Kwagatama to take the test."), out);
        assertFalse(out.contains("OpenKwamiQuizPacket"), out);
    }

    @Test
    void aTestInProgressEndsOnLogout() {
        int tikki = tikkiAtFullBond();
        answer(answer(startTest(tikki), true), true);
        String out = Game.play("leave Dev", "join Dev", "as Dev");
        // Sends an answer for Tikki through the network call directly, after the relog has ended
        // the test.
        KwamiBondNetwork.sendKwamiQuizAnswer(TIKKI, 0);
        out += Game.play("tick");
        assertTrue(out.contains("[to Dev] You have no test in progress.\n[packet to Dev] CloseKwamiQuizPacket[]"), out);
        // No cooldown either: the test starts again from its first question.
        out = startTest(tikki);
        assertTrue(out.contains("questionNumber=1,"), out);
    }
}
