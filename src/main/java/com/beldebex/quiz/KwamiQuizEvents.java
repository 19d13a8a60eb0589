/*
 * Runs a ten-question multiple-choice quiz about one kwami type, on the server, per player.
 * startQuiz checks in turn the cooldown, a full bond, the matching kwagatama in the inventory, a
 * matching kwami nearby and a bank of at least ten questions. It then stores a shuffled
 * QuizSession in the in-memory SESSIONS map, keyed by player UUID, and sends the first question
 * through KwamiBondNetwork. Each answerQuiz call for the same type either ends the session with a
 * cooldown written to the player's persistent data, or advances; ten correct answers end it with
 * the ancient kwagatama as reward. Logout and server stop drop sessions but not cooldowns.
 */
package com.beldebex.quiz;

import com.beldebex.BeldeBex;
import com.beldebex.bond.KwamiBond;
import com.beldebex.bond.KwamiBondNetwork;
import com.beldebex.bond.KwamiBondProvider;
import com.beldebex.registry.BeldeBexTags;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "kwami_plus")
public final class KwamiQuizEvents {
    /**
     * Number of questions asked per session; startQuiz refuses to begin when the bank for a type
     * holds fewer, and the client is sent this as the total.
     */
    private static final int QUESTION_COUNT = 10;
    /**
     * Cooldown after a failed quiz, stored as an absolute expiry tick; at 1200 ticks per minute
     * this is 20 minutes.
     */
    private static final int COOLDOWN_TICKS = 24_000;
    /**
     * Added to each side of the player's bounding box when searching, so the box reaches 8 blocks
     * beyond the player in every direction.
     */
    private static final double KWAMI_SEARCH_RADIUS = 8.0D;
    /**
     * Key in the player's persistent data of a compound that maps each normalized kwami type
     * string to the tick its cooldown ends.
     */
    private static final String COOLDOWNS_KEY = "BeldeBexAncientQuizCooldowns";
    /**
     * Active sessions by player UUID, held only in memory; at most one per player, and a
     * successful start for another type replaces the old one.
     */
    private static final Map<UUID, QuizSession> SESSIONS = new HashMap<>();

    private KwamiQuizEvents() {
    }

    /**
     * The checks run in a fixed order and the first failing one sends its message and returns,
     * leaving any existing session for another type untouched; only when all pass is a new session
     * stored.
     */
    public static void startQuiz(ServerPlayer player, ResourceLocation kwamiType) {
        ResourceLocation normalizedType = KwamiBond.normalizeKwamiType(kwamiType);
        QuizSession existingSession = SESSIONS.get(player.m_20148_());
        // Asking again for the same type resumes at the current question without rechecking
        // cooldown or requirements, so an open quiz is never reshuffled.
        if (existingSession != null && existingSession.kwamiType().equals(normalizedType)) {
            sendCurrentQuestion(player, existingSession);
            return;
        }
        long remainingTicks = cooldownRemainingTicks(player, normalizedType);
        // For example 1 or 1200 remaining ticks show 1 minute, and 1201 shows 2.
        if (remainingTicks > 0) {
            // Round up to whole minutes (1200 ticks each), showing at least one
            long remainingMinutes = Math.max(1L, (remainingTicks + 1_199L) / 1_200L);
            player.m_213846_(Component.m_237110_("message.kwami_plus.quiz.cooldown", remainingMinutes));
            return;
        }
        if (!hasAllyBond(player, normalizedType)) {
            player.m_213846_(Component.m_237115_("message.kwami_plus.quiz.no_ally"));
            return;
        }
        if (!playerHasItem(player, kwagatamaFor(normalizedType))) {
            player.m_213846_(Component.m_237115_("message.kwami_plus.quiz.no_kwagatama"));
            return;
        }
        if (!hasMatchingKwamiNearby(player, normalizedType)) {
            player.m_213846_(Component.m_237115_("message.kwami_plus.quiz.no_kwami"));
            return;
        }

        List<KwamiQuizQuestion> questions = KwamiQuizBank.questions(normalizedType);
        if (questions.size() < QUESTION_COUNT) {
            player.m_213846_(Component.m_237115_("message.kwami_plus.quiz.no_questions"));
            return;
        }

        // Seeded from the current game tick XOR the low half of the player's UUID; the same Random
        // then drives the question order first and every option shuffle after it, in that
        // sequence.
        Random random = new Random(player.m_284548_().m_46467_() ^ player.m_20148_().getLeastSignificantBits());
        List<Integer> questionOrder = new ArrayList<>();
        for (int questionIndex = 0; questionIndex < questions.size(); questionIndex++) {
            questionOrder.add(questionIndex);
        }
        // Shuffling all indices and taking the first QUESTION_COUNT picks ten distinct questions;
        // with a bank of 15, five indices go unused.
        Collections.shuffle(questionOrder, random);

        // Every question gets its options shuffled, so the chosen indices can point into this list
        // directly.
        List<KwamiQuizQuestion> sessionQuestions = new ArrayList<>(questions.size());
        for (KwamiQuizQuestion question : questions) {
            sessionQuestions.add(question.shuffled(random));
        }

        QuizSession session = new QuizSession(normalizedType, sessionQuestions, questionOrder.subList(0, QUESTION_COUNT));
        SESSIONS.put(player.m_20148_(), session);
        sendCurrentQuestion(player, session);
    }

    /**
     * selectedOption is a position in the shuffled options that were sent; any value other than
     * the stored correct index, including one out of range, counts as wrong.
     */
    public static void answerQuiz(ServerPlayer player, ResourceLocation kwamiType, int selectedOption) {
        ResourceLocation normalizedType = KwamiBond.normalizeKwamiType(kwamiType);
        QuizSession session = SESSIONS.get(player.m_20148_());
        // A missing session, or one for another type, also closes the client screen so it does not
        // wait for a question that will not come.
        if (session == null || !session.kwamiType().equals(normalizedType)) {
            player.m_213846_(Component.m_237115_("message.kwami_plus.quiz.no_active"));
            KwamiBondNetwork.closeKwamiQuiz(player);
            return;
        }

        KwamiQuizQuestion question = session.currentQuestion();
        if (selectedOption != question.correctIndex()) {
            // Failing sets the cooldown and drops the session, so the next start draws a fresh
            // selection and order.
            setCooldown(player, normalizedType);
            SESSIONS.remove(player.m_20148_());
            player.m_213846_(Component.m_237115_("message.kwami_plus.quiz.failed"));
            KwamiBondNetwork.closeKwamiQuiz(player);
            return;
        }

        // The index advances before the finished check, so after the tenth correct answer it
        // reaches 10 and the reward branch runs.
        session.nextQuestion();
        if (!session.finished()) {
            sendCurrentQuestion(player, session);
            return;
        }

        // The session is removed before the reward is given, so a repeated answer afterwards hits
        // the no-active branch instead of granting a second item.
        SESSIONS.remove(player.m_20148_());
        Item ancient = ancientKwagatamaFor(normalizedType);
        ItemStack reward = new ItemStack(ancient);
        // Read before the inventory takes the stack, which leaves it empty.
        Component rewardName = reward.m_41786_();
        // If the inventory add reports false, the stack goes to the player's drop call instead.
        if (!player.m_150109_().m_36054_(reward)) {
            player.m_36176_(reward, false);
        }
        player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_12275_, SoundSource.PLAYERS, 0.7F, 1.4F);
        player.m_213846_(Component.m_237110_("message.kwami_plus.quiz.passed", rewardName));
        KwamiBondNetwork.closeKwamiQuiz(player);
    }

    @SubscribeEvent
    public static void clearSession(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            SESSIONS.remove(player.m_20148_());
        }
    }

    @SubscribeEvent
    public static void clearAllSessions(ServerStoppingEvent event) {
        // Empties the static map so no session carries over into a later server run in the same
        // process.
        SESSIONS.clear();
    }

    /**
     * Sends the current question with its 1-based number and the fixed total; options are already
     * shuffled, so the client only returns a position.
     */
    private static void sendCurrentQuestion(ServerPlayer player, QuizSession session) {
        KwamiQuizQuestion question = session.currentQuestion();
        KwamiBondNetwork.openKwamiQuiz(
                player,
                session.kwamiType(),
                displayName(session.kwamiType()),
                session.questionNumber(),
                QUESTION_COUNT,
                question.prompt(),
                question.options()
        );
    }

    /**
     * Needs the bond for this type at 100 percent or more; no capability or no bond entry for the
     * type yields false.
     */
    private static boolean hasAllyBond(ServerPlayer player, ResourceLocation kwamiType) {
        return player.getCapability(KwamiBondProvider.KWAMI_BOND)
                .map(bond -> bond.getBond(kwamiType)
                        .map(current -> current.percent() >= 100)
                        .orElse(false))
                .orElse(false);
    }

    /**
     * Scans the inventory's stack list, then checks one further stack, matching by item type only,
     * so any count passes.
     */
    private static boolean playerHasItem(ServerPlayer player, Item item) {
        for (ItemStack stack : player.m_150109_().f_35974_) {
            if (stack.m_150930_(item)) {
                return true;
            }
        }
        return player.m_21206_().m_150930_(item);
    }

    private static boolean hasMatchingKwamiNearby(ServerPlayer player, ResourceLocation kwamiType) {
        ServerLevel level = player.m_284548_();
        // True when at least one living entity in the box is a supported kwami whose normalized
        // registry key equals the requested type.
        return !level.m_6443_(
                LivingEntity.class,
                player.m_20191_().m_82400_(KWAMI_SEARCH_RADIUS),
                entity -> BeldeBexTags.isSupportedKwami(entity.m_6095_()) && kwamiType.equals(normalizedEntityType(entity))
        ).isEmpty();
    }

    /**
     * An unregistered entity type gives null, which never equals the requested type in the filter
     * above.
     */
    private static ResourceLocation normalizedEntityType(LivingEntity entity) {
        ResourceLocation entityType = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
        return entityType == null ? null : KwamiBond.normalizeKwamiType(entityType);
    }

    /**
     * A type with no stored entry reads as expiry 0, and past expiries clamp to 0, so both mean no
     * cooldown.
     */
    private static long cooldownRemainingTicks(ServerPlayer player, ResourceLocation kwamiType) {
        long now = player.m_284548_().m_46467_();
        CompoundTag cooldowns = cooldowns(player);
        long expiresAt = cooldowns.m_128454_(kwamiType.toString());
        return Math.max(0L, expiresAt - now);
    }

    /**
     * The compound is put back under COOLDOWNS_KEY because the read can return a fresh tag not yet
     * attached to the persistent data.
     */
    private static void setCooldown(ServerPlayer player, ResourceLocation kwamiType) {
        CompoundTag cooldowns = cooldowns(player);
        cooldowns.m_128356_(kwamiType.toString(), player.m_284548_().m_46467_() + COOLDOWN_TICKS);
        player.getPersistentData().m_128365_(COOLDOWNS_KEY, cooldowns);
    }

    private static CompoundTag cooldowns(ServerPlayer player) {
        return player.getPersistentData().m_128469_(COOLDOWNS_KEY);
    }

    /**
     * Name sent to the client; any path not listed is shown as it stands.
     */
    private static String displayName(ResourceLocation kwamiType) {
        return switch (kwamiType.m_135815_()) {
            case "tikki" -> "Tikki";
            case "plagg" -> "Plagg";
            case "nooroo" -> "Nooroo";
            case "duusu" -> "Duusu";
            case "trixx" -> "Trixx";
            case "pollen" -> "Pollen";
            case "wayzz" -> "Wayzz";
            case "luuna" -> "Luuna";
            case "mei_shi" -> "Mei Shi";
            case "croaak" -> "Croaak";
            case "sass" -> "Sass";
            case "wexx" -> "Wexx";
            default -> kwamiType.m_135815_();
        };
    }

    /**
     * Item the player must carry to start; an unlisted type falls back to the plain kwagatama.
     */
    private static Item kwagatamaFor(ResourceLocation kwamiType) {
        return switch (kwamiType.m_135815_()) {
            case "tikki" -> BeldeBex.TIKKI_KWAGATAMA.get();
            case "plagg" -> BeldeBex.PLAGG_KWAGATAMA.get();
            case "nooroo" -> BeldeBex.NOOROO_KWAGATAMA.get();
            case "duusu" -> BeldeBex.DUUSU_KWAGATAMA.get();
            case "trixx" -> BeldeBex.TRIXX_KWAGATAMA.get();
            case "pollen" -> BeldeBex.POLLEN_KWAGATAMA.get();
            case "wayzz" -> BeldeBex.WAYZZ_KWAGATAMA.get();
            case "luuna" -> BeldeBex.LUUNA_KWAGATAMA.get();
            case "mei_shi" -> BeldeBex.MEI_SHI_KWAGATAMA.get();
            case "croaak" -> BeldeBex.CROAAK_KWAGATAMA.get();
            case "sass" -> BeldeBex.SASS_KWAGATAMA.get();
            case "wexx" -> BeldeBex.WEXX_KWAGATAMA.get();
            default -> BeldeBex.KWAGATAMA.get();
        };
    }

    /**
     * Reward for passing; an unlisted type also gets the plain kwagatama.
     */
    private static Item ancientKwagatamaFor(ResourceLocation kwamiType) {
        return switch (kwamiType.m_135815_()) {
            case "tikki" -> BeldeBex.ANCIENT_TIKKI_KWAGATAMA.get();
            case "plagg" -> BeldeBex.ANCIENT_PLAGG_KWAGATAMA.get();
            case "nooroo" -> BeldeBex.ANCIENT_NOOROO_KWAGATAMA.get();
            case "duusu" -> BeldeBex.ANCIENT_DUUSU_KWAGATAMA.get();
            case "trixx" -> BeldeBex.ANCIENT_TRIXX_KWAGATAMA.get();
            case "pollen" -> BeldeBex.ANCIENT_POLLEN_KWAGATAMA.get();
            case "wayzz" -> BeldeBex.ANCIENT_WAYZZ_KWAGATAMA.get();
            case "luuna" -> BeldeBex.ANCIENT_LUUNA_KWAGATAMA.get();
            case "mei_shi" -> BeldeBex.ANCIENT_MEI_SHI_KWAGATAMA.get();
            case "croaak" -> BeldeBex.ANCIENT_CROAAK_KWAGATAMA.get();
            case "sass" -> BeldeBex.ANCIENT_SASS_KWAGATAMA.get();
            case "wexx" -> BeldeBex.ANCIENT_WEXX_KWAGATAMA.get();
            default -> BeldeBex.KWAGATAMA.get();
        };
    }

    /**
     * One player's progress through one quiz: questionOrder holds the chosen indices into
     * questions, and currentIndex counts correct answers so far, from 0 up to the order's size.
     */
    private static final class QuizSession {
        private final ResourceLocation kwamiType;
        private final List<KwamiQuizQuestion> questions;
        private final List<Integer> questionOrder;
        private int currentIndex;

        private QuizSession(ResourceLocation kwamiType, List<KwamiQuizQuestion> questions, List<Integer> questionOrder) {
            this.kwamiType = kwamiType;
            // Copying detaches the order from the subList view of the shuffled index list and
            // makes both lists unmodifiable.
            this.questions = List.copyOf(questions);
            this.questionOrder = List.copyOf(questionOrder);
        }

        private ResourceLocation kwamiType() {
            return kwamiType;
        }

        /**
         * One-based for display: index 0 is shown as question 1.
         */
        private int questionNumber() {
            return currentIndex + 1;
        }

        private KwamiQuizQuestion currentQuestion() {
            return questions.get(questionOrder.get(currentIndex));
        }

        private void nextQuestion() {
            currentIndex++;
        }

        private boolean finished() {
            // Once this is true the index equals the size, and currentQuestion must not be called
            // again.
            return currentIndex >= questionOrder.size();
        }
    }
}
