/*
 * Turns a Kwami type id, a bond percentage and a player's chat text into canned Kwami dialogue.
 * reply trims the text, sorts it into a Category through an ordered run of keyword checks, maps
 * the percentage to a BondTier, fetches that Kwami's list of lines for the category, and picks one
 * line with a hash that stays fixed for the same player, Kwami and prompt within one time bucket.
 * Only "tikki" and "plagg" have line lists; every other id gets a fallback sentence. displayName,
 * concept and bondLabel supply plain labels. All members are static and keep no mutable state, so
 * calls can come in any order.
 */
package com.beldebex.conversation;

import com.beldebex.bond.KwamiBond;

import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/**
 * Static-only holder for the conversation tables; the private constructor below keeps it from
 * being instantiated.
 */
public final class KwamiConversationEngine {
    /**
     * Master switch read only by canTalkTo; reply and openingLine do not check it, so callers must
     * consult canTalkTo themselves before offering a conversation.
     */
    public static final boolean CONVERSATION_ENABLED = false;
    /**
     * Matched against the m_135815_ value of the normalized id, so the entries must be lower-case
     * and written exactly as the switch labels below.
     */
    public static final Set<String> TALKATIVE_KWAMIS = Set.of("tikki", "plagg");

    private KwamiConversationEngine() {
    }

    /**
     * Because && short-circuits, the id is not normalized at all while CONVERSATION_ENABLED is
     * false; once it is true, the result depends on membership in TALKATIVE_KWAMIS.
     */
    public static boolean canTalkTo(ResourceLocation kwamiType) {
        return CONVERSATION_ENABLED
            && TALKATIVE_KWAMIS.contains(KwamiBond.normalizeKwamiType(kwamiType).m_135815_());
    }

    /**
     * Maps each of the twelve known ids to a capitalised name, for example "mei_shi" to "Mei Shi".
     * Any other value falls back to "Kwami". openingLine and reply use this for the Kwamis that
     * have no dialogue tables.
     */
    public static String displayName(ResourceLocation kwamiType) {
        return switch (KwamiBond.normalizeKwamiType(kwamiType).m_135815_()) {
            case "tikki" -> "Tikki";
            case "plagg" -> "Plagg";
            case "trixx" -> "Trixx";
            case "wayzz" -> "Wayzz";
            case "nooroo" -> "Nooroo";
            case "duusu" -> "Duusu";
            case "pollen" -> "Pollen";
            case "sass" -> "Sass";
            case "luuna" -> "Luuna";
            case "mei_shi" -> "Mei Shi";
            case "croaak" -> "Croaak";
            case "wexx" -> "Wexx";
            default -> "Kwami";
        };
    }

    /**
     * Uses the same twelve keys as displayName, with "Mystery" as the fallback; adding a Kwami
     * means adding a case to both switches.
     */
    public static String concept(ResourceLocation kwamiType) {
        return switch (KwamiBond.normalizeKwamiType(kwamiType).m_135815_()) {
            case "tikki" -> "Creation";
            case "plagg" -> "Destruction";
            case "trixx" -> "Illusion";
            case "wayzz" -> "Protection";
            case "nooroo" -> "Transmission";
            case "duusu" -> "Emotion";
            case "pollen" -> "Action";
            case "sass" -> "Intuition";
            case "luuna" -> "Loyalty";
            case "mei_shi" -> "Spirit";
            case "croaak" -> "Adaptation";
            case "wexx" -> "Connection";
            default -> "Mystery";
        };
    }

    /**
     * Its thresholds must stay the same as BondTier.fromPercent, or the label shown would disagree
     * with the tier used to choose dialogue. Each bound is inclusive: 74 gives "Trusted Holder"
     * and 75 gives "True Partner". Any value of 100 or more, such as 150, gives "Kwagatama Bond",
     * and a negative value gives "Stranger".
     */
    public static String bondLabel(int percent) {
        if (percent >= 100) {
            return "Kwagatama Bond";
        }
        if (percent >= 75) {
            return "True Partner";
        }
        if (percent >= 50) {
            return "Trusted Holder";
        }
        if (percent >= 25) {
            return "Holder";
        }
        return "Stranger";
    }

    public static String openingLine(ResourceLocation kwamiType, int bondPercent) {
        // Normalizing before the switch lets any id form accepted by KwamiBond select the same
        // dialogue as its canonical id.
        String path = KwamiBond.normalizeKwamiType(kwamiType).m_135815_();
        BondTier tier = BondTier.fromPercent(bondPercent);

        // Each inner switch on tier lists all five constants with no default, so adding a BondTier
        // constant stops this from compiling until every talkative Kwami has a line for it.
        return switch (path) {
            case "tikki" -> switch (tier) {
                case STRANGER -> "Hello. I am Tikki, Kwami of Creation. Start small, and make each choice with care.";
                case HOLDER -> "Hi! Creation works best when you know what you want to make before you begin.";
                case TRUSTED_HOLDER -> "Let's make something useful together. Tell me what you are trying to build.";
                case TRUE_PARTNER -> "I trust your hands. Creation is easier when your heart knows what it wants.";
                case KWAGATAMA_BOND -> "My Kwagatama means I believe in you. Let's create something worthy of that trust.";
            };
            case "plagg" -> switch (tier) {
                case STRANGER -> "Yeah, yeah. I'm Plagg, Kwami of Destruction. Try not to break anything important yet.";
                case HOLDER -> "Fine, holder. Ask your question. If it involves cheese, I am suddenly very focused.";
                case TRUSTED_HOLDER -> "All right, I trust you a little. Let's destroy the problem, not the whole room.";
                case TRUE_PARTNER -> "You ask, I grumble, we solve it. That's teamwork, apparently.";
                case KWAGATAMA_BOND -> "Kwagatama bond, huh? Fine. You get my best advice, and maybe less complaining.";
            };
            // Every other id gets a single line that ignores the bond tier.
            default -> displayName(kwamiType) + " watches you quietly. Their full conversation style will be added in a later update.";
        };
    }

    /**
     * Returns one line for the given chat message. A null or blank message is answered before the
     * player, the Kwami id or the bond is looked at.
     */
    public static String reply(ServerPlayer player, ResourceLocation kwamiType, int bondPercent, String message) {
        // Trimming first means surrounding whitespace changes neither the category nor the hash
        // key. The isBlank check then catches inputs that are empty or made only of other
        // whitespace characters that trim leaves behind.
        String prompt = message == null ? "" : message.trim();
        if (prompt.isBlank()) {
            return "Say that again, but with actual words this time.";
        }

        // Normalized once and reused for the table lookup, the fallback name and the hash, so all
        // three agree on which Kwami is speaking.
        ResourceLocation normalized = KwamiBond.normalizeKwamiType(kwamiType);
        // Receives the trimmed text in its original case; detect lower-cases it itself.
        Category category = Category.detect(prompt);
        BondTier tier = BondTier.fromPercent(bondPercent);
        List<String> responses = responses(normalized.m_135815_(), category, tier, player);

        // Only the two talkative Kwamis produce non-empty lists. Returning here also keeps
        // floorMod below from being called with a divisor of zero, which would throw
        // ArithmeticException.
        if (responses.isEmpty()) {
            return displayName(normalized) + " is still finding the right words for that. Try asking Tikki or Plagg for now.";
        }

        // Stable pick per player and prompt that shifts every 80 game ticks
        int index = Math.floorMod(Objects.hash(normalized, player.m_20148_(), prompt.toLowerCase(Locale.ROOT),
            player.m_9236_().m_46467_() / 80L), responses.size());
        // floorMod keeps the index inside 0 to size - 1 even when Objects.hash is negative: a hash
        // of -7 with 3 lines gives index 2, where % would give -1. Since the prompt is lower-cased
        // for hashing, "Hello" and "hello" from the same player in the same bucket get the same
        // line.
        return responses.get(index);
    }

    /**
     * Dispatches on the normalized m_135815_ string; any key not listed yields an empty list,
     * which reply handles.
     */
    private static List<String> responses(String kwamiPath, Category category, BondTier tier, ServerPlayer player) {
        return switch (kwamiPath) {
            case "tikki" -> tikkiResponses(category, tier, player);
            case "plagg" -> plaggResponses(category, tier, player);
            default -> List.of();
        };
    }

    /**
     * The switch covers every Category constant, so a new category must be given lines here and in
     * plaggResponses before the code compiles. Each list holds three lines, or five for
     * GENERIC_UNKNOWN. The tier only swaps the wording of one entry and never the list length, so
     * the set of possible indices does not depend on the bond.
     */
    private static List<String> tikkiResponses(Category category, BondTier tier, ServerPlayer player) {
        return switch (category) {
            // isClose is true from TRUSTED_HOLDER upward, that is, for a bond of 50 or more.
            case GREETING -> List.of(
                "Hi! I am here.",
                tier.isClose() ? "Hi. It is good to hear your voice." : "Hello. I am listening.",
                "Hello! What is on your mind?"
            );
            case HOW_ARE_YOU -> List.of(
                "I am doing well, thank you. How are you?",
                "I feel hopeful today. Creation always begins with a small possibility.",
                tier.isClose() ? "Better now that we are talking. How are you feeling?" : "I am all right. How are you?"
            );
            case PLAYER_GOOD -> List.of(
                "I am glad. Hold onto that feeling and make something good with it.",
                "That is wonderful. I am doing well too.",
                tier.isClose() ? "Good. I like knowing you are okay." : "I am glad to hear that."
            );
            case PLAYER_BAD -> List.of(
                "I am sorry. Do you want advice, or do you just want me to stay with you for a moment?",
                "Bad moments do not have to become the whole day. We can make the next part gentler.",
                tier.isClose() ? "I am here. We can take it one small step at a time." : "That sounds hard. Be gentle with yourself."
            );
            // List.of builds all three strings eagerly, so weatherDescription reads the world
            // three times even though only one line is returned.
            case WEATHER -> List.of(
                "Right now the world looks " + weatherDescription(player) + ". That is good to know before you build, because light changes how every block feels.",
                "From here, today seems " + weatherDescription(player) + ". If you are building, start with the roof and windows so the space works in any weather.",
                "It is " + weatherDescription(player) + " around us. Creation begins by noticing what the world is already doing."
            );
            case THANKS -> List.of(
                "You are welcome.",
                "Of course. I am happy to help.",
                tier.isClose() ? "Always." : "Any time."
            );
            case GOODBYE -> List.of(
                "Bye for now. Come back when you want to talk.",
                "Take care of yourself.",
                tier.isClose() ? "I will be here when you need me." : "Goodbye, holder."
            );
            case AGREE -> List.of("Exactly.", "I think so too.", "Then we understand each other.");
            case DISAGREE -> List.of(
                "That is fair. We can look at it another way.",
                "Maybe I misunderstood. Tell me what you mean.",
                "All right. Let us reshape the idea."
            );
            case WHERE_ARE_YOU -> List.of(
                "Right here with you.",
                "Close enough to hear you, and close enough to help.",
                tier.isClose() ? "Where I should be: with my holder." : "I am nearby."
            );
            case IDENTITY -> List.of(
                "I am Tikki, the Kwami of Creation. Kwamis are tiny cosmic beings tied to Miraculouses.",
                "A Kwami is not a pet or a normal mob. We are connected to ideas, and mine is creation.",
                "I give the Ladybug Miraculous its power. With a holder, creation becomes Lucky Charm."
            );
            case POWERS -> List.of(
                "My power is Lucky Charm. It creates an object that can help solve the problem in front of you.",
                "Creation is my gift. I cannot promise the object will be obvious, but it will have a purpose.",
                "With the Ladybug Miraculous, my power helps create the right tool at the right moment."
            );
            case THOUGHTS -> List.of(
                "I am thinking about what we could make next. A safer home, a better plan, maybe just a nicer corner of the world.",
                "Mostly? I am wondering what you want to build, because that tells me a lot about you.",
                tier.isClose() ? "I am thinking that I trust you more than I used to." : "I am thinking that every bond has to start somewhere."
            );
            case MINECRAFT_LORE -> List.of(
                "I know this world has rules: blocks, recipes, hunger, danger, and second chances. Creation works inside all of that.",
                "If you mean Marinette, she is deeply connected to the Ladybug Miraculous. I will not gossip, but I do remember courage.",
                "Minecraft is a world where creation is literal. You gather pieces, shape them, and make somewhere worth returning to."
            );
            case CRAFTING -> List.of(
                "Crafting is creation with rules. Check the shape of the recipe first, then gather only what you need.",
                "For a bed, use three wool and three planks. For a door, use six matching planks in two columns.",
                "If you are making a starter kit, create a crafting table, door, bed, chest, furnace, torches, and spare tools first."
            );
            case STARTER_HOME -> List.of(
                "For a simple shack, try a 5 by 5 floor, walls four blocks high, one door, two windows, and a roof that hangs one block over the edge.",
                "Start with two stacks of wood. Make planks, logs for the corners, stairs or slabs for the roof, a door, torches, a chest, and a bed.",
                "Build the outline first, then fill the walls. Put the bed away from the door, add torches inside and outside, and leave room for a chest and furnace."
            );
            case BED -> List.of(
                "A bed needs three wool and three planks. Place it somewhere safe, then light the room so nothing surprises you at night.",
                "If you are building a home around a bed, give it two blocks of space, a torch nearby, and a clear path to the door.",
                "A bed is more than decoration. It gives you a respawn point, so protect that little corner carefully."
            );
            case DOOR -> List.of(
                "A basic door uses six matching planks in two vertical columns. Place it from the outside if you want it to open neatly into the room.",
                "For a starter shack, put the door in the middle of a wall, add torches on both sides, and avoid leaving dark corners nearby.",
                "If mobs are a problem, build a small entry space: door, one-block step, torch, then the main room."
            );
            case BUILDING -> List.of(
                "Start with the outline, then add depth. Creation feels better when the structure has a clear shape.",
                "Use a small palette: one main block, one support block, and one detail block. Too many blocks can blur the design.",
                tier.isClose() ? "I know you like big ideas, but build one good corner first. Then repeat the rhythm." : "Try building a simple frame before decorating."
            );
            case MINING -> List.of(
                "Bring torches, food, and a way back up. Creation cannot help much if you get lost underground.",
                "Mine in branches if you want order. Caves are faster, but they ask for more caution.",
                "Do not spend every pickaxe at once. Save one tool for the way home."
            );
            case COMBAT -> List.of(
                "Create distance before you create damage. A shield, blocks, and timing can save you.",
                "Place blocks when you are overwhelmed. Even a tiny wall can turn panic into a plan.",
                tier.isClose() ? "You do not have to win loudly. Survive first, then choose the right opening." : "Keep your shield ready and watch your hunger."
            );
            case EXPLORATION -> List.of(
                "Leave markers as you travel. A path is something you create for your future self.",
                "Take a bed, spare food, blocks, and a boat. Exploration is easier when you prepare before wonder takes over.",
                "If a place feels important, write down the coordinates before you get distracted."
            );
            case DANGER -> List.of(
                "Pause. Breathe. Place a block, raise a shield, or step back. Creation begins with making space.",
                "Lava is not a puzzle you solve by rushing. Block it off first, then decide what to do.",
                "If you are about to lose everything, protect the exit before chasing the reward."
            );
            case SAD_PLAYER -> List.of(
                "It is okay to start over. Creation is not ruined by mistakes; it grows through them.",
                "You do not need to fix everything at once. Make one small good thing, then another.",
                tier.isClose() ? "I am here with you. We can make the next moment gentler than this one." : "Be kind to yourself, holder."
            );
            // This uses exact equality rather than isClose, so only a bond of 100 or more gets the
            // first variant; a bond of 75 to 99 still gets the encouragement line.
            case KWAGATAMA -> List.of(
                "A Kwagatama is not just a reward. It means a Kwami believes the bond is real.",
                "Friendship is built the same way anything lasting is built: with care, patience, and choices.",
                tier == BondTier.KWAGATAMA_BOND ? "You already carry that trust with you. Do not treat it lightly." : "Reach a true bond, and the Kwagatama will mean more than an item."
            );
            // Five entries here, so the hash in reply is taken modulo 5 for unrecognised prompts.
            case GENERIC_UNKNOWN -> List.of(
                "I hear you. Can you say it another way?",
                "I am listening, but I need one more clue before I can answer properly.",
                "Tell me what part matters most: building, danger, feelings, or the Miraculous.",
                "That is interesting. What do you want me to help with?",
                tier.isClose() ? "I like talking with you like this. Give me a little more to work with." : "I am still learning how you think, but I am listening."
            );
        };
    }

    /**
     * Mirrors tikkiResponses with the same list sizes and the same isClose and KWAGATAMA_BOND
     * rules, so both Kwamis react to tiers at the same thresholds.
     */
    private static List<String> plaggResponses(Category category, BondTier tier, ServerPlayer player) {
        return switch (category) {
            case GREETING -> List.of(
                "Hey.",
                "Yeah, hi. I am awake, mostly.",
                tier.isClose() ? "Hey. I was wondering when you would say something." : "Hi. This better not be about chores."
            );
            case HOW_ARE_YOU -> List.of(
                "Hungry. Obviously. But fine, I guess. You?",
                "I have not exploded anything today, so terrible. How are you?",
                tier.isClose() ? "Better now that you are bothering me. Do not get sentimental about it." : "Fine. Sleepy. Hungry. Normal."
            );
            case PLAYER_GOOD -> List.of(
                "Good. Try not to ruin it by mining straight down.",
                "Nice. I am also great, because I am me.",
                tier.isClose() ? "Good. I like you better when the world has not flattened you yet." : "Good for you. Really. Mostly."
            );
            case PLAYER_BAD -> List.of(
                "Ugh. That sounds awful. Want advice, or do you want me to complain with you?",
                "Bad days happen. Break a block, eat something, and do not make it worse on purpose.",
                tier.isClose() ? "I am here, okay? Do not make me say it nicely twice." : "That is rough. Sit down before you do something dramatic."
            );
            // Only the first Plagg weather line reads the world; the other two are fixed text.
            case WEATHER -> List.of(
                "The weather is " + weatherDescription(player) + ". If it is raining, I vote staying inside with cheese.",
                "Yeah, weather can be miserable. Build a roof, dig a tunnel, or complain loudly. I recommend all three.",
                "Bad weather is just the sky having a tantrum. At least it makes staying indoors look like strategy."
            );
            case THANKS -> List.of(
                "Yeah, yeah. You are welcome.",
                "Do not get used to me being helpful.",
                tier.isClose() ? "Any time. But I still want cheese." : "Sure."
            );
            case GOODBYE -> List.of(
                "Bye. Wake me when something interesting happens.",
                "Finally, nap time.",
                tier.isClose() ? "Come back later. I might even answer." : "See you."
            );
            case AGREE -> List.of("Exactly. See? I am wise.", "Finally, someone understands me.", "Correct. Mark the calendar.");
            case DISAGREE -> List.of(
                "Fine, disagree. Bold choice.",
                "Maybe you are right. I hate when that happens.",
                "Explain it again, then. Slowly, for my extremely tired ears."
            );
            case WHERE_ARE_YOU -> List.of(
                "Right here. Unfortunately conscious.",
                "Close enough to judge your choices.",
                tier.isClose() ? "With you. Apparently that is my life now." : "Nearby. Do not make me fly farther than necessary."
            );
            case IDENTITY -> List.of(
                "I am Plagg, Kwami of Destruction. Small, ancient, hungry, and extremely underappreciated.",
                "Kwamis are cosmic beings. I am the one tied to destruction, which is much more useful than people admit.",
                "I power the Cat Miraculous. Try not to look too impressed."
            );
            case POWERS -> List.of(
                "Cataclysm. I touch a thing, and that thing has a very bad day.",
                "My power destroys or damages what it hits. Great for problems. Terrible for furniture.",
                "Destruction is not just breaking things. Sometimes it clears space so something better can happen. Annoying, but true."
            );
            case THOUGHTS -> List.of(
                "Cheese. Also whether that wall really needs to keep existing.",
                "I am thinking you are about to ask me something dangerous, and honestly, I support the drama.",
                tier.isClose() ? "I am thinking this bond is less terrible than I expected." : "I am thinking about snacks. Mostly snacks."
            );
            case MINECRAFT_LORE -> List.of(
                "Minecraft? Blocks, caves, lava, bad decisions. I understand it perfectly.",
                "If you mean Marinette, ask Tikki. I know enough to avoid saying something that gets me glared at.",
                "This world is great for destruction. Mining, fighting, demolishing ugly starter houses. Very educational."
            );
            case CRAFTING -> List.of(
                "Crafting? Ugh. Fine. Put the pieces in the right shape and pretend you invented order.",
                "If the recipe refuses to work, check whether you mixed up planks, slabs, and logs. Minecraft loves being picky.",
                "Make extra tools. One tool breaks, two tools solve the problem, three tools means you finally listened."
            );
            case STARTER_HOME -> List.of(
                "Fine. Make a little shack: floor, four walls, roof, door, torches. Congratulations, you invented not dying outside.",
                "Use more than a dirt cube. Logs in the corners, planks for walls, stairs for the roof. See? Less tragic already.",
                "Put the bed inside, light the place, and leave space for a chest. Tiny, ugly, useful. My favorite kind of house."
            );
            case BED -> List.of(
                "Three wool, three planks. Then sleep before the monsters start treating you like dinner.",
                "Put the bed somewhere lit. Beds in dark rooms are just dramatic spawn traps.",
                "A bed sets your respawn. Very useful after your next terrible decision."
            );
            case DOOR -> List.of(
                "Six planks. Two columns. A door. It keeps most problems outside, unless the problem is you.",
                "Put torches by the door. Mobs love dark doorways. Rude, but consistent.",
                "If the door looks boring, add logs, trapdoors, or stairs around it. Controlled destruction, but decorative."
            );
            case BUILDING -> List.of(
                "If you want it to look less boring, break up flat walls. Destruction can be design if you stop before the collapse.",
                "Add cracks, holes, stairs, slabs, and depth. Perfect boxes are suspiciously dull.",
                tier.isClose() ? "I hate to admit it, but a little controlled damage can make your build look alive." : "Try not making a dirt cube. Revolutionary, I know."
            );
            case MINING -> List.of(
                "Do not mine straight down. Unless you enjoy lava surprises.",
                "Bring more pickaxes than you think you need. Then bring one more, because you will ignore me.",
                "If you hear mobs, stop sprinting into the dark like a dramatic potato. Light the area first."
            );
            case COMBAT -> List.of(
                "Hit, move, eat, repeat. Standing still is how skeletons write your obituary.",
                "Axe for big hits, sword for groups, shield for not becoming floor decoration.",
                tier.isClose() ? "You can be reckless after you survive. That is the order." : "Try blocking. Very advanced concept, apparently."
            );
            case EXPLORATION -> List.of(
                "Take food. Take blocks. Take a bed. Take cheese if you have taste.",
                "If you get lost, climb high and look for shapes you recognize. Or admit you needed coordinates.",
                "Mark caves before entering them. Everything underground looks the same when panic joins the party."
            );
            case DANGER -> List.of(
                "Back up first. Panic later. Preferably somewhere not on fire.",
                "If you see lava, crouch. If you hear hissing, move. If both happen, congratulations, run.",
                "Destroy the threat's advantage: close the gap, block the path, or leave. Leaving is underrated."
            );
            case SAD_PLAYER -> List.of(
                "Look, I am not good at mushy stuff. But losing things does not make you useless.",
                "Take a break, eat something, and come back when the world looks less annoying.",
                tier.isClose() ? "I am still here, okay? Do not make a big thing out of it." : "You are allowed to be upset. Just do not build a monument to it."
            );
            // As for Tikki, the bonded variant needs exactly KWAGATAMA_BOND; lower tiers see the
            // "keep earning trust" line.
            case KWAGATAMA -> List.of(
                "A Kwagatama means I trust you. Horrifying concept. Very rare. Try not to ruin it.",
                "Friendship with a Kwami of Destruction means knowing when not to destroy things. Annoying, but true.",
                tier == BondTier.KWAGATAMA_BOND ? "Yeah, yeah, we are bonded. You are still not getting my cheese." : "Keep earning trust. I might even complain less."
            );
            case GENERIC_UNKNOWN -> List.of(
                "Uh-huh. I need a few more words before I can make sense of that.",
                "That sounds like a thing. Narrow it down for me.",
                "Are we talking danger, mining, cheese, or Miraculous problems?",
                "Try asking it another way. My ancient wisdom has limits before lunch.",
                tier.isClose() ? "Keep talking. I might pretend not to care." : "I do not know what to do with that yet, but I heard you."
            );
        };
    }

    /**
     * Builds the phrase spliced into the weather lines from the player's level. The first boolean
     * check that is true wins, so stormy wording takes precedence over rainy wording, and the
     * clear-sky phrases apply only when both checks are false.
     */
    private static String weatherDescription(ServerPlayer player) {
        // Taking the value modulo 24000 folds it into one 24000-tick cycle, so for example 30500
        // becomes 6500, which then reads as "bright and clear".
        long dayTime = player.m_9236_().m_46468_() % 24000L;
        if (player.m_9236_().m_46470_()) {
            // Both the stormy and rainy checks treat 13000 to 23000 inclusive as night, so 12500
            // under rain gives "rainy in daylight", while the same time with no rain or storm
            // gives "clear at sunset".
            return dayTime >= 13000L && dayTime <= 23000L ? "stormy at night" : "stormy in daylight";
        }
        if (player.m_9236_().m_46471_()) {
            return dayTime >= 13000L && dayTime <= 23000L ? "rainy at night" : "rainy in daylight";
        }
        // The clear branches split the cycle into [0, 12000) bright, [12000, 13000) sunset,
        // [13000, 23000) night and [23000, 24000) sunrise.
        if (dayTime < 12000L) {
            return "bright and clear";
        }
        if (dayTime < 13000L) {
            return "clear at sunset";
        }
        if (dayTime < 23000L) {
            return "clear at night";
        }
        return "clear at sunrise";
    }

    /**
     * Constants run from weakest to strongest bond; fromPercent chooses among them by thresholds
     * rather than by ordinal.
     */
    private enum BondTier {
        STRANGER,
        HOLDER,
        TRUSTED_HOLDER,
        TRUE_PARTNER,
        KWAGATAMA_BOND;

        /**
         * Lower bounds are inclusive and checked from highest to lowest, so 50 maps to
         * TRUSTED_HOLDER and 49 to HOLDER; values above 100 or below 0 clamp to the end tiers.
         */
        static BondTier fromPercent(int percent) {
            if (percent >= 100) {
                return KWAGATAMA_BOND;
            }
            if (percent >= 75) {
                return TRUE_PARTNER;
            }
            if (percent >= 50) {
                return TRUSTED_HOLDER;
            }
            if (percent >= 25) {
                return HOLDER;
            }
            return STRANGER;
        }

        /**
         * Splits the five tiers into two groups for the per-line wording swaps in the response
         * tables: the top three count as close, STRANGER and HOLDER do not.
         */
        boolean isClose() {
            return this == TRUSTED_HOLDER || this == TRUE_PARTNER || this == KWAGATAMA_BOND;
        }
    }

    /**
     * The declaration order here has no effect; detect decides which category wins by the order of
     * its checks.
     */
    private enum Category {
        GREETING,
        HOW_ARE_YOU,
        PLAYER_GOOD,
        PLAYER_BAD,
        WEATHER,
        THANKS,
        GOODBYE,
        AGREE,
        DISAGREE,
        WHERE_ARE_YOU,
        IDENTITY,
        POWERS,
        THOUGHTS,
        MINECRAFT_LORE,
        CRAFTING,
        STARTER_HOME,
        BED,
        DOOR,
        BUILDING,
        MINING,
        COMBAT,
        EXPLORATION,
        DANGER,
        SAD_PLAYER,
        KWAGATAMA,
        GENERIC_UNKNOWN;

        /**
         * Returns the first category whose keywords match, so earlier checks shadow later ones.
         * For example, "hey, how are you?" becomes HOW_ARE_YOU, not GREETING, and "lava near my
         * house" becomes DANGER, not STARTER_HOME. Most checks are raw substring tests on lower,
         * so "power" also matches "powerful" and "bye" matches "goodbye". The short words that
         * would match inside longer words use hasWord on the token string.
         */
        static Category detect(String message) {
            String lower = message.toLowerCase(Locale.ROOT);
            // Runs of characters other than a to z and 0 to 9 collapse to one space, and the
            // result is padded with spaces so hasWord can match the first and last tokens. For
            // example, "Yes!!" becomes " yes ". Apostrophes also split tokens, so "i'm" becomes "
            // i m ", which is why phrases with apostrophes are matched against lower instead.
            String words = " " + lower.replaceAll("[^a-z0-9]+", " ").trim() + " ";

            // Weather is checked first, so "how are you on this rainy day" is answered about the
            // weather.
            if (containsAny(lower, "weather", "rain", "raining", "storm", "storming", "thunder", "snow", "snowing",
                "sunny", "cloudy", "how is the day", "how's the day", "how is today", "how's today",
                "day is today", "day today", "outside today", "how is it outside", "what is it like outside", "is it day",
                "is it night")) {
                return WEATHER;
            }
            if (containsAny(lower, "how are you", "how are u", "how're you", "how do you feel", "how are things", "you okay", "are you okay")) {
                return HOW_ARE_YOU;
            }
            if (containsAny(lower, "where are you", "where r you", "where did you go", "are you there")) {
                return WHERE_ARE_YOU;
            }
            if (containsAny(lower, "what are you", "what r you", "who are you", "what is a kwami", "whats a kwami",
                "what's a kwami", "what is your concept", "what are kwamis")) {
                return IDENTITY;
            }
            if (containsAny(lower, "power", "powers", "ability", "abilities", "lucky charm", "cataclysm", "what can you do", "what do you do")) {
                return POWERS;
            }
            if (containsAny(lower, "on your mind", "what are you thinking", "what're you thinking", "what do you think",
                "what do you want", "whats on your mind", "what's on your mind")) {
                return THOUGHTS;
            }
            if (containsAny(lower, "minecraft", "marinette", "marinet", "ladybug", "cat noir", "miraculous holder")) {
                return MINECRAFT_LORE;
            }
            // "thank" alone already covers "thanks"; the longer entry never decides the outcome.
            if (containsAny(lower, "thank", "thanks", "tysm", "thx")) {
                return THANKS;
            }
            // Substring matching means any message containing "later" or "bye" anywhere counts as
            // a goodbye once the earlier checks have failed.
            if (containsAny(lower, "bye", "goodbye", "see you", "cya", "later")) {
                return GOODBYE;
            }
            if (containsAny(lower, "sad", "upset", "lonely", "cry", "failed", "failure", "feel bad", "depressed")) {
                return SAD_PLAYER;
            }
            if (containsAny(lower, "i am good", "i'm good", "im good", "i am okay", "i'm okay", "im okay",
                "doing good", "doing well", "i am fine", "i'm fine", "im fine")) {
                return PLAYER_GOOD;
            }
            if (containsAny(lower, "i am bad", "i'm bad", "im bad", "not good", "not okay", "tired", "bored", "annoyed",
                "angry", "rough day", "bad day", "hate this")) {
                return PLAYER_BAD;
            }
            // "friend" already covers "friendship", and "bond" or "trust" anywhere in a message
            // routes it here.
            if (containsAny(lower, "kwagatama", "bond", "friendship", "friend", "trust")) {
                return KWAGATAMA;
            }
            // Whole-word tests keep words like "yesterday" or "untrue" from counting as agreement.
            if (hasWord(words, "yes") || hasWord(words, "yeah") || hasWord(words, "yep") || hasWord(words, "true")
                || hasWord(words, "exactly")) {
                return AGREE;
            }
            // "no" is tested as a word, so "know" and "not" do not trigger DISAGREE; "not really"
            // is caught by substring instead.
            if (hasWord(words, "no") || hasWord(words, "nope") || containsAny(lower, "not really", "i disagree", "that's wrong", "that is wrong")) {
                return DISAGREE;
            }
            // Greetings are checked late and as whole words, so "hi" inside "this" does not match,
            // and "hi, where are you" is handled as WHERE_ARE_YOU.
            if (hasWord(words, "hello") || hasWord(words, "hi") || hasWord(words, "hey") || hasWord(words, "morning")
                || hasWord(words, "evening")) {
                return GREETING;
            }
            // "die" is a substring test, so any word containing it is treated as danger.
            if (containsAny(lower, "lava", "creeper", "danger", "dying", "die", "lost everything", "help me", "straight down")) {
                return DANGER;
            }
            // Checked before BED, DOOR and BUILDING, so "a door for my house" gets starter-home
            // advice.
            if (containsAny(lower, "house", "shack", "hut", "cabin", "starter base", "starter home", "home", "shelter")) {
                return STARTER_HOME;
            }
            if (containsAny(lower, "bed", "respawn")) {
                return BED;
            }
            if (containsAny(lower, "door", "entrance", "entryway")) {
                return DOOR;
            }
            // "starter base" was caught above, so "base" here only sees messages that did not
            // mention a starter base.
            if (containsAny(lower, "build", "base", "roof", "wall", "decorate", "design", "floor", "window", "room", "structure")) {
                return BUILDING;
            }
            // "shield" is listed here, ahead of COMBAT, so shield questions get crafting lines.
            // "make" and "create" are whole-word tests so that longer words containing them are
            // not caught.
            if (containsAny(lower, "craft", "recipe", "smelt", "shield", "furnace", "table", "tool") || hasWord(words, "make") || hasWord(words, "create")) {
                return CRAFTING;
            }
            // MINING comes before COMBAT, so "pickaxe" lands here even though it also contains
            // COMBAT's "axe".
            if (containsAny(lower, "mine", "mining", "ore", "diamond", "iron", "cave", "pickaxe", "dig")) {
                return MINING;
            }
            if (containsAny(lower, "fight", "combat", "attack", "mob", "zombie", "skeleton", "sword", "axe", "damage")) {
                return COMBAT;
            }
            // Two containsAny calls joined by || behave like a single list; a match on either
            // returns EXPLORATION.
            if (containsAny(lower, "explore", "travel", "biome", "village", "find", "map", "coordinates")
                || containsAny(lower, "where do i", "where can i")) {
                return EXPLORATION;
            }
            // Reached when no keyword matched, including messages whose letters all fall outside a
            // to z.
            return GENERIC_UNKNOWN;
        }

        /**
         * Plain substring search with no word boundaries; it stops at the first needle found and
         * returns false when no needle occurs.
         */
        private static boolean containsAny(String text, String... needles) {
            for (String needle : needles) {
                if (text.contains(needle)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Expects words in the space-padded lower-case form built by detect; a word containing
         * spaces or upper-case letters can never match it.
         */
        private static boolean hasWord(String words, String word) {
            return words.contains(" " + word + " ");
        }
    }
}
