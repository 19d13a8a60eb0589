/*
 * Plays Miracle Box scenarios through the Game console harness and checks the results in the
 * transcript, block reads, persistent data and the bond capability. The shared helpers find entity
 * ids in command output, read a player's KwamiBond and filter world entities by base-mod type. The
 * tikkiMiraculousInTheBox setup gets the world to a Tikki whose miraculous sits in Dev's box, and
 * the box tests build on that state. The tests cover box ownership, calling a kwami out and
 * sending it home, outings to a chest, following after death, miraculous identity under theft, and
 * the box and held-item commands.
 */
package com.beldebex.box;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beldebex.Game;
import com.beldebex.bond.KwamiBond;
import com.beldebex.bond.KwamiBondOwnership;
import com.beldebex.bond.KwamiBondProvider;
import com.beldebex.client.HeldItemPlacement;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/** The Miracle Box jobs, played from the console: ownership, calling kwamis out, outings, recovery, stolen miraculouses, commands. */
class MiracleBoxJobsTest {
    /**
     * The base type key that box emergence and ownership are stored under in these checks.
     */
    static final ResourceLocation TIKKI = new ResourceLocation("nastyas_miracle_stones_mod", "tikki");
    /**
     * Dev's box position, the same one that tikkiMiraculousInTheBox places.
     */
    static final BlockPos BOX = new BlockPos(5, 64, 5);

    /**
     * Each test gets a fresh world, since the box tests depend on which slots hold what and on who
     * owns which block.
     */
    @BeforeEach
    void newWorld() {
        Game.newWorld();
    }

    static String id(String out, String name) {
        // Matches the name followed by either " (entity " or any non-space text and " #", then
        // captures the number. For example, "Ladybug Miraculous Red #34" gives "34". If the name
        // is missing, the test fails with the output shown.
        Matcher matcher = Pattern.compile(Pattern.quote(name) + "(?: \\(entity |\\S* #)(\\d+)").matcher(out);
        assertTrue(matcher.find(), out);
        return matcher.group(1);
    }

    static KwamiBond bond(String player) {
        // Reads a player's KwamiBond from the capability, and fails if the player has none.
        return Game.player(player).getCapability(KwamiBondProvider.KWAMI_BOND).resolve().orElseThrow();
    }

    static List<Entity> kwamis(String type) {
        // Compares each entity's registry key, as a string, with the full base-mod id, so only
        // kwamis of exactly that type are counted.
        return Game.server().m_129783_().allEntities().stream()
                .filter(entity -> ("nastyas_miracle_stones_mod:" + type).equals(String.valueOf(ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_()))))
                .toList();
    }

    static List<Entity> boxKwamis() {
        // Only Tikkis with the box-kwami flag count, which leaves out the Tikki that was summoned
        // as a companion.
        return kwamis("tikki").stream().filter(kwami -> kwami.getPersistentData().m_128471_("BeldeBexMiracleBoxKwami")).toList();
    }

    /**
     * Dev places a box at 5 64 5, wears the ladybug miraculous, bonds with a summoned Tikki, binds a Tikki kwagatama
     * (held, slot 3) and sends the miraculous to the box with it; returns Tikki's id.
     */
    static String tikkiMiraculousInTheBox() {
        Game.play("/give @s nastyas_miracle_stones_mod:miracle_box_classic", "/give @s nastyas_miracle_stones_mod:ladybug_miraculous_red",
                "/give @s kwami_plus:kwami_essence", "/give @s kwami_plus:tikki_kwagatama", "select 1", "place 5 64 5", "select 2", "wear");
        String tikki = id(Game.play("/summon nastyas_miracle_stones_mod:tikki 2 64 2"), "Tikki");
        // Feeds Tikki and binds the kwagatama to it, then picks "Return to Box" and waits 100
        // ticks until Tikki is back inside.
        String out = Game.play("select 3", "use entity " + tikki, "tick", "select 4", "use entity " + tikki, "tick",
                "click Return to Box", "tick 100");
        assertTrue(out.contains("[to Dev] Tikki is back in the Miracle Box."), out);
        return tikki;
    }

    @Test
    void placingAMiracleBoxRecordsItsOwnerAndMakesItTheOwnersReturnBox() {
        // Dev and Alex each place a box, so the test can check that every box records its own
        // placer.
        String out = Game.play("/give @s nastyas_miracle_stones_mod:miracle_box_classic", "select 1", "place 5 64 5",
                "join Alex", "as Alex", "/give @s nastyas_miracle_stones_mod:mirage_miracle_box", "select 1", "place -3 64 2",
                "block 5 64 5", "block -3 64 2");
        assertTrue(out.contains("block at 5, 64, 5: nastyas_miracle_stones_mod:miracle_box_classic"), out);
        assertEquals(Optional.of(Game.player("Dev").m_20148_()), MiracleBoxKwamiEvents.getMiracleBoxOwner(Game.server().m_129783_(), BOX));
        assertEquals(Optional.of(Game.player("Alex").m_20148_()),
                MiracleBoxKwamiEvents.getMiracleBoxOwner(Game.server().m_129783_(), new BlockPos(-3, 64, 2)));
        CompoundTag dev = Game.player("Dev").getPersistentData();
        // Placing a box also stores it as the placer's return box, as a dimension and x, y, z.
        assertEquals(List.of("minecraft:overworld", 5, 64, 5), List.of(dev.m_128461_("BeldeBexReturnBoxDim"),
                dev.m_128451_("BeldeBexReturnBoxX"), dev.m_128451_("BeldeBexReturnBoxY"), dev.m_128451_("BeldeBexReturnBoxZ")));
        assertEquals(-3, Game.player("Alex").getPersistentData().m_128451_("BeldeBexReturnBoxX"));

        // A box set without a player placing it has no owner.
        Game.play("as Dev", "/setblock 9 64 9 nastyas_miracle_stones_mod:seawing_box");
        assertEquals(Optional.empty(), MiracleBoxKwamiEvents.getMiracleBoxOwner(Game.server().m_129783_(), new BlockPos(9, 64, 9)));
    }

    @Test
    void aKwagatamaOnTheBoxCallsItsKwamiOutSendsItHomeAndTogglesEmergence() {
        tikkiMiraculousInTheBox();
        // With the miraculous in the box, using the kwagatama on the box calls Tikki out within 40
        // ticks.
        String out = Game.play("use block 5 64 5", "tick 40");
        assertTrue(out.contains("[to Dev] Your kwami came out of the Miracle Box."), out);
        assertEquals(1, boxKwamis().size());
        // A second use sends the out Tikki back, and the flagged box kwami is gone within 100
        // ticks.
        out = Game.play("use block 5 64 5", "tick 100");
        assertTrue(out.contains("[to Dev] Tikki is going back into the Miracle Box."), out);
        assertEquals(0, boxKwamis().size());

        // Using the box while sneaking does not call anything out; it turns self-emergence off and
        // then on again.
        out = Game.play("sneak on", "use block 5 64 5", "tick");
        assertTrue(out.contains("[to Dev] Tikki will now stay in the Miracle Box until called."), out);
        assertFalse(bond("Dev").isBoxEmergenceEnabled(TIKKI));
        out = Game.play("use block 5 64 5", "sneak off", "tick");
        assertTrue(out.contains("[to Dev] Tikki can now come out of the Miracle Box on its own."), out);
        assertTrue(bond("Dev").isBoxEmergenceEnabled(TIKKI));
        assertEquals(0, boxKwamis().size());

        // Refusals: a kwami whose miraculous is not in the box, one that never uses a box, a box of the other family.
        out = Game.play("/give @s kwami_plus:plagg_kwagatama", "/give @s kwami_plus:mei_shi_kwagatama",
                "/give @s nastyas_miracle_stones_mod:native_russian_miracle_box", "select 1", "use block 5 64 5", "tick",
                "select 2", "use block 5 64 5", "tick", "select 3", "place 7 64 5", "select 4", "use block 7 64 5");
        assertTrue(out.contains("[to Dev] This kwami's Miraculous is not in the Miracle Box."), out);
        assertTrue(out.contains("[to Dev] This kwami cannot be called from a Miracle Box."), out);
        assertTrue(out.contains("[to Dev] This kwami has no slot in that Miracle Box."), out);
        // Another player's kwagatama does not claim or open Dev's box.
        Game.play("join Alex", "as Alex", "/give @s kwami_plus:tikki_kwagatama", "select 1", "use block 5 64 5", "tick");
        assertEquals(0, boxKwamis().size());
        assertEquals(Optional.of(Game.player("Dev").m_20148_()), MiracleBoxKwamiEvents.getMiracleBoxOwner(Game.server().m_129783_(), BOX));
    }

    @Test
    void kwamisComeOutOfAnOwnedBoxOnTheirOwnToEatFromAChestAndGoBackUnlessEmergenceIsOff() {
        tikkiMiraculousInTheBox();
        // Puts 3 red macarons into a chest near the box and turns emergence off before waiting
        // 3200 ticks.
        Game.play("/setblock 9 64 5 minecraft:chest", "/give @s nastyas_miracle_stones_mod:red_macaron 3", "open 9 64 5",
                "shift 55", "close", "sneak on", "use block 5 64 5", "sneak off", "tick 3200");
        // With emergence off no kwami comes out, so the chest still holds 3.
        assertEquals(0, boxKwamis().size());
        assertTrue(Game.play("block 9 64 5").contains("Count:3b"));

        Game.play("sneak on", "use block 5 64 5", "sneak off");
        // With emergence back on, the test waits in 160-tick steps, at most 40 of them, until a
        // box kwami appears.
        for (int i = 0; i < 40 && boxKwamis().isEmpty(); i++) {
            Game.play("tick 160");
        }
        assertEquals(1, boxKwamis().size());
        Entity kwami = boxKwamis().get(0);
        // This same tag object is kept and read after the kwami is discarded, which is how the
        // final phase is still caught.
        CompoundTag outing = kwami.getPersistentData();
        assertEquals(Game.player("Dev").m_20148_(), outing.m_128342_("BeldeBexMiracleBoxOwner"));
        assertEquals(List.of(5, 64, 5), List.of(outing.m_128451_("BeldeBexMiracleBoxX"), outing.m_128451_("BeldeBexMiracleBoxY"), outing.m_128451_("BeldeBexMiracleBoxZ")));
        // The phase is read from the kwami itself: "return" and going back into the box can fall on one tick, and the
        // discarded kwami still holds the phase it ended in.
        Set<String> phases = new TreeSet<>();
        // Records the phase each tick until the kwami is discarded, or for at most 2000 ticks.
        for (int i = 0; i < 2000 && !kwami.m_213877_(); i++) {
            phases.add(outing.m_128461_("BeldeBexPhase"));
            Game.play("tick");
        }
        phases.add(outing.m_128461_("BeldeBexPhase"));
        assertTrue(boxKwamis().isEmpty());
        assertTrue(phases.containsAll(List.of("seek_food", "eating", "return")), phases::toString);
        // One macaron was eaten, leaving 2, and the box again holds the active ladybug miraculous.
        assertTrue(Game.play("block 9 64 5").contains("Count:2b"));
        assertTrue(Game.play("block 5 64 5").contains("ladybug_miraculous_active"));
    }

    @Test
    void afterDeathKeptCompanionKwamisFlyBackToTheRespawnedPlayer() {
        String out = Game.play("/give @s nastyas_miracle_stones_mod:ladybug_miraculous_red", "/give @s kwami_plus:kwami_essence 2",
                "/give @s nastyas_miracle_stones_mod:cat_miraculous_active", "select 1", "wear", "/tp @s 40 64 41",
                "/summon nastyas_miracle_stones_mod:tikki 40 64 40", "/summon nastyas_miracle_stones_mod:plagg 42 64 40");
        String tikki = id(out, "Tikki"), plagg = id(out, "Plagg");
        // Dev feeds both kwamis, dies and respawns, and then 100 ticks pass so that any kept kwami
        // can fly back.
        Game.play("select 2", "use entity " + tikki, "tick", "use entity " + plagg, "tick", "die", "respawn", "tick 100");
        ServerPlayer dev = Game.player("Dev");
        // Tikki's miraculous was worn and kept; Plagg's, carried in the inventory, dropped where Dev died.
        assertTrue(kwamis("tikki").get(0).m_20280_(dev) < 9.0, () -> Game.play("entities"));
        assertTrue(kwamis("plagg").get(0).m_20280_(dev) > 40 * 40, () -> Game.play("entities"));
        assertTrue(Game.play("entities").contains("ItemEntity[Cat Miraculous Active"));
    }

    @Test
    void aMiraculousKeepsItsIdentityAndItsOwnerAcrossActivationTheftAndConversion() {
        String tikki = id(Game.play("/give @s kwami_plus:kwami_essence", "/give @s nastyas_miracle_stones_mod:ladybug_miraculous_active",
                "/summon nastyas_miracle_stones_mod:tikki 3 64 3"), "Tikki");
        // Feeds the summoned Tikki and then uses the active ladybug, which calls out a second
        // Tikki and changes the stack into its worn form.
        Game.play("select 1", "use entity " + tikki, "tick", "select 2", "use", "tick");
        // The activated miraculous became the worn form; it keeps the identity and owner stamped before activation,
        // shared with the kwami it called out.
        ServerPlayer dev = Game.player("Dev");
        ItemStack camo = dev.m_150109_().m_8020_(2);
        assertEquals("nastyas_miracle_stones_mod:ladybug_miraculous_red", String.valueOf(ForgeRegistries.ITEMS.getKey(camo.m_41720_())));
        // The called-out Tikki is the one whose id differs from the Tikki that was summoned.
        Entity called = kwamis("tikki").stream().filter(kwami -> kwami.m_19879_() != Integer.parseInt(tikki)).findFirst().orElseThrow();
        assertEquals(camo.m_41783_().m_128342_("BeldeBexMiraculousId"), called.getPersistentData().m_128342_("BeldeBexMiraculousId"));
        assertEquals("Dev", KwamiBondOwnership.read(camo.m_41783_(), TIKKI).orElseThrow().ownerName());
        assertEquals(dev.m_20148_(), called.getPersistentData().m_128342_("BeldeBexCarrierOwner"));

        // Alex takes Dev's miraculous: Dev's kwami stays Dev's, a second Tikki is refused, and Dev's kwami raises a
        // force field when sent to fetch it.
        String out = Game.play("wear", "/give @s kwami_plus:tikki_kwagatama", "/give @s nastyas_miracle_stones_mod:miracle_box_classic",
                "select 2", "place 5 64 5", "select 1", "use entity " + called.m_19879_(), "tick", "esc", "join Alex",
                "unwear ladybug_miraculous", "select 2", "drop", "tick 40", "entities");
        Game.play("as Alex", "pickup " + id(out, "Ladybug Miraculous Red"), "select 1", "wear", "tick 5");
        // Alex wears Dev's miraculous, so summoning a second Tikki is refused.
        out = Game.play("/summon nastyas_miracle_stones_mod:tikki 1 64 3");
        assertTrue(out.contains("[to Alex] Unable to summon entity"), out);
        assertEquals("Dev", KwamiBondOwnership.read(called.getPersistentData(), TIKKI).orElseThrow().ownerName());
        // Dev sends the kwami home with the kwagatama while Alex holds the miraculous. The kwami
        // meets a force field, which is reported to both players and appears as an entity.
        out = Game.play("as Dev", "select 1", "use", "tick", "click Return to Box", "tick", "entities");
        assertTrue(out.contains("[to Dev] Alex has your Miraculous. A force field stops your kwami from taking it back."), out);
        assertTrue(out.contains("[to Alex] A force field shields you from Dev's kwami."), out);
        assertTrue(out.contains("kwami_plus:kwami_force_field KwamiForceFieldEntity"), out);

        // The thief's stack is replaced by a fresh one (as the base mod converts one form into another): it is given
        // Dev's ownership again.
        Game.play("as Alex", "unwear ladybug_miraculous", "drop", "/give @s nastyas_miracle_stones_mod:ladybug_miraculous_red");
        assertFalse(Game.player("Alex").m_150109_().m_8020_(1).m_41782_());
        Game.play("tick 5");
        // Five ticks later that stack carries Dev as Tikki's bond owner.
        assertEquals("Dev", KwamiBondOwnership.read(Game.player("Alex").m_150109_().m_8020_(1).m_41783_(), TIKKI).orElseThrow().ownerName());
    }

    @Test
    void theBoxCommandsShowAndReleaseTheNearestBoxWithinEightBlocks() {
        // The first lookup comes before any box exists, so it reports that none is within 8
        // blocks.
        String out = Game.play("/beldebex box owner", "/give @s nastyas_miracle_stones_mod:miracle_box_classic", "select 1",
                "place 5 64 5", "/setblock 3 64 0 nastyas_miracle_stones_mod:seawing_box", "/beldebex box owner",
                "/beldebex box release", "/tp @s 6 64 6", "/beldebex box owner");
        assertTrue(out.contains("> /beldebex box owner\n[to Dev] No Miracle Box within 8 blocks.\n"), out);
        // Before Dev moves, the nearest box is the unowned one from /setblock, so release only
        // reports that it has no owner.
        assertTrue(out.contains("> /beldebex box release\n[to Dev] The Miracle Box at 3, 64, 0 has no owner.\n"), out);
        assertTrue(out.contains("[to Dev] The Miracle Box at 5, 64, 5 belongs to Dev."), out);

        ServerPlayer dev = Game.player("Dev");
        // A source with permission level 1 is built by hand, and release run from it must return 0
        // and do nothing.
        CommandSourceStack unprivileged = new CommandSourceStack(dev, dev.m_284548_(), dev.m_20182_(), Game.server(), 1, "Dev");
        assertEquals(0, Game.server().getCommands().runCommand(unprivileged, "/beldebex box release"));
        // Run at the console's full permission, release clears Dev's box and names the former
        // owner.
        out = Game.play("/beldebex box release", "/beldebex box owner");
        assertTrue(out.contains("[to Dev] Released the Miracle Box at 5, 64, 5 (owner was Dev)."), out);
        assertTrue(out.contains("[to Dev] The Miracle Box at 5, 64, 5 has no owner."), out);
    }

    @Test
    void theHeldItemCommandSendsThePlacementToEveryClient() {
        // Drop 1.5, forward 2 and scale 0.2 are sent to both players with the default unit of
        // 0.04375.
        String out = Game.play("join Alex", "/beldebex helditem 1.5 2 0.2", "tick");
        assertTrue(out.contains("[packet to Dev] SyncHeldItemPlacementPacket[drop=1.5, forward=2.0, scale=0.2, unit=0.04375]"), out);
        assertTrue(out.contains("[packet to Alex] SyncHeldItemPlacementPacket[drop=1.5, forward=2.0, scale=0.2, unit=0.04375]"), out);
        // The summary gives 1.5 × 0.04375 = 0.065625 shown as 0.066 down, and 2 × 0.04375 shown as
        // 0.087 out.
        assertTrue(out.contains("0.066 blocks down, 0.087 blocks out (2 player(s))"), out);
        assertEquals(0.2f, HeldItemPlacement.itemScale());
        assertEquals(1.5 * 0.04375f, HeldItemPlacement.drop(), 1e-6);

        // An optional fourth argument replaces the unit, so forward becomes 2 × 0.01 = 0.02.
        out = Game.play("/beldebex helditem 1 2 0.2 0.01", "tick");
        assertEquals(0.02, HeldItemPlacement.forward(), 1e-6);
        // A scale above 3.0 or a unit above 1.0 is rejected by argument parsing, and no packet is
        // sent.
        out = Game.play("/beldebex helditem 1 2 5", "/beldebex helditem 1 2 0.2 2", "tick");
        assertTrue(out.contains("Float must not be more than 3.0, found 5.0"), out);
        assertTrue(out.contains("Float must not be more than 1.0, found 2.0"), out);
        assertFalse(out.contains("SyncHeldItemPlacementPacket"), out);
        // Reset restores the default scale and a forward value that is no longer 0.02.
        Game.play("/beldebex helditem reset", "tick");
        assertEquals(HeldItemPlacement.DEFAULT_ITEM_SCALE, HeldItemPlacement.itemScale());
        assertNotEquals(0.02, HeldItemPlacement.forward(), 1e-6);
    }
}
