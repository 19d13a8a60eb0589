/*
 * Plays the ancient kwami features through Game's console and checks both printed text and server
 * state: statue memories, the checks before control, moving, attacking and using as the kwami, the
 * ways control ends, a pending stack left in persistent data, and control of a perched kwami. Each
 * test starts a new world, so slots count from a fresh inventory with the guide in slot 0.
 */
package com.beldebex.ancient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beldebex.Game;
import com.beldebex.client.ClientAncientKwamiControl;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/** The ancient kwagatama and kwami control jobs, played from the console. */
class AncientKwamiJobsTest {
    @BeforeEach
    void newWorld() {
        Game.newWorld();
    }

    static int id(String out, String name) {
        return Game.summoned(out, name);
    }

    static Entity entity(int id) {
        return Game.server().m_129783_().m_6815_(id);
    }

    /**
     * Totals one item over all inventory slots, so stacks split across slots still add up; the
     * asserts compare this sum, never a single slot.
     */
    static int count(ServerPlayer player, String item) {
        Item wanted = ForgeRegistries.ITEMS.getValue(new ResourceLocation(item));
        Inventory inventory = player.m_150109_();
        int total = 0;
        for (int slot = 0; slot < inventory.m_6643_(); slot++) {
            total += inventory.m_8020_(slot).m_150930_(wanted) ? inventory.m_8020_(slot).m_41613_() : 0;
        }
        return total;
    }

    /** Dev wears the ladybug miraculous and holds an ancient Tikki kwagatama (slot 1); returns a Tikki's id. */
    static int readyToControlTikki(double x, double y, double z) {
        // Slot 0 holds the guide, so the kwagatama lands in slot 1 and the miraculous in slot 2;
        // wear happens while slot 2 is selected, and selecting slot 1 last leaves the kwagatama in
        // hand for the caller's use entity.
        Game.play("/give @s kwami_plus:ancient_tikki_kwagatama", "/give @s nastyas_miracle_stones_mod:ladybug_miraculous_red",
                "select 2", "wear", "select 1");
        return id(Game.play("/summon nastyas_miracle_stones_mod:tikki " + x + " " + y + " " + z), "Tikki");
    }

    /**
     * Repeats the whole group n times in order: times(2, "a", "tick") gives a, tick, a, tick; n =
     * 0 gives no lines.
     */
    static String[] times(int n, String... lines) {
        List<String> all = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            all.addAll(List.of(lines));
        }
        return all.toArray(String[]::new);
    }

    @Test
    void anAncientKwagatamaOnItsStatueWakesItsMemoryAndGivesItsKwagatamaOnce() {
        // Kwagatamas sit in slot 1 (Tikki) and slot 2 (Plagg); with slot 1 selected the Plagg
        // statue is tried first, then the Tikki statue twice in a row, again after 20 ticks, and
        // last the Plagg statue with slot 2.
        String out = Game.play("/setblock 3 64 3 kwami_plus:tikki_statue", "/setblock 5 64 5 kwami_plus:plagg_statue",
                "/give @s kwami_plus:ancient_tikki_kwagatama", "/give @s kwami_plus:ancient_plagg_kwagatama",
                "select 1", "use block 5 64 5", "use block 3 64 3", "use block 3 64 3", "tick 20", "use block 3 64 3",
                "select 2", "use block 5 64 5");
        // A mismatch is refused with its own message and wakes no memory.
        assertTrue(out.contains("> use block 5 64 5\n[to Dev] This Ancient Kwagatama does not match this statue.\n"), out);
        assertTrue(out.contains("> use block 3 64 3\n[to Dev] The Ancient Kwagatama touches the statue, and an old memory wakes...\n"
                + "[to Dev] Tikki remembers the first spark of creation, when imagination made something new from nothing.\n"
                + "[to Dev] The statue gave you Tikki Kwagatama.\n"), out);
        // The cooldown of 20 ticks holds the next use back; after it the statue only remembers.
        assertTrue(out.contains("> use block 3 64 3\nuse: nothing happened\n"), out);
        assertTrue(out.contains("wakes...\n[to Dev] Tikki remembers the first spark of creation, when imagination made something new "
                + "from nothing.\n[to Dev] You already have Tikki Kwagatama.\n"), out);
        assertTrue(out.contains("[to Dev] Plagg remembers the weight of destruction, and learning that restraint matters more than "
                + "breaking things.\n[to Dev] The statue gave you Plagg Kwagatama.\n"), out);
        // Exactly one of each, so neither the repeat nor the second wake gave a duplicate.
        assertEquals(1, count(Game.player("Dev"), "kwami_plus:tikki_kwagatama"));
        assertEquals(1, count(Game.player("Dev"), "kwami_plus:plagg_kwagatama"));
    }

    @Test
    void anAncientKwagatamaOnItsKwamiGivesControlOnlyPastItsChecks() {
        Game.play("/give @s kwami_plus:ancient_tikki_kwagatama", "select 1");
        int tikki = id(Game.play("/summon nastyas_miracle_stones_mod:tikki 2 64 2"), "Tikki");
        int plagg = id(Game.play("/summon nastyas_miracle_stones_mod:plagg 3 64 3"), "Plagg");
        int sad = id(Game.play("/summon nastyas_miracle_stones_mod:tikki_sad 1 64 3"), "Tikki Sad");
        int alexTikki = id(Game.play("/summon nastyas_miracle_stones_mod:tikki -3 64 -3"), "Tikki");
        // Each refusal is set up in turn: Plagg is the wrong kwami, Tikki is tried before any
        // miraculous is given, the sad Tikki after it is given, and alexTikki after Alex has used
        // essence on it.
        String out = Game.play("use entity " + plagg, "use entity " + tikki, "/give @s nastyas_miracle_stones_mod:ladybug_miraculous_red", "use entity " + sad,
                "join Alex", "as Alex", "/give @s kwami_plus:ancient_tikki_kwagatama", "/give @s nastyas_miracle_stones_mod:ladybug_miraculous_red",
                "/give @s kwami_plus:kwami_essence", "select 2", "wear", "select 3", "use entity " + alexTikki, "as Dev", "use entity " + alexTikki);
        assertTrue(out.contains("[to Dev] This Ancient Kwagatama belongs to a different kwami."), out);
        assertTrue(out.contains("[to Dev] You need Tikki's Miraculous to control it."), out);
        assertTrue(out.contains("[to Dev] This kwami is too sad to follow you. Feed it first."), out);
        assertTrue(out.contains("[to Dev] This kwami belongs to another player."), out);
        // None of those attempts may start control.
        assertFalse(out.contains("You are now controlling"), out);
        assertFalse(AncientKwamiControlEvents.isControllingAny(Game.player("Dev")));

        // The same Tikki now succeeds although Dev's miraculous was only given, never worn; Alex,
        // with his own ancient kwagatama in slot 1, then tries that Tikki.
        out = Game.play("use entity " + tikki, "inv", "tick", "as Alex", "select 1", "use entity " + tikki);
        // The sync packet must be printed before the chat line that confirms control.
        assertTrue(out.contains("[packet to Dev] SyncAncientKwamiControlPacket[entityId=" + tikki + "]\n[to Dev] You are now controlling Tikki."), out);
        // The real inventory is stashed: the player holds only the kwami's single (empty) slot.
        assertTrue(out.contains("> inv\nDev's inventory (selected slot 0):\n> tick"), out);
        // Client-side state in this JVM already holds the id sent by the sync packet.
        assertEquals(tikki, ClientAncientKwamiControl.controlledEntityId());
        assertTrue(out.contains("[to Alex] Another player is already controlling this kwami."), out);
        assertTrue(AncientKwamiControlEvents.isControlling(Game.player("Dev"), (LivingEntity) entity(tikki)));
    }

    @Test
    void whileControllingTheKwamiMovesAttacksUsesAndItsInventoryScreenStopsControl() {
        // Dropping all 5 essence empties slot 1, so the kwagatama given next lands there, and the
        // stack stays on the ground for the kwami to pick up.
        Game.play("/give @s kwami_plus:kwami_essence 5", "select 1", "drop all", "tick 40");
        int tikki = readyToControlTikki(0.5, 64, 1);
        LivingEntity kwami = (LivingEntity) entity(tikki);
        // Picks up the essence lying ahead, then moves: forward, sprinting, up.
        String out = Game.play("use entity " + tikki, "tick", "use", "tick", "inv", "key key.forward", "tick", "key key.forward",
                "key key.sprint", "tick", "key key.jump", "tick");
        // The player's visible slot 0 mirrors what the kwami carries: the 5 essence it just picked
        // up.
        assertTrue(out.contains("> inv\nDev's inventory (selected slot 0):\n  slot 0: 5 kwami_plus:kwami_essence\n"), out);
        assertEquals(5, AncientKwamiControlEvents.getStoredStack(kwami).m_41613_());
        // The expected 1.96 and 64.38 pin down the movement speeds; changing walk, sprint or
        // vertical speed changes them.
        assertEquals(1.96, kwami.m_20189_(), 1e-6);
        assertEquals(64.38, kwami.m_20186_(), 1e-6);

        // Hands the carried stack to Bob, then punches a pig.
        Game.play("join Bob", "/tp Bob 0.5 64 3.5", "as Dev", "use", "tick", "/tp Bob 9 64 9");
        assertEquals(5, count(Game.player("Bob"), "kwami_plus:kwami_essence"));
        assertTrue(AncientKwamiControlEvents.getStoredStack(kwami).m_41619_());
        LivingEntity pig = (LivingEntity) entity(id(Game.play("/summon minecraft:pig 0.5 64 4"), "Pig"));
        // Health is read before the attack, so the check is relative to the pig's starting value.
        float health = pig.health();
        out = Game.play("attack " + pig.m_19879_(), "tick");
        // While Dev controls the kwami, the attack command reaches the server as an
        // AncientKwamiAttackPacket.
        assertTrue(out.contains("[packet to server] AncientKwamiAttackPacket[]"), out);
        assertEquals(health - 1.0F, pig.health(), 1e-6);

        // Takes essence from a chest through the kwami's container screen.
        out = Game.play("/setblock 2 64 4 minecraft:chest", "join Alex", "as Alex", "/give @s kwami_plus:kwami_essence 2",
                "open 2 64 4", "shift 55", "close", "as Dev");
        // Facing south, the left key moves the kwami to its controller's left: east.
        out = Game.play(times(5, "key key.left", "tick"));
        // From the summon x of 0.5, reaching 2.4 means 1.9 blocks east over 5 ticks, 0.38 a tick,
        // which brings the kwami next to the chest at x 2.
        assertEquals(2.4, kwami.m_20185_(), 1e-6);
        // In a single chest screen 0–26 are the chest, 27–53 the main inventory and 54–62 the
        // hotbar, so Alex's shift 55 moved his essence from hotbar slot 1 into the chest; the
        // kwami's use opens that chest, and shift 0 moves its first slot into the kwami's.
        out = Game.play("use", "tick", "shift 0", "esc", "inv");
        assertTrue(out.contains("[screen] Container (Tikki)"), out);
        assertTrue(out.contains("> inv\nDev's inventory (selected slot 0):\n  slot 0: 2 kwami_plus:kwami_essence\n"), out);

        // The inventory key opens the kwami's inventory; its stop button ends control and gives the carried stack back.
        out = Game.play("key key.inventory", "tick", "screen", "click Stop Control", "tick");
        // The inventory key opens the kwami's own screen, whose Stop Control button sends the stop
        // packet; the server answers with -1.
        assertTrue(out.contains("[screen] Tikki's Inventory"), out);
        assertTrue(out.contains("[packet to server] StopAncientKwamiControlPacket[]"), out);
        assertTrue(out.contains("[packet to Dev] SyncAncientKwamiControlPacket[entityId=-1]"), out);
        // The -1 clears client state, and Dev's real inventory is back with the carried 2 essence
        // and the kwagatama.
        assertFalse(ClientAncientKwamiControl.isControlling());
        assertEquals(2, count(Game.player("Dev"), "kwami_plus:kwami_essence"));
        assertEquals(1, count(Game.player("Dev"), "kwami_plus:ancient_tikki_kwagatama"));
        assertFalse(AncientKwamiControlEvents.isControlledKwami(kwami));
    }

    @Test
    void controlEndsPastRangeOrWithoutItsKwamiAndThePlayerIsRestoredOnLogoutAndDeath() {
        // Alex drops his 3 essence as one stack, then moves away to 9 64 -9.
        Game.play("join Alex", "as Alex", "/give @s kwami_plus:kwami_essence 3", "select 1", "drop all", "/tp Alex 9 64 -9", "as Dev");
        // The item entity is taken to be the last entity made before this summon, so its id is the
        // Tikki's minus 1.
        int item = id(Game.play("/summon nastyas_miracle_stones_mod:tikki 5 64 -5"), "Tikki") - 1;
        int tikki = readyToControlTikki(0.5, 64, 1);
        // The player's own block use (before the client knows it controls), pickup and drop are refused.
        String out = Game.play("use entity " + tikki, "use block 3 64 3", "tick 40", "pickup " + item, "use", "tick", "drop", "inv");
        assertTrue(out.contains("> use block 3 64 3\nuse: FAIL\n"), out);
        // The player's pickup is refused while controlling, yet after the kwami's use the visible
        // slot holds all 3 essence, which the player's drop cannot release.
        assertTrue(out.contains("> pickup " + item + "\nnot picked up\n"), out);
        assertTrue(out.contains("> drop\nnothing was dropped\n> inv\nDev's inventory (selected slot 0):\n  slot 0: 3 kwami_plus:kwami_essence\n"), out);

        // Sprinting away: past 128 blocks from the body control ends.
        out = Game.play(times(222, "key key.forward", "key key.sprint", "tick"));
        // 222 ticks of sprinting forward are enough to pass the 128-block limit.
        assertTrue(out.contains("[to Dev] The kwami went too far from your body. Control ended."), out);
        // Far off with a carried stack, the kwami flies back with it.
        assertTrue(out.contains("[to Dev] Your kwami is coming back to you.\n[packet to Dev] SyncAncientKwamiControlPacket[entityId=-1]\n"
                + "[to Dev] The kwami went too far from your body. Control ended.\n"), out);
        // Wherever the stack ended up, with Dev or still on the kwami, the total is 3: nothing
        // lost or duplicated.
        assertEquals(3, count(Game.player("Dev"), "kwami_plus:kwami_essence")
                + AncientKwamiControlEvents.getStoredStack((LivingEntity) entity(tikki)).m_41613_());
        assertEquals(1, count(Game.player("Dev"), "kwami_plus:ancient_tikki_kwagatama"));

        // A kwami that is gone (Alex catches it) ends control.
        int second = id(Game.play("/summon nastyas_miracle_stones_mod:tikki 0.5 64 1"), "Tikki");
        // Control starts on the second Tikki, Alex's attack makes it gone, and the end reaches Dev
        // on Dev's next tick.
        out = Game.play("select 1", "use entity " + second, "as Alex", "attack " + second, "as Dev", "tick");
        assertTrue(out.contains("[packet to Dev] SyncAncientKwamiControlPacket[entityId=-1]"), out);
        assertEquals(1, count(Game.player("Dev"), "kwami_plus:ancient_tikki_kwagatama"));

        // Logging out and dying while controlling give the real inventory back first; the player comes back at the body.
        int third = id(Game.play("/tp @s 2.5 64 -1.5", "/summon nastyas_miracle_stones_mod:tikki 0.5 64 1"), "Tikki");
        // Dev moves the kwami one tick, then logs out and back in.
        Game.play("select 1", "use entity " + third, "key key.forward", "tick", "leave Dev", "join Dev", "as Dev");
        assertEquals(1, count(Game.player("Dev"), "kwami_plus:ancient_tikki_kwagatama"));
        // Doubles compared exactly: Dev stands at the tp point, unchanged by the kwami's one-tick
        // move.
        assertEquals(List.of(2.5, 64.0, -1.5), List.of(Game.player("Dev").m_20185_(), Game.player("Dev").m_20186_(), Game.player("Dev").m_20189_()));
        assertFalse(AncientKwamiControlEvents.isControlledKwami((LivingEntity) entity(third)));
        out = Game.play("select 1", "use entity " + third, "die", "entities");
        // The -1 sync comes right before the death line, and the kwagatama dropped at death shows
        // up as an item entity.
        assertTrue(out.contains("[packet to Dev] SyncAncientKwamiControlPacket[entityId=-1]\nDev died"), out);
        assertTrue(out.contains("minecraft:item ItemEntity[Ancient Tikki Kwagatama"), out);
        assertFalse(AncientKwamiControlEvents.isControlledKwami((LivingEntity) entity(third)));
    }

    @Test
    void aPendingStackTheKwamiMayNotCarryIsDroppedOnceWhenTheKwamiIsLoaded() {
        // The record stopping control leaves when its kwami is not loaded, here holding a Miraculous.
        int tikki = id(Game.play("/summon nastyas_miracle_stones_mod:tikki 3 64 3"), "Tikki");
        // The pending record is written by hand: a miraculous stack saved under the stack key and
        // this Tikki's id under the kwami key.
        Item miraculous = ForgeRegistries.ITEMS.getValue(new ResourceLocation("nastyas_miracle_stones_mod:ladybug_miraculous_red"));
        CompoundTag data = Game.player("Dev").getPersistentData();
        data.m_128365_("BeldeBexAncientPendingProxyStack", new ItemStack(miraculous).m_41739_(new CompoundTag()));
        data.m_128362_("BeldeBexAncientPendingProxyKwami", entity(tikki).m_20148_());
        String out = Game.play("tick 5", "entities");
        // Two pieces means the dropped miraculous is listed exactly once after 5 ticks.
        assertEquals(2, out.split("ItemEntity\\[Ladybug Miraculous Red").length, out);
        // The stack key is gone, so the record is handled one time only.
        assertFalse(data.m_128441_("BeldeBexAncientPendingProxyStack"));
    }

    @Test
    void controlTakesAPerchedKwamiOffTheShoulderAndTellsTheClients() {
        int tikki = readyToControlTikki(0.5, 64, 2);
        // Sneak-attacking the kwami perches it on Dev's left shoulder; using the kwagatama on it
        // then starts control.
        String out = Game.play("sneak on", "attack " + tikki, "sneak off", "tick", "select 1", "use entity " + tikki, "tick");
        assertTrue(out.contains("[to Dev] Tikki is now on your left shoulder."), out);
        // Taking control sends the perch sync with perched=false for slot 0 and Dev as owner.
        assertTrue(out.contains("SyncKwamiPerchPacket[entityId=" + tikki + ", ownerId=" + Game.player("Dev").m_20148_() + ", slot=0, perched=false]"), out);
        double z = entity(tikki).m_20189_();
        Game.play("key key.forward", "tick", "key key.forward", "tick");
        // Two forward ticks add 0.76, 0.38 a tick, the same step as the sideways move in the
        // movement test.
        assertEquals(z + 0.76, entity(tikki).m_20189_(), 1e-6);
    }
}
