/*
 * Builds 33 fixed multiple-choice questions for a kwami by filling text templates with that
 * kwami's themed strings. questions looks up a KwamiConcept by the value of kwamiType.m_135815_(),
 * and buildQuestions turns its eleven fields into prompts and options. Each option list puts the
 * correct answer at index 0, followed by three wrong ones. Some wrong answers are literals and
 * some reuse other fields of the same concept. The superpower question takes its wrong answers
 * from the shared SUPERPOWERS list instead.
 */
package com.beldebex.quiz;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public final class KwamiQuizBank {
    /**
     * Pool of wrong answers for the superpower question. Order matters, because wrongPowers keeps
     * the first three entries that differ from the correct one. For Tikki that gives Cataclysm,
     * Mirage and Venom; for Plagg, Lucky Charm, Mirage and Venom. Every superpower named in
     * CONCEPTS is listed here, so the filter drops exactly one entry.
     */
    private static final List<String> SUPERPOWERS = List.of(
            "Lucky Charm",
            "Cataclysm",
            "Mirage",
            "Venom",
            "Shell-ter",
            "Amokization",
            "Akumatization",
            "Dreamwalk",
            "Balance",
            "Change",
            "Second Chance",
            "Web Trap"
    );

    /**
     * Keys are the ids looked up in questions, such as "mei_shi". Map.ofEntries builds an
     * unmodifiable map and throws during class initialization if a key is duplicated. Each
     * constructor call passes its eleven strings in KwamiConcept component order. Swapping two of
     * them still compiles but puts the text into the wrong questions.
     */
    private static final Map<String, KwamiConcept> CONCEPTS = Map.ofEntries(
            Map.entry("tikki", new KwamiConcept(
                    "Tikki",
                    "creation",
                    "bringing something new into being",
                    "destruction",
                    "using Lucky Charm to create an object",
                    "imagination",
                    "creating without thinking about consequences",
                    "maker",
                    "object-making",
                    "Lucky Charm",
                    "creates an object"
            )),
            Map.entry("plagg", new KwamiConcept(
                    "Plagg",
                    "destruction",
                    "destroying or heavily damaging something",
                    "creation",
                    "using Cataclysm to destroy or heavily damage a target",
                    "restraint",
                    "breaking things without purpose",
                    "demolisher",
                    "damage",
                    "Cataclysm",
                    "destroys or inflicts heavy damage"
            )),
            Map.entry("nooroo", new KwamiConcept(
                    "Nooroo",
                    "transmission",
                    "sending messages, energy, or influence across distance",
                    "silence",
                    "using Akumatization to transmit superpowers to someone else",
                    "clarity",
                    "transmitting power to someone who will misuse it",
                    "messenger",
                    "connection",
                    "Akumatization",
                    "bestows, transfers, or transmits superpowers"
            )),
            Map.entry("duusu", new KwamiConcept(
                    "Duusu",
                    "emotion",
                    "feelings powerful enough to shape choices and bonds",
                    "indifference",
                    "using Amokization to turn emotions into a sentimonster",
                    "empathy",
                    "letting raw emotion create harm",
                    "empath",
                    "feeling",
                    "Amokization",
                    "turns someone's emotions into a sentimonster"
            )),
            Map.entry("trixx", new KwamiConcept(
                    "Trixx",
                    "illusion",
                    "appearances that can mislead, hide, or reveal",
                    "plain reality",
                    "using Mirage to produce illusions",
                    "perception",
                    "believing every appearance immediately",
                    "trickster",
                    "misdirection",
                    "Mirage",
                    "produces illusions"
            )),
            Map.entry("pollen", new KwamiConcept(
                    "Pollen",
                    "action",
                    "deciding whether someone or something can act",
                    "unrestricted action",
                    "using Venom to paralyze a target and stop its actions",
                    "control",
                    "limiting someone's actions unfairly",
                    "controller",
                    "motion and stillness",
                    "Venom",
                    "paralyzes someone or something, stopping action"
            )),
            Map.entry("wayzz", new KwamiConcept(
                    "Wayzz",
                    "protection",
                    "shielding people, places, or promises from harm",
                    "exposure",
                    "using Shell-ter to make a protective barrier",
                    "patience",
                    "hiding forever instead of solving the danger",
                    "guardian",
                    "defense",
                    "Shell-ter",
                    "makes a protective barrier"
            )),
            Map.entry("luuna", new KwamiConcept(
                    "Luuna",
                    "dreams",
                    "inner visions, wishes, and imagination during sleep",
                    "wakefulness",
                    "remembering a dream and using it as inspiration",
                    "calm",
                    "escaping reality so completely that nothing gets done",
                    "dreamer",
                    "night",
                    "Dreamwalk",
                    "connects to dreams and inner visions"
            )),
            Map.entry("mei_shi", new KwamiConcept(
                    "Mei Shi",
                    "balance",
                    "keeping strength, wisdom, and choice in harmony",
                    "excess",
                    "solving a conflict without leaning too far to either side",
                    "discipline",
                    "forcing every situation to one extreme",
                    "keeper",
                    "harmony",
                    "Balance",
                    "keeps strength, wisdom, and choice in harmony"
            )),
            Map.entry("croaak", new KwamiConcept(
                    "Croaak",
                    "change",
                    "adapting from one state into another",
                    "stagnation",
                    "growing into a new role when conditions shift",
                    "flexibility",
                    "changing direction so often that nothing is finished",
                    "adapter",
                    "transition",
                    "Change",
                    "adapts one state into another"
            )),
            Map.entry("sass", new KwamiConcept(
                    "Sass",
                    "intuition",
                    "understanding a moment deeply enough to choose wisely",
                    "impulse",
                    "using Second Chance to revisit a moment after learning from it",
                    "patience",
                    "repeating choices without learning from them",
                    "seer",
                    "timing",
                    "Second Chance",
                    "creates a chance to return to a marked moment"
            )),
            Map.entry("wexx", new KwamiConcept(
                    "Wexx",
                    "connection",
                    "linking people, places, and choices together",
                    "isolation",
                    "using Web Trap to bind a target in place",
                    "awareness",
                    "trapping others without understanding the bond",
                    "weaver",
                    "webs",
                    "Web Trap",
                    "binds a target with spider silk"
            ))
    );

    /**
     * Only static members are used, so instances are never created.
     */
    private KwamiQuizBank() {
    }

    /**
     * For a known kwami, a new mutable list is built on every call. For an unknown id the result
     * is the immutable List.of(), and adding to it throws UnsupportedOperationException. A null
     * kwamiType fails when m_135815_ is called on it.
     */
    public static List<KwamiQuizQuestion> questions(ResourceLocation kwamiType) {
        KwamiConcept concept = CONCEPTS.get(kwamiType.m_135815_());
        if (concept == null) {
            return List.of();
        }

        return buildQuestions(concept);
    }

    /**
     * The order of the templates is fixed, so each question keeps the same position in the list
     * for every kwami.
     */
    private static List<KwamiQuizQuestion> buildQuestions(KwamiConcept concept) {
        List<KwamiQuizQuestion> questions = new ArrayList<>();
        // Wrong options may reuse the concept's own fields. For Plagg the choices are destruction,
        // creation, memory and weather, with destruction correct.
        questions.add(question("Which concept is " + concept.name() + " connected to?", concept.concept(), concept.opposite(), "memory", "weather"));
        questions.add(question(concept.name() + " is best described as the Kwami of what?", concept.concept(), "luck", "speed", "stone"));
        // The array from wrongPowers fills the varargs. For Tikki this gives Lucky Charm,
        // Cataclysm, Mirage and Venom.
        questions.add(question("Which superpower belongs to " + concept.name() + "?", concept.superpower(), wrongPowers(concept.superpower())));
        questions.add(question("What does " + concept.superpower() + " do?", concept.superpowerDescription(), "opens any Miracle Box", "turns gold into Essence", "removes every Kwami bond"));
        questions.add(question("Which choice best matches " + concept.concept() + "?", concept.action(), "ignoring every problem", "copying without thought", "waiting forever"));
        // Here opposite is the correct answer, and virtue, symbol and role, which are correct in
        // other questions, act as wrong ones. For Wayzz the choices are exposure, patience,
        // defense and guardian.
        questions.add(question("Which idea works against " + concept.concept() + "?", concept.opposite(), concept.virtue(), concept.symbol(), concept.role()));
        questions.add(question("Which word is closest to " + concept.name() + "'s lesson?", concept.virtue(), concept.risk(), "greed", "noise"));
        questions.add(question("A person honoring " + concept.name() + " would most likely be a...", concept.role(), "thief", "bystander", "rumor"));
        questions.add(question("Which action would " + concept.name() + " probably respect most?", concept.action(), "choosing the easiest answer", "pretending nothing changed", "making a promise and breaking it"));
        // risk is correct here, while action and virtue, the right answers elsewhere, serve as
        // wrong options.
        questions.add(question("What is the danger of using " + concept.concept() + " badly?", concept.risk(), concept.action(), concept.virtue(), "asking for help"));
        questions.add(question("Which symbol fits " + concept.name() + "'s concept best?", concept.symbol(), "dust", "a locked door", "a broken clock"));
        questions.add(question("If someone understands " + concept.concept() + ", what are they paying attention to?", concept.definition(), "only how loud something is", "only what is expensive", "only what is far away"));
        // The correct option is assembled from the concept. For Mei Shi it reads "Use balance with
        // care."
        questions.add(question("Which statement sounds most like " + concept.name() + "?", "Use " + concept.concept() + " with care.", "Power never needs responsibility.", "The first answer is always right.", "Ignore what your choices change."));
        questions.add(question("Which test would suit " + concept.name() + " best?", "A test about " + concept.definition() + ".", "A test about mining bedrock.", "A test about sleeping through danger.", "A test about random guessing."));
        questions.add(question("Which habit helps with " + concept.concept() + "?", concept.virtue(), "carelessness", "panic", "showing off"));
        questions.add(question("Which mistake should someone avoid with " + concept.superpower() + "?", concept.risk(), "thinking before acting", "listening carefully", "accepting help"));
        questions.add(question("Which phrase best fits " + concept.concept() + "?", concept.definition(), "standing still forever", "counting without meaning", "hiding all questions"));
        questions.add(question("When " + concept.name() + " watches a choice, what matters most?", "Whether the choice respects " + concept.concept() + ".", "Whether the choice is the loudest.", "Whether the choice uses gold.", "Whether nobody learns anything."));
        questions.add(question("Which role belongs closest to " + concept.name() + "?", concept.role(), "collector", "stranger", "sleepwalker"));
        // The usual pattern is reversed: opposite is the answer, and the concept itself is offered
        // as a wrong option.
        questions.add(question("Which answer would be least connected to " + concept.name() + "?", concept.opposite(), concept.concept(), concept.symbol(), concept.virtue()));
        questions.add(question("What should guide a holder using " + concept.name() + "'s power?", concept.virtue(), concept.risk(), "impatience", "jealousy"));
        questions.add(question("Which scene shows " + concept.concept() + " in a positive way?", concept.action(), "using power just to prove a point", "walking away from everyone who needs help", "choosing chaos for attention"));
        // Correct and wrong options share the same superpower prefix. For Sass the choice is
        // "Second Chance and intuition" against "Second Chance and impulse".
        questions.add(question("Which pairing is correct?", concept.superpower() + " and " + concept.concept(), concept.superpower() + " and " + concept.opposite(), concept.name() + " and greed", concept.name() + " and weather"));
        questions.add(question("Which word pair belongs together?", concept.name() + " and " + concept.concept(), concept.name() + " and " + concept.opposite(), concept.name() + " and greed", concept.name() + " and boredom"));
        questions.add(question("What kind of question should " + concept.name() + "'s holder ask first?", "How can I use " + concept.concept() + " responsibly?", "How can I make this about me?", "How can I avoid all consequences?", "How can I confuse my allies?"));
        // symbol goes into the prompt and concept is the answer. For Luuna the prompt asks what is
        // closest to night, and the answer is dreams.
        questions.add(question("Which answer is closest to " + concept.symbol() + "?", concept.concept(), "silence", "stone", "fog"));
        questions.add(question("Which value keeps " + concept.concept() + " from becoming harmful?", concept.virtue(), concept.risk(), concept.opposite(), "recklessness"));
        questions.add(question("Which description fits a wise holder of " + concept.name() + "?", "Someone who understands " + concept.definition() + ".", "Someone who never listens.", "Someone who acts only from pride.", "Someone who forgets every promise."));
        // risk is again correct, and all three wrong options come from the concept, including
        // symbol.
        questions.add(question("Which choice would fail " + concept.name() + "'s lesson?", concept.risk(), concept.action(), concept.virtue(), concept.symbol()));
        questions.add(question("What is the heart of " + concept.name() + "'s concept?", concept.concept(), "fame", "metal", "randomness"));
        questions.add(question("Which challenge belongs in " + concept.name() + "'s trial?", "Choosing how to use " + concept.concept() + " without causing harm.", "Counting blocks in a wall.", "Guessing a stranger's favorite color.", "Running in a straight line."));
        questions.add(question("Which answer sounds like a balanced use of " + concept.concept() + "?", concept.action(), concept.risk(), concept.opposite(), "doing nothing forever"));
        // The correct option joins concept and virtue. For Croaak it reads "change needs
        // flexibility.", with no capital at the start because the field is lowercase.
        questions.add(question("What should the holder remember after passing " + concept.name() + "'s test?", concept.concept() + " needs " + concept.virtue() + ".", concept.opposite() + " is always better.", "Consequences do not matter.", "Every problem has the same answer."));
        return questions;
    }

    /**
     * Streams SUPERPOWERS in list order, drops only an exact, case-sensitive match of correct, and
     * keeps at most three of the rest. A name missing from the list would exclude nothing, and the
     * first three entries would be used.
     */
    private static String[] wrongPowers(String correct) {
        return SUPERPOWERS.stream()
                .filter(power -> !power.equals(correct))
                .limit(3)
                .toArray(String[]::new);
    }

    /**
     * Puts correct first, so the answer index is always 0, and keeps wrongOptions in the order
     * given after it. List.copyOf returns an unmodifiable list and throws NullPointerException if
     * any option is null. All 33 calls pass three wrong options, giving four choices each.
     */
    private static KwamiQuizQuestion question(String prompt, String correct, String... wrongOptions) {
        List<String> options = new ArrayList<>();
        options.add(correct);
        Collections.addAll(options, wrongOptions);
        return new KwamiQuizQuestion(prompt, List.copyOf(options), 0);
    }

    /**
     * One row of quiz text per kwami, where name is the display name shown in prompts. superpower
     * must match a SUPERPOWERS entry exactly for wrongPowers to leave it out of the wrong answers.
     */
    private record KwamiConcept(
            String name,
            String concept,
            String definition,
            String opposite,
            String action,
            String virtue,
            String risk,
            String role,
            String symbol,
            String superpower,
            String superpowerDescription
    ) {
    }
}
