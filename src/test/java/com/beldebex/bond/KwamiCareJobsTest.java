/*
 * Runs kwami behaviour through the console harness in Game, which takes scripted commands such as
 * "tick", "use entity" and "key" and returns the transcript of chat lines and packets. Each test
 * starts a fresh world, places kwamis with the shared summon helper and builds trust with
 * feedUntil. The assertions then read the transcript, the entities' persistent data or the
 * player's base-mod variables capability. The tests cover following and storage, the freeze and
 * recover keys, the hungry warning, fetching dropped miraculouses, restoring Wayzz power and the
 * base mod's worn flags.
 */
package com.beldebex.bond;

import static com.beldebex.bond.BondJobsTest.feedUntil;
import static com.beldebex.bond.BondJobsTest.summon;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beldebex.Game;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.mcreator.nastyasmiraclestonesmod.network.NastyasMiracleStonesModModVariables;
import net.minecraft.world.entity.Entity;

/** Kwami behaviour each tick, freeze, recover, the hungry warning, dropped miraculouses, Wayzz, worn flags. */
class KwamiCareJobsTest {
    /**
     * Each test needs a clean world so that entity ids, inventories and player data do not carry
     * over.
     */
    @BeforeEach
    void newWorld() {
        Game.newWorld();
    }

    /**
     * Looks an entity up by its numeric id in the server level, and returns null once it is gone;
     * the storage check relies on that.
     */
    private static Entity entity(int id) {
        return Game.server().m_129783_().m_6815_(id);
    }

    /**
     * Measures the distance from the entity's position to player Dev's position, for the orbit
     * checks.
     */
    private static double distanceToDev(int id) {
        return entity(id).m_20182_().m_82554_(Game.player("Dev").m_20182_());
    }

    /**
     * Reads Dev's base-mod player variables straight from the capability, so a test can check or
     * set flags such as is_player_transformed.
     */
    private static NastyasMiracleStonesModModVariables.PlayerVariables variables() {
        return Game.player("Dev").getCapability(NastyasMiracleStonesModModVariables.PLAYER_VARIABLES_CAPABILITY).resolve().orElseThrow();
    }

    @Test
    void aFollowingKwamiOrbitsItsPlayerAndIsStoredPastNinetySixBlocks() {
        // The Tikki is summoned below the surface at y 61, and the height check later shows where
        // it ends up.
        int croaak = summon("croaak", "2 64 2");
        int buried = summon("tikki", "6 61 6");
        Game.play("/give @s kwami_plus:kwami_essence 64", "select 1");
        feedUntil(croaak, "now trusts you");
        // Opens Croaak's menu with the item in slot 5 and clicks the orbit toggle from OFF. After
        // 40 ticks Croaak should be following within 4 blocks and have its ambient timer tag set.
        String out = Game.play("select 5", "use entity " + croaak, "tick", "click Orbit: OFF", "tick", "esc", "tick 40");
        assertTrue(out.contains("followEnabled=true"), out);
        assertTrue(distanceToDev(croaak) < 4, "croaak at " + entity(croaak).m_20182_());
        assertTrue(entity(croaak).getPersistentData().m_128441_("BeldeBexAmbientNext"), out);
        assertEquals(64.3, entity(buried).m_20186_(), 1e-6);

        // A 30-block teleport is still within range, so Croaak must catch up and orbit again.
        Game.play("/tp @s 30 64 0", "tick 40");
        assertTrue(distanceToDev(croaak) < 4, "croaak at " + entity(croaak).m_20182_());
        // Moving to x 200 puts Croaak far beyond 96 blocks, so it is removed from the world and
        // turned into a carried_kwami item that records its type.
        out = Game.play("/tp @s 200 64 0", "tick", "inv");
        assertTrue(entity(croaak) == null, out);
        assertTrue(out.contains("1 kwami_plus:carried_kwami {BeldeBexKwamiType:\"nastyas_miracle_stones_mod:croaak\""), out);
    }

    @Test
    void theFreezeKeyFreezesAndFreesTheNearestKwamiOfAWornMiraculous() {
        // With nothing worn, the freeze key still sends its packet, and the server answers that no
        // matching kwami is nearby.
        String out = Game.play("key key.kwami_plus.freeze_kwami", "tick");
        assertTrue(out.contains("[packet to server] ToggleKwamiFreezePacket[]\n[to Dev] There is no kwami nearby whose Miraculous you have."), out);
        int tikki = summon("tikki", "6 66 2");
        int plagg = summon("plagg", "2 64 2");
        // Only the ladybug miraculous is worn, so the freeze targets Tikki and leaves Plagg
        // unfrozen even though both are nearby.
        out = Game.play("/give @s nastyas_miracle_stones_mod:ladybug_miraculous_red", "select 1", "wear",
                "key key.kwami_plus.freeze_kwami", "tick", "tick 5");
        assertTrue(out.contains("[to Dev] Tikki is frozen in place."), out);
        // Tikki's height is fixed after the key and the following ticks, which shows it is held in
        // place.
        assertEquals(64.02, entity(tikki).m_20186_(), 1e-6);
        assertFalse(entity(plagg).getPersistentData().m_128471_("BeldeBexFrozen"));

        // Pressing the key again on the same kwami toggles the freeze off.
        out = Game.play("key key.kwami_plus.freeze_kwami", "tick");
        assertTrue(out.contains("[to Dev] Tikki can move again."), out);
        assertFalse(entity(tikki).getPersistentData().m_128471_("BeldeBexFrozen"));
    }

    @Test
    void theRecoverKeyTurnsTheHeldMiraculousActiveUnlessItsKwamiIsHere() {
        // With nothing held, the recover key only sends its packet, and no reply ends the
        // transcript.
        String out = Game.play("key key.kwami_plus.recover_missing_kwami", "tick");
        assertTrue(out.endsWith("[packet to server] RecoverMissingKwamiPacket[]\n"), out);
        // The first press turns the held red miraculous into its active form with a miraculous id.
        // The second press finds it already active and says so.
        out = Game.play("/give @s nastyas_miracle_stones_mod:ladybug_miraculous_red", "select 1",
                "key key.kwami_plus.recover_missing_kwami", "tick", "key key.kwami_plus.recover_missing_kwami", "tick", "inv");
        assertTrue(out.contains("[to Dev] Your missing kwami has been recovered."), out);
        assertTrue(out.contains("[to Dev] Your Miraculous is already active."), out);
        assertTrue(out.contains("slot 1: 1 nastyas_miracle_stones_mod:ladybug_miraculous_active {BeldeBexMiraculousId:"), out);

        int plagg = summon("plagg", "2 64 2");
        // Plagg is nearby and has been fed by Dev, so recovering with the cat miraculous relinks
        // Plagg, and the stack stays in its unactivated form.
        out = Game.play("/give @s kwami_plus:kwami_essence", "select 2", "use entity " + plagg, "tick",
                "/give @s nastyas_miracle_stones_mod:cat_miraculous_black", "key key.kwami_plus.recover_missing_kwami",
                "tick", "inv");
        assertTrue(out.contains("[to Dev] Your kwami was found nearby and is linked to you again."), out);
        assertTrue(out.contains("slot 2: 1 nastyas_miracle_stones_mod:cat_miraculous_black"), out);
    }

    @Test
    void theTransformationKeyWarnsOfAHungryKwami() {
        summon("tikki", "2 64 2");
        // The normal Tikki is not hungry, so the transformation key sends its check packet and no
        // warning follows.
        String out = Game.play("/give @s nastyas_miracle_stones_mod:ladybug_miraculous_red", "select 1", "wear", "tick 6",
                "key key.nastyas_miracle_stones_mod.transformation", "tick 15");
        assertTrue(out.contains("[packet to server] CheckHungryTransformPacket[]"), out);
        assertFalse(out.contains("hungry"), out);

        summon("tikki_sad", "3 64 2");
        // With the sad Tikki present the warning is delayed: nothing appears within 11 ticks after
        // the key, and it arrives on the very next tick.
        out = Game.play("tick 6", "key key.nastyas_miracle_stones_mod.transformation", "tick 11");
        assertFalse(out.contains("hungry"), out);
        assertTrue(Game.play("tick").endsWith("[to Dev] Tikki: I'm hungry.\n"));

        // Once the player counts as transformed, the same key gives no hungry warning.
        variables().is_player_transformed = true;
        out = Game.play("key key.nastyas_miracle_stones_mod.transformation", "tick 15");
        assertFalse(out.contains("hungry"), out);
    }

    @Test
    void aFullyBondedKwamiBringsBackItsTossedOrDeathDroppedMiraculous() {
        int tikki = summon("tikki", "2 64 2");
        Game.play("/give @s kwami_plus:kwami_essence 64", "/give @s nastyas_miracle_stones_mod:ladybug_miraculous_red", "select 1");
        // Feeding until the Kwagatama is given means the bond is full, which is what lets Tikki
        // fetch a dropped miraculous.
        feedUntil(tikki, "gave you its Kwagatama");
        // No fetch happens within the first 90 ticks after the toss.
        String out = Game.play("select 2", "drop", "tick 90");
        assertFalse(out.contains("SyncKwamiHeldItemPacket"), out);
        // Within 60 more ticks Tikki holds the stack, then puts it back into the ladybug slot
        // stamped with Dev as bond owner.
        out = Game.play("tick 60", "inv");
        assertTrue(out.contains("[packet to Dev] SyncKwamiHeldItemPacket[entityId=" + tikki + ", stack=1 nastyas_miracle_stones_mod:ladybug_miraculous_red"), out);
        assertTrue(out.contains("worn in ladybug_miraculous: 1 nastyas_miracle_stones_mod:ladybug_miraculous_red {BeldeBexMiraculousId:"), out);
        assertTrue(out.contains("BeldeBexBondOwnerName:\"Dev\""), out);

        // A miraculous dropped on death is fetched too: within 30 ticks the held-item packet shows
        // the stack again.
        out = Game.play("unwear ladybug_miraculous", "/tp @s 8 64 8", "tick", "die", "tick 30");
        assertTrue(out.contains("stack=1 nastyas_miracle_stones_mod:ladybug_miraculous_red"), out);
    }

    @Test
    void aMiraculousPickedUpByAnotherPlayerKeepsItsOwner() {
        int tikki = summon("tikki", "2 64 2");
        Game.play("/give @s kwami_plus:kwami_essence 64", "/give @s nastyas_miracle_stones_mod:ladybug_miraculous_red", "select 1");
        feedUntil(tikki, "gave you its Kwagatama");
        String out = Game.play("select 2", "drop", "tick 40", "entities");
        // Takes the dropped item entity's id out of the "entities" listing, so Alex can pick up
        // exactly that item.
        int item = Integer.parseInt(out.replaceAll("(?s).*ItemEntity\\[Ladybug Miraculous Red #(\\d+) .*", "$1"));
        out = Game.play("join Alex", "as Alex", "pickup " + item, "inv", "tick 80");
        // Alex now holds the stack, but its owner tag still names Dev.
        assertTrue(out.contains("slot 1: 1 nastyas_miracle_stones_mod:ladybug_miraculous_red {") && out.contains("BeldeBexBondOwnerName:\"Dev\""), out);
        // Because Alex holds it, Tikki does not take it back within 80 ticks.
        assertFalse(out.contains("SyncKwamiHeldItemPacket[entityId=" + tikki + ", stack=1"), out);
    }

    @Test
    void feedingTheSadWayzzRestoresWayzzPowerForEveryPlayer() {
        // Wayzz_power is a static flag, so it is set false first to give the test a known starting
        // value.
        NastyasMiracleStonesModModVariables.Wayzz_power = false;
        int sad = summon("wayzz_sad", "2 64 2");
        // Slot 1 holds sweet berries, which must not restore the power, so no sync packet is sent.
        String out = Game.play("/give @s minecraft:sweet_berries", "/give @s minecraft:kelp", "join Alex", "as Dev",
                "/summon nastyas_miracle_stones_mod:wayzz 0 64 5", "select 1", "use entity " + sad, "tick");
        assertFalse(out.contains("SyncWayzzPowerPacket"), out);
        assertFalse(NastyasMiracleStonesModModVariables.Wayzz_power);

        // The kelp in slot 2 restores it, and the sync packet goes to both joined players, Dev and
        // Alex.
        out = Game.play("select 2", "use entity " + sad, "tick");
        assertTrue(out.contains("[packet to Dev] SyncWayzzPowerPacket[available=true]\n[packet to Alex] SyncWayzzPowerPacket[available=true]\n"), out);
        assertTrue(NastyasMiracleStonesModModVariables.Wayzz_power);
    }

    @Test
    void theBaseModsFlagsFollowWhatIsWornAndAWornCopyOfAnActiveMiraculousGoes() {
        // Wearing ladybug and then cat must sync the base mod's flags, with ladybug as the main
        // miraculous.
        String out = Game.play("/give @s nastyas_miracle_stones_mod:ladybug_miraculous_red",
                "/give @s nastyas_miracle_stones_mod:cat_miraculous_black", "select 1", "wear", "tick 5", "select 2", "wear", "tick 5");
        assertTrue(out.contains("PlayerVariablesSyncMessage[set={main_miraculous:\"ladybug\",ladybug_miraculous_equiped:1b}]"), out);
        assertTrue(variables().cat_mirac_equiped);
        // Taking ladybug off makes cat the main miraculous, in the same sync message.
        out = Game.play("unwear ladybug_miraculous", "tick 5");
        assertTrue(out.contains("PlayerVariablesSyncMessage[set={main_miraculous:\"cat\",cat_mirac_equiped:1b}]"), out);

        // An active copy of another kwami's miraculous leaves the worn one alone; one of the same kwami takes its place.
        out = Game.play("/give @s nastyas_miracle_stones_mod:ladybug_miraculous_active", "tick 5", "inv");
        assertTrue(out.contains("worn in cat_miraculous"), out);
        out = Game.play("select 1", "wear", "tick 5", "inv");
        assertTrue(out.contains("wearing nastyas_miracle_stones_mod:ladybug_miraculous_red"), out);
        assertFalse(out.contains("worn in ladybug_miraculous"), out);
        assertTrue(out.contains("worn in cat_miraculous"), out);
    }
}
