/*
 * Plays the kwami realm through the console. Dev controls a kwami with an ancient kwagatama, flies
 * it to a placed Miracle Box and uses it to enter a realm level, where Dev is parked and the kwami
 * and miraculous appear as tagged realm displays. Dev comes back through the pedestal, by stopping
 * control or by logging out, each time with the items kept. Helpers build the usual setup, find
 * displays by their BeldeBexRealmDisplayKind tag and turn a target position into counted key
 * presses.
 */
package com.beldebex.realm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beldebex.Game;
import com.beldebex.ancient.AncientKwamiControlEvents;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.registries.ForgeRegistries;

/** The kwami realm jobs, played from the console: entering through a Miracle Box, coming back, protection, displays. */
class KwamiRealmJobsTest {
    /**
     * A fresh world per test, so realm builds, players and ids from one test do not reach the
     * next.
     */
    @BeforeEach
    void newWorld() {
        Game.newWorld();
    }

    static int id(String out, String name) {
        // Reads the numeric id of the entity named name from summon output.
        return Game.summoned(out, name);
    }

    static ServerLevel realm() {
        // The level keyed by KwamiRealmEvents.KWAMI_REALM; the native realm test looks up its own
        // key instead.
        return Game.server().m_129880_(KwamiRealmEvents.KWAMI_REALM);
    }

    static ServerPlayer dev() {
        return Game.player("Dev");
    }

    /** The center of Dev's realm platform: the parked body is 8 blocks under it. */
    static BlockPos center() {
        return BlockPos.m_274561_(dev().m_20185_(), dev().m_20186_() + 8.0, dev().m_20189_());
    }

    /** The stacks in the player's main inventory. */
    static long items(ServerPlayer player) {
        // Counts non-empty stacks, so a stack of 64 counts once.
        return player.m_150109_().f_35974_.stream().filter(stack -> !stack.m_41619_()).count();
    }

    static List<Entity> displays(String kind) {
        // Only realm displays whose kind tag equals kind count; anything else in the realm level
        // is ignored.
        return realm().allEntities().stream().filter(entity -> KwamiRealmEvents.isRealmDisplay(entity)
                && kind.equals(entity.getPersistentData().m_128461_("BeldeBexRealmDisplayKind"))).toList();
    }

    static LivingEntity controlled() {
        // Throws when no kwami display is under control.
        return (LivingEntity) displays("kwami").stream()
                .filter(entity -> AncientKwamiControlEvents.isControlledKwami((LivingEntity) entity)).findFirst().orElseThrow();
    }

    /** Dev holds an ancient Tikki kwagatama (slot 1) and a box (slot 3), wears the ladybug miraculous; returns a Tikki's id at 0.5 64 1. */
    static int readyTikki() {
        Game.play("/give @s kwami_plus:ancient_tikki_kwagatama", "/give @s nastyas_miracle_stones_mod:ladybug_miraculous_red",
                "/give @s nastyas_miracle_stones_mod:miracle_box_classic", "select 2", "wear");
        return id(Game.play("/summon nastyas_miracle_stones_mod:tikki 0.5 64 1"), "Tikki");
    }

    static String[] press(String key, long times) {
        List<String> lines = new ArrayList<>();
        // Every press is paired with one tick; zero times gives an empty array.
        for (long i = 0; i < times; i++) {
            lines.add("key " + key);
            lines.add("tick");
        }
        return lines.toArray(String[]::new);
    }

    /** Flies the controlled kwami (0.38 a key press) along z, then x, then down by the given presses. */
    static void fly(double x, double z, int down) {
        LivingEntity kwami = controlled();
        double dz = z - kwami.m_20189_();
        // Presses are distance over 0.38, rounded, so 1.9 blocks gives 5; positive dz presses
        // forward and positive dx presses left.
        Game.play(press(dz > 0 ? "key.forward" : "key.back", Math.round(Math.abs(dz) / 0.38)));
        double dx = x - kwami.m_20185_();
        Game.play(press(dx > 0 ? "key.left" : "key.right", Math.round(Math.abs(dx) / 0.38)));
        // The descent is a press count, not a distance.
        Game.play(press("key.sneak", down));
    }

    @Test
    void aControlledKwamiUsingItsMiracleBoxEntersItsRealmAndThePedestalBringsThePlayerBack() {
        // Mistakes: another player's box, a box of the other family.
        Game.play("join Alex", "as Alex", "/give @s nastyas_miracle_stones_mod:miracle_box_classic", "select 1", "place 0 64 3",
                "/tp Alex 9 64 -9", "as Dev");
        int tikki = readyTikki();
        // Boxes stand along x at z 3: Alex's classic at 0, Dev's native Russian at 2, Dev's
        // classic at 4.
        Game.play("/give @s nastyas_miracle_stones_mod:native_russian_miracle_box", "select 2", "place 2 64 3", "select 3", "place 4 64 3");
        String out = Game.play("select 1", "use entity " + tikki, "tick", "use", "tick");
        // Five left presses move the kwami 5 * 0.38 = 1.9 blocks along x, from the box at 0 to the
        // one at 2.
        out += Game.play(press("key.left", 5));
        out += Game.play("use", "tick");
        assertTrue(out.contains("[to Dev] This is not your Miracle Box."), out);
        assertTrue(out.contains("[to Dev] This kwami does not belong to this Miracle Box."), out);
        // Both refusals leave Dev in the level from m_129783_.
        assertSame(Game.server().m_129783_(), dev().m_9236_());

        // Dev's own box: the realm is built around Dev's cell, the body parked under it, control moves to the visitor.
        out = Game.play(press("key.left", 5));
        out += Game.play("use", "tick");
        assertTrue(out.contains("[to Dev] You are now controlling Tikki.\n[to Dev] You entered the Kwami Realm.\n"), out);
        assertSame(realm(), dev().m_9236_());
        assertTrue(dev().m_20145_());
        BlockPos center = center();
        // Blocks at fixed offsets from the center show the platform exists: one above it, one at
        // +1 x, one at +18 x.
        assertSame(Blocks.f_50386_, realm().m_8055_(center.m_7494_()).m_60734_());
        assertSame(Blocks.f_50542_, realm().m_8055_(center.m_7918_(1, 0, 0)).m_60734_());
        assertSame(Blocks.f_50472_, realm().m_8055_(center.m_7918_(18, 0, 0)).m_60734_());
        Entity display = displays("miraculous").get(0);
        assertTrue(display instanceof Display.ItemDisplay);
        assertEquals("tikki", display.getPersistentData().m_128461_("BeldeBexRealmDisplayKwami"));
        assertEquals("tikki", controlled().getPersistentData().m_128461_("BeldeBexRealmDisplayKwami"));
        // Dev holds nothing in the realm; the two stacks are back after returning.
        assertEquals(0, items(dev()));

        // The controlled kwami flies in front of the pedestal and uses it.
        fly(center.m_123341_() + 0.5, center.m_123343_() - 1.3, 2);
        out = Game.play("use", "tick");
        assertTrue(out.contains("[to Dev] You returned from the Kwami Realm."), out);
        assertSame(Game.server().m_129783_(), dev().m_9236_());
        // Dev returns at x 0.5 and z 0.5, within 1e-6.
        assertEquals(0.5, dev().m_20185_(), 1e-6);
        assertEquals(0.5, dev().m_20189_(), 1e-6);
        assertFalse(dev().m_20145_());
        assertFalse(AncientKwamiControlEvents.isControllingAny(dev()));
        assertEquals(2, items(dev()));
        // The companion Tikki waits in front of the player.
        Entity companion = Game.server().m_129783_().m_6815_(tikki);
        assertTrue(companion.m_6084_());
        assertEquals(dev().m_20148_(), companion.getPersistentData().m_128342_("BeldeBexCarrierOwner"));
        // m_20280_ below 4.0 keeps Tikki close to Dev.
        assertTrue(companion.m_20280_(dev()) < 4.0);
    }

    @Test
    void stoppingControlOrLoggingOutInTheRealmBringsThePlayerBackWithItsCompanion() {
        int tikki = readyTikki();
        // The box at 0 64 3 is used straight after control starts, with no flying.
        Game.play("select 3", "place 0 64 3", "select 1", "use entity " + tikki, "tick", "use", "tick");
        // Stop Control is clicked on the screen the inventory key opens.
        String out = Game.play("key key.inventory", "tick", "click Stop Control", "tick");
        assertTrue(out.contains("[to Dev] You are no longer controlling the kwami, so you left the realm.\n"), out);
        assertTrue(out.contains("[to Dev] You returned from the Kwami Realm."), out);
        // Control does not start again, and the visitor stays in its realm.
        assertFalse(out.contains("You are now controlling"), out);
        assertFalse(out.contains("Your kwami is coming back to you."), out);
        assertSame(Game.server().m_129783_(), dev().m_9236_());
        assertTrue(Game.server().m_129783_().m_6815_(tikki).m_6084_());

        // Again from the companion in front of the player, then logging out.
        Game.play("use entity " + tikki, "tick");
        // Four sneak presses come first this time before the box is used.
        Game.play(press("key.sneak", 4));
        out = Game.play("use", "tick");
        assertTrue(out.contains("[to Dev] You entered the Kwami Realm."), out);
        // Logging out inside the realm returns Dev on the next login and tick.
        out = Game.play("leave Dev", "join Dev", "as Dev", "tick");
        assertTrue(out.contains("[to Dev] You returned from the Kwami Realm."), out);
        assertSame(Game.server().m_129783_(), dev().m_9236_());
        assertFalse(dev().m_20145_());
        // The stored return dimension tag is removed once Dev is back.
        assertFalse(dev().getPersistentData().m_128441_("BeldeBexRealmReturnDim"));
        assertEquals(2, items(dev()));
    }

    @Test
    void theRealmKeepsItsBlocksAndDisplaysWhileItsDisplaysMove() {
        // Tikki's miraculous goes back to Dev's box through its kwagatama; Dev then visits as Plagg.
        Game.play("/give @s nastyas_miracle_stones_mod:miracle_box_classic", "/give @s nastyas_miracle_stones_mod:ladybug_miraculous_red",
                "/give @s kwami_plus:kwami_essence", "/give @s kwami_plus:tikki_kwagatama", "select 1", "place 5 64 5", "select 2", "wear");
        int tikki = id(Game.play("/summon nastyas_miracle_stones_mod:tikki 2 64 2"), "Tikki");
        // Essence then the kwagatama opens Tikki's menu; Return to Box and 100 ticks send Tikki to
        // the box at 5 64 5, then Dev wears Plagg's miraculous.
        String out = Game.play("select 3", "use entity " + tikki, "tick", "select 4", "use entity " + tikki, "tick",
                "click Return to Box", "tick 100", "/give @s kwami_plus:ancient_plagg_kwagatama", "/give @s nastyas_miracle_stones_mod:cat_miraculous_red",
                "select 2", "wear", "select 1");
        assertTrue(out.contains("[to Dev] Tikki is back in the Miracle Box."), out);
        int plagg = id(Game.play("/summon nastyas_miracle_stones_mod:plagg 5.5 64 3"), "Plagg");
        out = Game.play("use entity " + plagg, "tick", "use", "tick");
        assertTrue(out.contains("[to Dev] You entered the Kwami Realm."), out);
        // The echo is the kwami display tagged tikki, shown while Plagg is the visitor.
        LivingEntity echo = (LivingEntity) displays("kwami").stream()
                .filter(entity -> "tikki".equals(entity.getPersistentData().m_128461_("BeldeBexRealmDisplayKwami"))).findFirst().orElseThrow();
        Entity item = displays("miraculous").get(0);
        LivingEntity visitor = controlled();
        BlockPos center = center();

        // Health before Alex's attacks, to compare after them.
        float health = echo.health();
        // Alex walks in: breaking, placing, using and punching the displays all fail.
        out = Game.play("join Alex", "as Alex", "dimension kwami_plus:kwami_realm", "/tp Alex " + (center.m_123341_() + 0.5) + " 65 "
                + (center.m_123343_() + 4.5), "/give @s kwami_plus:tikki_statue", "select 1",
                "break " + center.m_123341_() + " 64 " + (center.m_123343_() + 4), "place " + center.m_123341_() + " 64 " + (center.m_123343_() + 6),
                "attack " + echo.m_19879_(), "attack " + item.m_19879_(), "use entity " + item.m_19879_(), "select 0", "use entity " + echo.m_19879_());
        assertTrue(out.contains("not broken"), out);
        // The block at +4 z stays and nothing appears at +6 z, so breaking and placing both
        // failed.
        assertSame(Blocks.f_50542_, realm().m_8055_(center.m_7918_(0, 0, 4)).m_60734_());
        assertTrue(realm().m_8055_(center.m_7918_(0, 1, 6)).m_60795_());
        assertEquals(health, echo.health(), 1e-6);
        assertTrue(echo.m_6084_() && item.m_6084_());
        // Punching or using the displays gives Alex no carried_kwami stack.
        assertEquals(0, Game.player("Alex").m_150109_().f_35974_.stream().filter(stack -> stack.m_150930_(
                ForgeRegistries.ITEMS.getValue(new ResourceLocation("kwami_plus:carried_kwami")))).count());

        // Each tick the miraculous bobs over its podium and the echo roams; the visitor waits for its player.
        double itemY = item.m_20186_();
        double echoX = echo.m_20185_();
        double echoZ = echo.m_20189_();
        double visitorZ = visitor.m_20189_();
        Game.play("as Dev", "tick 10");
        assertNotEquals(itemY, item.m_20186_());
        // The miraculous moves every tick but stays within 0.056 of its stored BeldeBexRealmHomeY.
        assertEquals(item.getPersistentData().m_128459_("BeldeBexRealmHomeY"), item.m_20186_(), 0.056);
        // Echo movement is summed x and z change, which must exceed 0.1.
        assertTrue(Math.abs(echo.m_20185_() - echoX) + Math.abs(echo.m_20189_() - echoZ) > 0.1);
        // With no keys from Dev, the visitor's z stays put.
        assertEquals(visitorZ, visitor.m_20189_(), 1e-6);
    }

    @Test
    void theNativeRussianBoxLeadsItsFamilyToTheNativeRealmAndAKwamiWithoutARealmNowhere() {
        Game.play("/give @s kwami_plus:ancient_mei_shi_kwagatama", "/give @s nastyas_miracle_stones_mod:spirit_miraculous_camo",
                "/give @s nastyas_miracle_stones_mod:miracle_box_classic", "select 2", "wear", "select 3", "place 0 64 3", "select 1");
        int meiShi = id(Game.play("/summon nastyas_miracle_stones_mod:mei_shi 0.5 64 1"), "Mei Shi");
        String out = Game.play("use entity " + meiShi, "tick", "use", "tick", "key key.inventory", "tick", "click Stop Control", "tick");
        // The Mei Shi use is refused with the ancient kwagatama hint, and control is then stopped.
        assertTrue(out.contains("[to Dev] Control a kwami with an Ancient Kwagatama to enter its realm."), out);

        Game.play("/give @s kwami_plus:ancient_luuna_kwagatama", "/give @s nastyas_miracle_stones_mod:wolf_miraculous_blue",
                "/give @s nastyas_miracle_stones_mod:native_russian_miracle_box", "select 3", "wear", "select 4", "place 2 64 3", "select 2");
        int luuna = id(Game.play("/summon nastyas_miracle_stones_mod:luuna 2.5 64 1"), "Luuna");
        out = Game.play("use entity " + luuna, "tick", "use", "tick");
        assertTrue(out.contains("[to Dev] You entered the Kwami Realm."), out);
        ServerLevel nativeRealm = Game.server().m_129880_(KwamiRealmEvents.NATIVE_KWAMI_REALM);
        assertSame(nativeRealm, dev().m_9236_());
        // The controlled Luuna shows up as a realm display tagged luuna in the native realm level.
        assertTrue(nativeRealm.allEntities().stream().anyMatch(entity -> entity instanceof LivingEntity living
                && KwamiRealmEvents.isRealmDisplay(living) && AncientKwamiControlEvents.isControlledKwami(living)
                && "luuna".equals(entity.getPersistentData().m_128461_("BeldeBexRealmDisplayKwami"))));
    }
}
