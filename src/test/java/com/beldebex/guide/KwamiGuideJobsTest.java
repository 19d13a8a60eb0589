/*
 * Drives a scripted game from the console to check the guide book: a player gets one on their
 * first join only, and using it sends an open packet to that player's client. The test then pages
 * through the screen, whose arrows go inactive at the first and last pages. Game.newWorld is
 * called at the start of each test, so each one starts from a fresh world.
 */
package com.beldebex.guide;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beldebex.BeldeBex;
import com.beldebex.Game;

import org.junit.jupiter.api.Test;

import net.minecraft.world.entity.player.Inventory;

class KwamiGuideJobsTest {
    /**
     * Totals the guide items over every slot of the player's inventory, adding the count each
     * matching slot reports.
     */
    private static int guides(String player) {
        Inventory inventory = Game.player(player).m_150109_();
        int count = 0;
        for (int slot = 0; slot < inventory.m_6643_(); slot++) {
            if (inventory.m_8020_(slot).m_150930_(BeldeBex.KWAMI_GUIDE.get())) {
                count += inventory.m_8020_(slot).m_41613_();
            }
        }
        return count;
    }

    @Test
    void eachPlayerGetsTheGuideOnTheirFirstLoginOnly() {
        Game.newWorld();
        assertEquals(1, guides("Dev"));
        Game.play("join Alex");
        assertEquals(1, guides("Alex"));
        // Leaving and joining again keeps the count at 1, so the gift is tied to the first login
        // and not to every join.
        Game.play("leave Alex", "join Alex");
        assertEquals(1, guides("Alex"));
        // A lost guide is not given again.
        String out = Game.play("drop", "leave Dev", "join Dev");
        assertTrue(out.contains("[world] Dev joined"), out);
        assertEquals(0, guides("Dev"));
    }

    @Test
    void theGuideOpensOnItsFirstPageAndPagesThroughToTheLast() {
        Game.newWorld();
        String out = Game.play("use", "tick", "screen");
        assertTrue(out.contains("[packet to Dev] OpenKwamiGuidePacket[]"), out);
        assertTrue(out.contains("[screen] Kwami+ Guide"), out);
        // The back arrow starts inactive on page 1 of 19.
        assertTrue(out.contains("[Button] < @101,223 (inactive)"), out);
        assertTrue(out.contains("text @91,51: Kwami+ Guide\n  text @91,69: This guide explains bonding,"), out);
        assertTrue(out.contains("1 / 19"), out);

        // The first click is on the inactive back arrow and must do nothing, so one forward click
        // lands on page 2.
        out = Game.play("click <", "click >", "screen");
        assertTrue(out.contains("text @91,51: Bonding\n"), out);
        assertTrue(out.contains("2 / 19"), out);
        // Eighteen more forward clicks, for pages 3 to 20, go one past the last page; the inactive
        // forward arrow keeps the book on 19.
        for (int page = 3; page <= 20; page++) {
            out = Game.play("click >");
        }
        out = Game.play("screen");
        assertTrue(out.contains("text @91,51: Transformation Notes\n"), out);
        assertTrue(out.contains("19 / 19"), out);
        assertTrue(out.contains("[Button] > @287,223 (inactive)"), out);
        out = Game.play("click <", "screen");
        assertTrue(out.contains("text @91,51: Essence Wells\n"), out);
        assertTrue(Game.play("click Done").contains("[screen] closed"));

        // Another player's guide opens on that player's client, not on this one.
        out = Game.play("join Alex", "as Alex", "use", "tick");
        assertTrue(out.contains("[packet to Alex] OpenKwamiGuidePacket[]"), out);
        // With no screen line in the output, Dev's client opened nothing.
        assertFalse(out.contains("[screen]"), out);
    }
}
