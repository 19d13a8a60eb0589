/*
 * Plays carried kwamis end to end through Game's console: each test starts a new world, summons
 * kwamis, runs console commands, then checks entities, Dev's inventory and the printed output.
 * Punching a free kwami turns it into a carried-kwami stack that keeps its type and persistent
 * data. Using, dropping or chest-storing such a stack, or holding it too long away from its
 * miraculous, brings the kwami back as an entity. Helpers find entities by registry id or numeric
 * id and find carried stacks by item.
 */
package com.beldebex.kwami;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beldebex.BeldeBex;
import com.beldebex.Game;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

// Carried kwamis, played through the console.
class CarriedKwamiJobsTest {
    /**
     * Namespace prefix shared by kwami entity ids, miraculous item ids and the stored kwami type,
     * so "tikki" becomes BASE + "tikki".
     */
    private static final String BASE = "nastyas_miracle_stones_mod:";

    /**
     * A fresh world per test keeps numeric ids, inventories and tick counts from one test out of
     * the next.
     */
    @BeforeEach
    void newWorld() {
        Game.newWorld();
    }

    private static int summon(String kwami, String at) {
        // Turns the /summon output into the new entity's numeric id, which later commands such as
        // "attack <id>" take.
        return Game.summoned(Game.play("/summon " + BASE + kwami + " " + at), null);
    }

    private static List<Entity> entities(String id) {
        // Keeps entities for which m_213877_ is false and whose type's registry key equals id, so
        // the list may be empty or hold several.
        return Game.server().m_129783_().allEntities().stream().filter(e -> !e.m_213877_())
                .filter(e -> ForgeRegistries.ENTITY_TYPES.getKey(e.m_6095_()).toString().equals(id)).toList();
    }

    private static LivingEntity kwami(String type) {
        // Fails unless exactly one kwami of the type exists, so a duplicate release also fails the
        // test.
        List<Entity> found = entities(BASE + type);
        assertEquals(1, found.size(), type);
        return (LivingEntity) found.get(0);
    }

    private static LivingEntity byId(int id) {
        // The cast lets null through when no entity has the id, which the miraculous test checks
        // for after Plagg leaves.
        return (LivingEntity) Game.server().m_129783_().m_6815_(id);
    }

    private static List<ItemStack> carried(String player) {
        // Dev's main inventory filtered to carried-kwami stacks, in slot order.
        return Game.player(player).m_150109_().f_35974_.stream().filter(s -> s.m_150930_(BeldeBex.CARRIED_KWAMI.get())).toList();
    }

    private static void assertAt(double x, double y, double z, Entity entity) {
        // Each axis is compared within 0.01, and the entity's toString is only built when an
        // assertion fails.
        Vec3 pos = entity.m_20182_();
        assertEquals(x, pos.f_82479_, 0.01, entity::toString);
        assertEquals(y, pos.f_82480_, 0.01, entity::toString);
        assertEquals(z, pos.f_82481_, 0.01, entity::toString);
    }

    @Test
    void punchingKwamisCarriesThemWithTheirData() {
        int tikki = summon("tikki", "2 64 2");
        int plagg = summon("plagg", "3 64 3");
        // The mark tests that the stack keeps the whole persistent compound, not just the type.
        byId(tikki).getPersistentData().m_128359_("Mark", "kept");
        String out = Game.play("select 2", "attack " + tikki, "attack " + plagg, "inv");

        // Tikki is reported dead at its summon spot with full health 20.0, so it was taken away,
        // not hurt.
        assertTrue(out.contains("Tikki #" + tikki + " at 2.00, 64.00, 2.00], health 20.0, dead"), out);
        assertTrue(entities(BASE + "tikki").isEmpty() && entities(BASE + "plagg").isEmpty());
        // Stacks come back in slot order: Tikki, punched first, is index 0 and Plagg index 1.
        List<ItemStack> stacks = carried("Dev");
        assertEquals(2, stacks.size());
        CompoundTag tikkiTag = stacks.get(0).m_41783_();
        assertEquals(BASE + "tikki", tikkiTag.m_128461_(CarriedKwamiItem.KWAMI_TYPE_KEY));
        assertEquals("Tikki", stacks.get(0).m_41786_().getString());
        assertEquals("kept", tikkiTag.m_128469_(CarriedKwamiItem.KWAMI_DATA_KEY).m_128461_("Mark"));
        assertEquals(BASE + "plagg", stacks.get(1).m_41783_().m_128461_(CarriedKwamiItem.KWAMI_TYPE_KEY));
    }

    @Test
    void aKwamiOfAnotherPlayerOrBusyIsNotTakenAndEssenceFeeds() {
        int tikki = summon("tikki", "2 64 2");
        int plagg = summon("plagg", "3 64 3");
        int nooroo = summon("nooroo", "4 64 4");
        Game.play("join Alex", "select 3");
        // Tikki is bonded to Alex, so Dev's punch must leave it at full health; Plagg's Miracle
        // Box flag makes it a busy kwami.
        byId(tikki).getPersistentData().m_128362_("BeldeBexBondOwner", Game.player("Alex").m_20148_());
        byId(plagg).getPersistentData().m_128379_("BeldeBexMiracleBoxKwami", true);

        Game.play("attack " + tikki, "attack " + plagg);
        assertEquals(20.0F, byId(tikki).health());
        assertTrue(byId(plagg).health() < 20.0F, "a busy kwami takes the punch as an ordinary attack");
        // With essence selected, the punch on Nooroo starts a bond instead, so Nooroo stays alive
        // and no stack appears.
        String out = Game.play("/give @s kwami_plus:kwami_essence", "select 1", "attack " + nooroo);
        assertTrue(out.contains("[to Dev] You started a bond with Nooroo"), out);
        assertTrue(byId(nooroo).m_6084_());
        assertTrue(carried("Dev").isEmpty());
    }

    @Test
    void aKwamiCarryingAMiraculousGivesItUp() {
        int tikki = summon("tikki", "2 64 2");
        int plagg = summon("plagg", "3 64 3");
        // Each kwami gets a miraculous to hand back, stored through carry below.
        carry(tikki, "ladybug_miraculous_red");
        carry(plagg, "black_ring");

        Game.play("select 2", "attack " + tikki);
        // Tikki's miraculous goes to inventory index 1, and Tikki, instead of becoming a stack,
        // stays alive with Dev as its carrier owner.
        assertEquals(BASE + "ladybug_miraculous_red", ForgeRegistries.ITEMS.getKey(Game.player("Dev").m_150109_().f_35974_.get(1).m_41720_()).toString());
        assertTrue(byId(tikki).m_6084_(), "the kwami joins the player who took its miraculous");
        assertEquals(Game.player("Dev").m_20148_(), byId(tikki).getPersistentData().m_128342_("BeldeBexCarrierOwner"));

        // No room: the miraculous falls at the player's feet, and the kwami with it, as a carried kwami.
        Game.play("/give @s minecraft:cake 34", "attack " + plagg);
        // Plagg is gone; the two item entities are its miraculous and its carried stack, the stack
        // told apart by a non-null kwami type.
        assertNull(byId(plagg));
        assertEquals(2, entities("minecraft:item").size());
        assertTrue(entities("minecraft:item").stream().anyMatch(e -> CarriedKwamiItem.kwamiType(((ItemEntity) e).m_32055_()) != null));
    }

    private static void carry(int kwami, String miraculous) {
        ItemStack stack = new ItemStack(ForgeRegistries.ITEMS.getValue(new ResourceLocation(BASE + miraculous)));
        // One item of the named miraculous, saved with m_41739_ into a new compound under
        // BeldeBexRetrieveMiraculous in the kwami's persistent data.
        byId(kwami).getPersistentData().m_128365_("BeldeBexRetrieveMiraculous", stack.m_41739_(new CompoundTag()));
    }

    @Test
    void usingACarriedKwamiReleasesItInFrontOrNextToTheHolderOfItsMiraculous() {
        int tikki = summon("tikki", "2 64 2");
        int plagg = summon("plagg", "3 64 3");
        byId(tikki).getPersistentData().m_128359_("Mark", "kept");
        // Dev carries both kwamis; Alex moves to 10 64 10 and wears Plagg's black ring, which
        // makes Alex Plagg's release point.
        Game.play("select 1", "attack " + tikki, "attack " + plagg,
                "join Alex", "as Alex", "/tp @s 10 64 10", "/give @s " + BASE + "black_ring", "select 1", "wear", "as Dev");

        // After both stacks, a blank carried_kwami stack with no kwami type is used too and must
        // not be consumed.
        Game.play("select 1", "use", "select 2", "use", "/give @s kwami_plus:carried_kwami", "select 1", "use");
        assertTrue(carried("Dev").size() == 1 && CarriedKwamiItem.kwamiType(carried("Dev").get(0)) == null, "a stack without a kwami stays");
        // Taking away the two players leaves exactly two living entities, the released kwamis.
        assertEquals(2, Game.server().m_129783_().allEntities().stream().filter(e -> e instanceof LivingEntity).count() - 2);
        // Tikki's miraculous has no wearer, so Tikki appears in front of Dev: y 64 + 1.62 * 0.65 ≈
        // 65.05, z 0.5 + 1.15 = 1.65.
        assertAt(0.5, 64 + 1.62 * 0.65, 0.5 + 1.15, kwami("tikki"));
        assertEquals("kept", kwami("tikki").getPersistentData().m_128461_("Mark"));
        // Plagg appears over Alex instead, y 64 + 1.62 + 0.2 = 65.82, and records Alex as carrier
        // owner.
        assertAt(10, 64 + 1.62 + 0.2, 10, kwami("plagg"));
        assertEquals(Game.player("Alex").m_20148_(), kwami("plagg").getPersistentData().m_128342_("BeldeBexCarrierOwner"));
    }

    @Test
    void aCarriedKwamiHeldWithoutItsMiraculousLeaves() {
        int tikki = summon("tikki", "2 64 2");
        int plagg = summon("plagg", "3 64 3");
        int nooroo = summon("nooroo", "4 64 4");
        // Dev carries all three and wears Plagg's ring; Alex, at 10 64 10, wears Tikki's
        // miraculous; nobody wears Nooroo's.
        Game.play("select 3", "attack " + tikki, "attack " + plagg, "attack " + nooroo, "/give @s " + BASE + "black_ring", "select 4", "wear",
                "join Alex", "as Alex", "/tp @s 10 64 10", "/give @s " + BASE + "ladybug_miraculous_red", "select 1", "wear", "as Dev");

        // After 239 ticks all three stacks remain; the 240th tick releases the two whose
        // miraculous Dev is not wearing.
        Game.play("tick 239");
        assertEquals(3, carried("Dev").size());
        Game.play("tick");
        assertAt(10, 64 + 1.62 + 0.2, 10, kwami("tikki"));
        // Tikki goes to Alex, who wears its miraculous; Nooroo, with no wearer, appears at 0.5, 64
        // + 1.62, 0.5.
        assertAt(0.5, 64 + 1.62, 0.5, kwami("nooroo"));
        assertEquals(1, carried("Dev").size(), "plagg stays with the holder of its miraculous");
        // Plagg's remaining stack shows a held-tick count of 0 after those 240 ticks.
        assertEquals(0, carried("Dev").get(0).m_41783_().m_128451_(CarriedKwamiItem.HELD_TICKS_KEY));
    }

    @Test
    void aStackOfAnUnknownKwamiReleasesNothing() {
        // The type id names no known kwami, so using the stack, dropping it and waiting 100 ticks
        // must spawn nothing.
        ItemStack stack = new ItemStack(BeldeBex.CARRIED_KWAMI.get());
        stack.m_41784_().m_128359_(CarriedKwamiItem.KWAMI_TYPE_KEY, BASE + "nobody");
        Game.player("Dev").m_150109_().f_35974_.set(1, stack);

        Game.play("select 1", "use", "drop", "tick 100");
        assertTrue(Game.server().m_129783_().allEntities().stream().noneMatch(e -> e instanceof LivingEntity && !e.m_20148_().equals(Game.player("Dev").m_20148_())));
        assertEquals(1, entities("minecraft:item").size(), "the dropped stack stays an item");
    }

    @Test
    void droppedCarriedKwamisRespawn() {
        int tikki = summon("tikki", "2 64 2");
        int plagg = summon("plagg", "3 64 3");
        // Both stacks are dropped; after 79 ticks they are still items.
        Game.play("select 1", "attack " + tikki, "attack " + plagg, "drop", "select 2", "drop", "tick 79");
        assertEquals(2, entities("minecraft:item").size());
        // Read as Tikki's landing spot, since Tikki is later expected there.
        Vec3 landed = entities("minecraft:item").get(0).m_20182_();

        // Twenty ticks later both items are gone and both kwamis exist again.
        Game.play("tick 20");
        assertTrue(entities("minecraft:item").isEmpty());
        assertAt(landed.f_82479_, landed.f_82480_, landed.f_82481_, kwami("tikki"));
        kwami("plagg");
    }

    @Test
    void carriedKwamisLeftInAChestEscapeWhenItIsClosed() {
        int tikki = summon("tikki", "2 64 2");
        int plagg = summon("plagg", "3 64 3");
        // Four shift moves put both carried kwamis, a blank carried_kwami stack and one essence
        // into a new chest at 4 64 0.
        Game.play("select 5", "attack " + tikki, "attack " + plagg, "/give @s kwami_plus:carried_kwami", "/give @s kwami_plus:kwami_essence",
                "/setblock 4 64 0 minecraft:chest", "open 4 64 0", "shift 55", "shift 56", "shift 57", "shift 58");
        assertTrue(carried("Dev").isEmpty());

        String out = Game.play("close", "tick", "block 4 64 0");
        // Closing the chest releases the kwamis over it: 4 + 0.5, 64 + 1.25, 0 + 0.5.
        assertAt(4.5, 65.25, 0.5, kwami("tikki"));
        assertAt(4.5, 65.25, 0.5, kwami("plagg"));
        assertTrue(out.contains("ChestBlockEntity {Items:[{Slot:2b,id:\"kwami_plus:carried_kwami\",Count:1b},"
                + "{Slot:3b,id:\"kwami_plus:kwami_essence\",Count:1b}]}"), out);
    }
}
