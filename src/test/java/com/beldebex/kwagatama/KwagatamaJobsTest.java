/*
 * Checks kwagatama binding end to end through the scripted console. Each test bonds Dev with a
 * summoned Tikki, binds kwagatamas by using them on it, and reads back the stamp KwagatamaLink
 * writes into the item: owner, kwami name, kwami entity id and generation. Static helpers parse
 * entity ids from console output and read inventory slots and the bond capability.
 */
package com.beldebex.kwagatama;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beldebex.Game;
import com.beldebex.bond.KwamiBond;
import com.beldebex.bond.KwamiBondProvider;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/** The kwagatama's jobs, played from the console: binding on its kwami, the menu in the hand, going stale, the menu's buttons. */
class KwagatamaJobsTest {
    /**
     * Id of the Tikki kwami type, the key under which both the bond and the stamp are looked up.
     */
    static final ResourceLocation TIKKI = new ResourceLocation("nastyas_miracle_stones_mod", "tikki");

    @BeforeEach
    void newWorld() {
        Game.newWorld();
    }

    /** The entity id that the console printed for the first match of "NAME (entity ID)" or "NAME #ID". */
    static String id(String out, String name) {
        // The name is quoted literally, then either " (entity " or any non-space run followed by "
        // #" must come before the digits, so "Plagg (entity 7)" yields 7.
        Matcher matcher = Pattern.compile(Pattern.quote(name) + "(?: \\(entity |\\S* #)(\\d+)").matcher(out);
        assertTrue(matcher.find(), out);
        return matcher.group(1);
    }

    static ItemStack slot(String player, int slot) {
        return Game.player(player).m_150109_().m_8020_(slot);
    }

    static KwamiBond bond(String player) {
        // Throws if the player has no bond capability, so a missing capability fails the test at
        // once.
        return Game.player(player).getCapability(KwamiBondProvider.KWAMI_BOND).resolve().orElseThrow();
    }

    /** Dev bonds with a summoned Tikki (essence, slot 1) and holds two unbound Tikki kwagatamas (slots 2, 3); returns Tikki's id. */
    static String bondedTikki() {
        // Parses Tikki's id from the summon output, then uses the essence in slot 1 on it to form
        // the bond.
        String tikki = id(Game.play("/give @s kwami_plus:kwami_essence", "/give @s kwami_plus:tikki_kwagatama 2",
                "/summon nastyas_miracle_stones_mod:tikki 2 64 2"), "Tikki");
        Game.play("select 1", "use entity " + tikki, "tick");
        return tikki;
    }

    @Test
    void aKwagatamaUsedOnItsKwamiIsStampedAndOpensTheMenuWithTheKwamiTest() {
        String tikki = bondedTikki();
        String plagg = id(Game.play("/summon nastyas_miracle_stones_mod:plagg 4 64 2"), "Plagg");

        // Plagg is tried first with the kwagatama in slot 2, so the refusal must follow that use
        // line directly, before the kwagatama binds to Tikki.
        String out = Game.play("select 2", "use entity " + plagg, "tick", "use entity " + tikki, "tick", "screen");
        assertTrue(out.contains("> use entity " + plagg + "\n[to Dev] This Kwagatama belongs to a different kwami.\n"), out);
        assertTrue(out.contains("[to Dev] This Kwagatama is now bound to Tikki."), out);
        // Binding by use on the kwami opens the menu with the quiz available.
        assertTrue(out.contains("OpenKwagatamaMenuPacket[kwamiType=nastyas_miracle_stones_mod:tikki, displayName=Tikki Kwagatama, quizAvailable=true]"), out);
        assertTrue(out.contains("[screen] Kwagatama") && out.contains("[Button] Kwami Test"), out);

        ItemStack stamped = slot("Dev", 2);
        assertEquals("Dev", KwagatamaLink.owner(stamped, TIKKI).orElseThrow().ownerName());
        assertEquals("Tikki", KwagatamaLink.kwamiName(stamped).orElseThrow());
        // The stamp records the same kwami entity id that the bond holds for Tikki.
        assertEquals(bond("Dev").getBond(TIKKI).orElseThrow().entityId(), stamped.m_41783_().m_128342_("BeldeBexKwagatamaKwami"));
        assertEquals(1, KwagatamaLink.generation(stamped));

        // A second kwagatama of the same kwami takes the next generation, and the first no longer answers.
        out = Game.play("esc", "select 3", "use entity " + tikki, "tick");
        assertEquals(2, KwagatamaLink.generation(slot("Dev", 3)));
        // Using the stale one from the hand crumbles it and empties slot 2.
        out = Game.play("select 2", "use");
        assertTrue(out.contains("[to Dev] Tikki's old Kwagatama crumbled to dust."), out);
        assertTrue(slot("Dev", 2).m_41619_());
    }

    @Test
    void aKwagatamaInTheHandOpensTheMenuWithoutTheTestAndAnswersOnlyItsOwner() {
        String tikki = bondedTikki();
        String out = Game.play("select 2", "use");
        assertTrue(out.contains("[to Dev] This Kwagatama is not bound yet. Use it on Tikki to bind it."), out);
        assertFalse(out.contains("OpenKwagatamaMenuPacket"), out);

        // Once bound and used from the hand, the menu opens with quizAvailable false, so there is
        // no Kwami Test button.
        out = Game.play("use entity " + tikki, "tick", "esc", "use", "tick", "screen", "esc");
        assertTrue(out.contains("> use\n[packet to Dev] OpenKwagatamaMenuPacket[kwamiType=nastyas_miracle_stones_mod:tikki, displayName=Tikki Kwagatama, quizAvailable=false]"), out);
        assertTrue(out.contains("[Button] Return to Box") && !out.contains("[Button] Kwami Test"), out);

        // Another player: Dev's kwagatama is not theirs, and an unbound one does not bind to Dev's kwami.
        String dropped = Game.play("drop", "join Alex", "tick 40", "entities");
        // Alex's own fresh kwagatama goes to slot 1 and Dev's picked-up one to slot 2, so the two
        // uses check the owner refusal and then an unbound one meeting Dev's kwami.
        out = Game.play("as Alex", "/give @s kwami_plus:tikki_kwagatama", "pickup " + id(dropped, "Tikki Kwagatama"),
                "select 2", "use", "tick", "select 1", "use entity " + tikki);
        assertTrue(out.contains("[to Alex] Tikki Kwagatama belongs to Dev."), out);
        assertTrue(out.contains("[to Alex] This kwami belongs to another player."), out);
        assertFalse(out.contains("OpenKwagatamaMenuPacket"), out);
        assertFalse(KwagatamaLink.isStamped(slot("Alex", 1)));

        // While a player controls a kwami, the kwagatama does not answer.
        Game.play("as Dev", "select 3");
        // With a UUID under this key, Dev counts as controlling a kwami, and the control message
        // comes before the not-bound-yet message for the unbound slot 3.
        Game.player("Dev").getPersistentData().m_128362_("BeldeBexAncientControlKwami", java.util.UUID.randomUUID());
        out = Game.play("use");
        assertTrue(out.contains("[to Dev] You cannot do that while controlling a kwami."), out);
        assertFalse(out.contains("OpenKwagatamaMenuPacket"), out);
    }

    @Test
    void aStaleKwagatamaCrumblesInItsHoldersInventoryAndTheTooltipTellsWhoItIsBoundTo() {
        String tikki = bondedTikki();
        // The inventory listing shows the stamped kwagatama with its data and owner tooltip, and
        // the unbound one with the hint.
        String out = Game.play("select 2", "use entity " + tikki, "tick", "esc", "inv");
        assertTrue(out.contains("slot 2: 1 kwami_plus:tikki_kwagatama {") && out.contains("    tooltip: Bound to Tikki (owner: Dev)\n"), out);
        assertTrue(out.contains("slot 3: 1 kwami_plus:tikki_kwagatama\n    tooltip: Not bound yet. Use it on its kwami to bind it.\n"), out);

        // Alex holds Dev's first kwagatama when Dev binds the second: it crumbles in Alex's hands within 20 ticks.
        String dropped = Game.play("drop", "join Alex", "tick 40", "entities");
        Game.play("as Alex", "pickup " + id(dropped, "Tikki Kwagatama"));
        assertTrue(KwagatamaLink.isStamped(slot("Alex", 1)));
        // One tick for the bind plus 19 more make the 20-tick window in which the stale copy in
        // Alex's inventory must crumble.
        out = Game.play("as Dev", "select 3", "use entity " + tikki, "tick", "esc", "tick 19");
        assertTrue(out.contains("[to Alex] Tikki's old Kwagatama crumbled to dust."), out);
        assertTrue(slot("Alex", 1).m_41619_());
        assertEquals(2, KwagatamaLink.generation(slot("Dev", 3)));
    }

    @Test
    void theMenuSendsTheMiraculousToTheBoxAndBackAndToAnotherPlayer() {
        // Places a Miracle Box at 5 64 5 and wears the ladybug miraculous, so the menu has
        // something to move.
        Game.play("/give @s nastyas_miracle_stones_mod:miracle_box_classic", "/give @s nastyas_miracle_stones_mod:ladybug_miraculous_red",
                "select 1", "place 5 64 5", "select 2", "wear");
        String tikki = bondedTikki();
        Game.play("select 3", "use entity " + tikki, "tick");

        // Return to Box sends the return packet, and 100 ticks let the kwami reach the box.
        String out = Game.play("click Return to Box", "tick 100");
        assertTrue(out.contains("[packet to server] ReturnMiraculousPacket[kwamiType=nastyas_miracle_stones_mod:tikki]"), out);
        assertTrue(out.contains("[to Dev] Your kwami is heading back to your Miracle Box."), out);
        assertTrue(out.contains("[to Dev] Tikki is back in the Miracle Box."), out);
        // The box holds the miraculous in its active form, and Dev no longer wears it.
        assertTrue(Game.play("block 5 64 5").contains("id:\"nastyas_miracle_stones_mod:ladybug_miraculous_active\""));
        assertFalse(Game.play("inv").contains("worn in ladybug_miraculous"));

        out = Game.play("use", "tick", "click Return to Player", "tick 200", "inv");
        assertTrue(out.contains("[to Dev] Your kwami is bringing the Miraculous to you."), out);
        assertTrue(out.contains("worn in ladybug_miraculous: 1 nastyas_miracle_stones_mod:ladybug_miraculous_red"), out);

        // Send: a blank name and an unknown player are refused; then the kwami carries it from the box to Alex.
        out = Game.play("use", "tick", "click Send to Player", "tick", "use", "tick", "click Player name", "type Steve",
                "click Send to Player", "tick");
        assertTrue(out.contains("[to Dev] Enter a player name first."), out);
        assertTrue(out.contains("SendMiraculousToPlayerPacket[kwamiType=nastyas_miracle_stones_mod:tikki, playerName=Steve]"), out);
        assertTrue(out.contains("[to Dev] No online player named Steve."), out);
        // The miraculous goes back into the box before the send, so the trip starts from the box;
        // Alex waits at 10 64 -6.
        Game.play("use", "tick", "click Return to Box", "tick 100", "join Alex", "/tp Alex 10 64 -6");
        out = Game.play("as Dev", "use", "tick", "click Player name", "type Alex", "click Send to Player", "tick 300", "as Alex", "inv");
        assertTrue(out.contains("[to Dev] Your kwami is taking the Miraculous to Alex."), out);
        assertTrue(out.contains("[to Alex] Dev's kwami is bringing you a Miraculous."), out);
        assertTrue(out.contains("Alex's inventory") && out.contains("worn in ladybug_miraculous: 1 nastyas_miracle_stones_mod:ladybug_miraculous_red"), out);
        // The box no longer holds the ladybug miraculous once Alex wears it.
        assertFalse(Game.play("block 5 64 5").contains("ladybug"));
    }
}
