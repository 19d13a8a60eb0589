/*
 * Holds the fixed text of the in-game guide as a title plus an array of nineteen page strings,
 * with no logic of its own. Each page opens with a heading line followed by a blank line, and
 * newline characters separate the body lines. The numbers in the text are prose only, such as the
 * 3-10% bond gain, the bond tier ranges, the three carry spots, the ten test questions and the 20
 * minute wait. Nothing here reads or checks them, so they must be edited by hand whenever the
 * rules they describe change.
 */
package com.beldebex.guide;

public final class KwamiGuideContent {
    /**
     * TITLE is also the first line of page one, so changing the title changes that page's heading
     * too.
     */
    public static final String TITLE = "Kwami+ Guide";

    /**
     * Array order is the only page order given. TITLE and the literals are compile-time constants,
     * so each element is one complete string built by the compiler. The bond tiers on the second
     * page split 0-99 into four bands of 25 (0-24, 25-49, 50-74, 75-99), and 100 is its own tier.
     * Pages that name per-Kwami facts, such as favorite foods, box assignments and which Kwamis
     * have powers, list them as plain text. Any Kwami added elsewhere must be added to these pages
     * by hand.
     */
    public static final String[] PAGES = {
            TITLE + "\n\n"
                    + "This guide explains bonding, Kwagatamas, Miracle Boxes, carried Kwamis, Ancient Kwagatamas, Kwami powers, and Essence Wells.\n",

            "Bonding\n\n"
                    + "Right-click a Kwami with Kwami Essence to increase bonding by 3-10%. Smaller boosts are more common, while 10% is rare.\n\n"
                    + "0-24%: Stranger\n"
                    + "25-49%: Holder\n"
                    + "50-74%: Trusted Holder\n"
                    + "75-99%: True Partner\n"
                    + "100%: Kwagatama Bond\n\n"
                    + "Commands:\n"
                    + "/kwamibond status <kwami>\n"
                    + "/kwamibond release <kwami>\n",

            "Kwami Menu\n\n"
                    + "Right-click a Kwami with an empty hand to open its menu.\n\n"
                    + "Original Kwamis keep the main mod's menu. Kwami+ supplies a compatible menu for the Native Russian and powered-up forms that need one.\n\n"
                    + "Kwami+ settings include Bond Status, Orbit, per-Kwami no-clip, box emergence, and supported Kwami powers.\n\n"
                    + "Shift-right-click is used for carrying instead.\n",

            "Friend Perks\n\n"
                    + "At 50%, bonded Kwamis can orbit around you and use their own no-clip setting.\n\n"
                    + "Press K to freeze a nearby Kwami while you have its matching Miraculous.\n\n"
                    + "Press K again to unfreeze it.\n\n"
                    + "Press J while holding or wearing a Miraculous to recover its missing Kwami.\n",

            "Kwagatama Bond\n\n"
                    + "At 100%, the Kwami gives its own Kwagatama.\n\n"
                    + "If you drop that Kwami's Miraculous, the ally Kwami can pick it up and return it to your Curios slot.\n\n"
                    + "If you release the bond, the Kwami becomes available for another holder to bond with.\n",

            "Replacement Kwagatamas\n\n"
                    + "If you lose a Kwagatama, craft that Kwami's delicious food by surrounding its known favorite food with gold ingots.\n\n"
                    + "At exactly 100% bond, feed the delicious food to that Kwami while its matching Kwagatama is missing.\n",

            "Favorite Foods\n\n"
                    + "Tikki: macarons\n"
                    + "Plagg: piece of Camembert\n"
                    + "Nooroo: hibiscus\n"
                    + "Trixx: sweet berries\n"
                    + "Pollen: honey bottle\n"
                    + "Wayzz: kelp\n"
                    + "Duusu: almond\n"
                    + "Luuna: raw beef\n"
                    + "Mei Shi: glistering melon slice\n"
                    + "Croaak: slimeball\n"
                    + "Sass: gummy worm or tofu\n"
                    + "Wexx: cookies, including daisy and Christmas tree cookies\n\n"
                    + "Kwamis also accept many safe alternative foods from the main mod. They prefer their favorite when searching a chest.\n",

            "Kwagatamas\n\n"
                    + "Right-click a Kwagatama to open its menu.\n\n"
                    + "Return to Box sends the Kwami to take its Miraculous back to your saved Miracle Box.\n\n"
                    + "Return to Player calls the Kwami back. If the Miraculous is away from you, the Kwami tries to recover it too.\n",

            "Sending\n\n"
                    + "Send to Player lets your Kwami deliver the Miraculous to another online player.\n\n"
                    + "The receiving player can transform and put the Miraculous away, but cannot bond with that Kwami unless the owner releases it.\n",

            "Dropped and Stolen Miraculous\n\n"
                    + "If another player has your bonded Miraculous, it is marked stolen.\n\n"
                    + "You cannot pull it off that player. A force field blocks the Kwami.\n\n"
                    + "If the Miraculous is dropped, the Kwami can recover it. With no bond, it returns the Miraculous to the box.\n",

            "Miracle Boxes\n\n"
                    + "Place a Miracle Box to make it yours.\n\n"
                    + "Kwamis inside can come out, explore nearby, eat from chests, and return to the box.\n\n"
                    + "Their automatic emergence can be turned off in the Kwami+ menu.\n\n"
                    + "Tikki, Plagg, Nooroo, Duusu, Trixx, Pollen, Wayzz, and Sass use the main Miracle Box. Luuna, Croaak, and Wexx use the Native Russian Miracle Box.\n\n"
                    + "Mei Shi has no Miracle Box slot. You can still bond with, carry, and control Mei Shi, but not send them to or from a box.\n",

            "Kwami Realms\n\n"
                    + "Use an Ancient Kwagatama to control a Kwami, then right-click your matching Miracle Box to enter its realm.\n\n"
                    + "The main Miracle Box and Native Russian Miracle Box have separate realms.\n\n"
                    + "Only Kwamis that belong to that box appear there.\n",

            "Carrying Kwamis\n\n"
                    + "Shift-right-click or shift-left-click a bonded Kwami to place it on your left shoulder, head, or right shoulder.\n\n"
                    + "You can carry up to three.\n\n"
                    + "Shift-right-click or shift-left-click again to remove it.\n",

            "Picked Up Kwamis\n\n"
                    + "Some Kwamis can be carried as inventory items.\n\n"
                    + "If left in a chest, they escape.\n\n"
                    + "If their Miraculous is not on you, they may leave your inventory and fly back toward the holder or box.\n",

            "Ancient Kwagatamas\n\n"
                    + "To earn one, right-click an allied Kwami with its regular Kwagatama and start the Kwami Test.\n\n"
                    + "Answer all 10 questions correctly. A wrong answer ends the test and starts a 20 minute wait.\n\n"
                    + "Right-click an Ancient Kwagatama on its matching Kwami to control that Kwami.\n",

            "Kwami Control\n\n"
                    + "While controlling a Kwami, press E to open the Kwami inventory and Break Bond button.\n\n"
                    + "The Kwami can hold one stack and can give it to a player.\n\n"
                    + "Kwamis cannot carry other Miraculous items.\n",

            "Kwami Powers\n\n"
                    + "Some Kwamis can use their power from the menu: Plagg, Trixx, Pollen, Wayzz, and Duusu.\n\n"
                    + "Wayzz's normal power creates the main mod's protective dome. His Kwami+ power briefly protects nearby creatures. Duusu summons emotions based mostly on the holder's current emotion level. Her summoned emotions vanish when haywire ends and leave Peacock Feathers.\n\n"
                    + "After this, their power goes haywire for about 3 minutes.\n\n"
                    + "Use /kwamihaywire stop if you need to stop active haywire effects.\n",

            "Essence Wells\n\n"
                    + "Kwami Essence is found in Kwami Essence Wells.\n\n"
                    + "Wells generate in different biome styles and contain 1-3 Essence near the bottom.\n\n"
                    + "Essence is not craftable.\n",

            "Transformation Notes\n\n"
                    + "Transforming is handled by Nastia's Miracle Stones.\n\n"
                    + "Kwami+ tries to avoid blocking transformation or other add-ons.\n\n"
                    + "If a Kwami is hungry after detransforming, feed it before transforming again.\n"
    };

    /**
     * Private and empty: the class only serves its static constants and cannot be instantiated
     * from outside.
     */
    private KwamiGuideContent() {
    }
}
