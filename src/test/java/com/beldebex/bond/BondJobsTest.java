/*
 * Drives the kwami bond feature from end to end through the scripted Game runner. Each test starts
 * a new world, summons kwamis by command and plays player steps such as use, attack, tick and
 * click. It then checks the text transcript of chat lines and packets, the server-side KwamiBond
 * capability, and the client mirrors ClientKwamiBondData and ClientKwamiPerchData. Transcripts are
 * matched by substring, so many asserts depend on exact wording and on a packet line coming
 * directly before its chat line.
 */
package com.beldebex.bond;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beldebex.Game;
import com.beldebex.client.ClientKwamiBondData;
import com.beldebex.client.ClientKwamiPerchData;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

/** The bond commands, the bond capability, essence, replacement kwagatama, the menu, perching. */
class BondJobsTest {
    /**
     * These keys look up bonds in the capability and the client mirror, and their namespace
     * matches the ids passed to /summon.
     */
    static final ResourceLocation TIKKI = new ResourceLocation("nastyas_miracle_stones_mod", "tikki");
    static final ResourceLocation CROAAK = new ResourceLocation("nastyas_miracle_stones_mod", "croaak");

    /**
     * Each test gets a new world, so no bonds, owner tags or client perch and bond state carry
     * over from an earlier test.
     */
    @BeforeEach
    void newWorld() {
        Game.newWorld();
    }

    /** Summons a kwami by its path and returns its entity id. */
    static int summon(String path, String at) {
        // The /summon transcript goes to Game.summoned, which yields the entity id that later "use
        // entity" and "attack" steps address.
        return Game.summoned(Game.play("/summon nastyas_miracle_stones_mod:" + path + " " + at), null);
    }

    /** Feeds the held essence to the kwami, a use a tick, until the answer holds the marker. */
    static String feedUntil(int kwami, String marker) {
        StringBuilder all = new StringBuilder();
        // Each pass sends one use and one tick, so there are at most 40 feedings. The loop stops
        // as soon as the marker appears anywhere in the collected output, even if it came from an
        // earlier pass.
        for (int i = 0; i < 40 && all.indexOf(marker) < 0; i++) {
            all.append(Game.play("use entity " + kwami, "tick"));
        }
        // If the marker never shows up, the test fails here with the whole collected transcript as
        // its message, which is built only on failure.
        assertTrue(all.indexOf(marker) >= 0, all::toString);
        return all.toString();
    }

    static int percent(String player, ResourceLocation kwami) {
        // orElseThrow fails the test if the player has no bond capability, instead of returning a
        // default percent.
        return Game.player(player).getCapability(KwamiBondProvider.KWAMI_BOND).resolve().orElseThrow().getBondPercent(kwami);
    }

    static String perch(int kwami, int slot, boolean perched) {
        // This is the exact sync line expected for Dev. The perching test shows slot 0 is the left
        // shoulder, 1 the head and 2 the right shoulder.
        return "[packet to Dev] SyncKwamiPerchPacket[entityId=" + kwami + ", ownerId=" + Game.player("Dev").m_20148_() + ", slot="
                + slot + ", perched=" + perched + "]";
    }

    @Test
    void statusAndReleaseAnswerForEachCase() {
        int tikki = summon("tikki", "2 64 2");
        // Status is asked once before any bond exists. A single essence use then starts the Tikki
        // bond, and status is asked again with a misspelt name, a variant id, an unbonded kwami, a
        // made-up name and the wrong namespace.
        String out = Game.play("/kwamibond status tikki", "/give @s kwami_plus:kwami_essence 5", "select 1",
                "use entity " + tikki, "tick", "/kwamibond status Tiki", "/kwami bond status nastyas_miracle_stones_mod:cosmo_tikki",
                "/kwami bond status plagg", "/kwamibond status bogus", "/kwamibond status minecraft:tikki");
        // The percent is read back after the commands run, so the expected chat lines use the real
        // value rather than a hard-coded number.
        int bond = percent("Dev", TIKKI);
        assertTrue(out.contains("> /kwamibond status tikki\n[to Dev] You have no kwami bonds yet.\n"), out);
        assertTrue(out.contains("> /kwamibond status Tiki\n[to Dev] Tikki: " + bond + "% bond (Stranger)\n"), out);
        // The cosmo_tikki id reports the same Tikki bond and percent, so the variant resolves to
        // the base kwami.
        assertTrue(out.contains("cosmo_tikki\n[to Dev] Tikki: " + bond + "% bond (Stranger)\n"), out);
        assertTrue(out.contains("[to Dev] You have no bond with Plagg.\n"), out);
        assertTrue(out.contains("[to Dev] Unknown kwami: bogus\n"), out);
        // Only the mod's namespace resolves, so minecraft:tikki counts as unknown even though its
        // path is tikki.
        assertTrue(out.contains("[to Dev] Unknown kwami: minecraft:tikki\n"), out);

        // Alex may query Tikki but not release it. Dev then releases a kwami he never bonded, then
        // Tikki, then asks status again.
        out = Game.play("join Alex", "as Alex", "/kwamibond status tikki", "/kwami bond release tikki", "as Dev",
                "/kwami bond release mei-shi", "/kwamibond release tikki", "/kwamibond status tikki");
        assertTrue(out.contains("[to Alex] Tikki is bonded to Dev.\n"), out);
        assertTrue(out.contains("[to Alex] You have no bond with Tikki to release.\n"), out);
        assertTrue(out.contains("[to Dev] You have no bond with Mei Shi to release.\n"), out);
        // The release pushes a sync with all three lists empty before the confirmation chat line.
        assertTrue(out.contains("[packet to Dev] SyncKwamiBondPacket[tag={Bonds:[],BoxEmergenceSettings:[],KwagatamaGenerations:[]}]\n"
                + "[to Dev] You released your bond with Tikki.\n"), out);
        assertTrue(out.endsWith("[to Dev] You have no kwami bonds yet.\n"), out);
        // Releasing also strips the owner key from the kwami entity's persistent data, so it can
        // bond again.
        assertFalse(Game.server().m_129783_().m_6815_(tikki).getPersistentData().m_128441_(KwamiBondOwnership.OWNER_ID_KEY));

        // Only a player has bonds: the server console gets a command error.
        PrintStream original = System.out;
        // Console replies go to System.out, so it is captured here to read what the server source
        // was told.
        ByteArrayOutputStream console = new ByteArrayOutputStream();
        System.setOut(new PrintStream(console, true, StandardCharsets.UTF_8));
        try {
            // The source has no entity, only the level, permission 4 and the name Server.
            // runCommand returns 0 because the player requirement fails.
            assertEquals(0, Game.server().getCommands().runCommand(new CommandSourceStack(null, Game.server().m_129783_(),
                    Vec3.f_82478_, Game.server(), 4, "Server"), "/kwamibond status tikki"));
        } finally {
            // Restoring stdout in finally keeps later output visible even if the assert throws.
            System.setOut(original);
        }
        assertEquals("[to Server] A player is required to run this command here\n", console.toString(StandardCharsets.UTF_8));
    }

    @Test
    void aKwamiUseInANewWorldIsNotTakenForTheLastWorldsUseOfThatTick() {
        // The same three steps run in two successive worlds, and both passes must print the start
        // message. The second world's first use therefore has to be handled even though the
        // previous world saw a use at the same step.
        for (int world = 0; world < 2; world++) {
            Game.newWorld();
            int tikki = summon("tikki", "2 64 2");
            String out = Game.play("/give @s kwami_plus:kwami_essence", "select 1", "use entity " + tikki);
            assertTrue(out.contains("[to Dev] You started a bond with Tikki"), out);
        }
    }

    @Test
    void theBondIsKeptThroughDeathAndSentOnLoginRespawnAndDimensionChange() {
        // newWorld returns the login transcript, and that must already hold a bond sync with no
        // bonds.
        String login = Game.newWorld();
        assertTrue(login.contains("[packet to Dev] SyncKwamiBondPacket[tag={Bonds:[],"), login);
        int tikki = summon("tikki", "2 64 2");
        Game.play("/give @s kwami_plus:kwami_essence 5", "select 1", "use entity " + tikki, "tick");
        int bond = percent("Dev", TIKKI);
        // One feeding must give at least 3%; the exact amount is not fixed here.
        assertTrue(bond >= 3, "bond " + bond);

        // Dying and respawning keeps the bond on the server and resends the full entry to the
        // client.
        String out = Game.play("die", "respawn", "tick");
        assertTrue(out.contains("[packet to Dev] SyncKwamiBondPacket[tag={Bonds:[{KwamiType:\"nastyas_miracle_stones_mod:tikki\""), out);
        assertEquals(bond, percent("Dev", TIKKI));
        assertEquals(bond, ClientKwamiBondData.getBondPercent(TIKKI));

        // The client mirror is wiped first, so the later assert proves the dimension change sent
        // the bond again.
        ClientKwamiBondData.clear();
        out = Game.play("dimension kwami_plus:kwami_realm", "tick", "/kwamibond status tikki");
        assertTrue(out.contains("BondPercent:" + bond + ","), out);
        assertTrue(out.contains("[to Dev] Tikki: " + bond + "% bond"), out);
        assertEquals(bond, ClientKwamiBondData.getBondPercent(TIKKI));
    }

    @Test
    void essenceBondsByUseOrPunchUpToTheKwagatamaAndNotWithAnotherOwnersKwami() {
        int tikki = summon("tikki", "2 64 2");
        // Essence counts both when used on the kwami and when punched into it.
        String out = Game.play("/give @s kwami_plus:kwami_essence 64", "select 1", "use entity " + tikki, "tick",
                "attack " + tikki, "tick");
        assertTrue(out.contains("[to Dev] You started a bond with Tikki: "), out);
        assertTrue(out.contains("[to Dev] Bond with Tikki: " + percent("Dev", TIKKI) + "% (Stranger)"), out);
        // The attack still leaves the kwami at health 20.0.
        assertTrue(out.contains("attack: NastiaEntity[Tikki #" + tikki) && out.contains("health 20.0"), out);
        // Starting from 64, the use and the attack each took one essence, leaving 62 in slot 1.
        assertEquals(62, Game.player("Dev").m_150109_().m_8020_(1).m_41613_());
        // The first bond stamps Dev's id onto the kwami under the owner key.
        assertEquals(Game.player("Dev").m_20148_(), Game.server().m_129783_().m_6815_(tikki).getPersistentData()
                .m_128342_(KwamiBondOwnership.OWNER_ID_KEY));

        // Feeding continues until the kwami hands over its Kwagatama, and the trust unlock message
        // must appear on the way there.
        out = feedUntil(tikki, "gave you its Kwagatama");
        assertTrue(out.contains("[to Dev] Tikki now trusts you! Orbit and no-clip are unlocked."), out);
        assertEquals(100, percent("Dev", TIKKI));
        // The stack size is saved so that the next line can check that a use at 100% consumes
        // nothing.
        int left = Game.player("Dev").m_150109_().m_8020_(1).m_41613_();
        out = Game.play("use entity " + tikki, "tick", "inv");
        assertTrue(out.contains("[to Dev] Tikki: 100% bond (Kwagatama Bond)"), out);
        assertTrue(out.contains(left + " kwami_plus:kwami_essence"), out);
        // The handed-over Kwagatama carries its owner tag and generation 1.
        assertTrue(out.contains("1 kwami_plus:tikki_kwagatama {BeldeBexBondOwner:"), out);
        assertTrue(out.contains("BeldeBexKwagatamaGeneration:1}"), out);

        out = Game.play("join Alex", "as Alex", "/give @s kwami_plus:kwami_essence 2", "select 1", "use entity " + tikki,
                "tick", "attack " + tikki, "inv");
        // Splitting with limit -1 and subtracting one counts the refusals, so both gestures must
        // be refused once each.
        assertEquals(2, out.split("Tikki is bonded to Dev and will not bond with you.", -1).length - 1, out);
        // Both essence remain because refused feedings are not consumed.
        assertTrue(out.contains("2 kwami_plus:kwami_essence"), out);
    }

    @Test
    void theMatchingTreatAtAFullBondGivesTheNextKwagatama() {
        int tikki = summon("tikki", "2 64 2");
        int plagg = summon("plagg", "3 64 2");
        // Slots are filled in the order given: essence, macarons, camembert. Plagg gets one
        // essence, so its bond stays below 100%.
        Game.play("/give @s kwami_plus:kwami_essence 64", "/give @s kwami_plus:delicious_tikki_macaron 2",
                "/give @s kwami_plus:delicious_plagg_camembert", "select 1", "use entity " + plagg, "tick");
        feedUntil(tikki, "gave you its Kwagatama");

        // The macaron on Tikki is refused while Dev already holds its Kwagatama. The camembert is
        // refused on Tikki as the wrong treat and on Plagg for a bond below 100%.
        String out = Game.play("select 2", "use entity " + tikki, "tick", "select 3", "use entity " + tikki, "tick",
                "use entity " + plagg, "tick");
        assertTrue(out.contains("[to Dev] You already have Tikki's Kwagatama."), out);
        assertTrue(out.contains("[to Dev] This treat is for a different kwami."), out);
        assertTrue(out.contains("[to Dev] Plagg needs a 100% bond to make you a new Kwagatama."), out);

        // After the item in slot 4 is dropped, the macaron use succeeds and makes a new Kwagatama.
        out = Game.play("select 4", "drop", "select 2", "use entity " + tikki, "tick", "inv");
        assertTrue(out.contains("[to Dev] Tikki made you a new Kwagatama!"), out);
        // Only one of the two macarons was eaten.
        assertTrue(out.contains("1 kwami_plus:delicious_tikki_macaron"), out);
        assertTrue(out.contains("BeldeBexKwagatamaGeneration:2}"), out);
        // The server's generation count for Tikki moves from 1 to 2, matching the new item's tag.
        assertEquals(2, Game.player("Dev").getCapability(KwamiBondProvider.KWAMI_BOND).resolve().orElseThrow()
                .kwagatamaGeneration(TIKKI));
    }

    @Test
    void theBehaviourMenuOpensOnAnEmptyHandAndItsTogglesUpdateTheBond() {
        int croaak = summon("croaak", "2 64 2");
        int cosmoTikki = summon("cosmo_tikki", "3 64 2");
        int tikki = summon("tikki", "4 64 2");
        // Slot 5 is an empty hand. Tikki has no bond and Cosmo Tikki is used next, and then the
        // Box Emergence toggle is clicked.
        String out = Game.play("select 5", "use entity " + tikki, "tick", "use entity " + cosmoTikki, "tick", "screen",
                "click Box Emergence: ON", "tick", "esc");
        // No menu opens for plain Tikki at this point.
        assertFalse(out.contains("OpenKwamiBehaviorMenuPacket[kwamiType=nastyas_miracle_stones_mod:tikki, displayName=Tikki"), out);
        // The Cosmo Tikki menu is keyed to the tikki type but keeps its own display name. It opens
        // at 0% with no-clip and box emergence on and follow off.
        assertTrue(out.contains("[packet to Dev] OpenKwamiBehaviorMenuPacket[kwamiType=nastyas_miracle_stones_mod:tikki, "
                + "displayName=Cosmo Tikki, percent=0, noClipEnabled=true, followEnabled=false, boxEmergenceEnabled=true]"), out);
        assertTrue(out.contains("[screen] Kwami+ Settings"), out);
        // Orbit stays inactive below 50%, and its label names the threshold.
        assertTrue(out.contains("[Button] Orbit: unlocks at 50% @125,101 (inactive)"), out);
        // The click sends only box emergence flipped to false, with the other two flags unchanged.
        assertTrue(out.contains("[packet to server] UpdateKwamiBehaviorPacket[kwamiType=nastyas_miracle_stones_mod:tikki, "
                + "noClipEnabled=true, followEnabled=false, boxEmergenceEnabled=false]"), out);
        assertFalse(ClientKwamiBondData.isBoxEmergenceEnabled(TIKKI));

        Game.play("/give @s kwami_plus:kwami_essence 64", "select 1");
        feedUntil(croaak, "now trusts you");
        // Once Croaak trusts Dev, the Orbit button toggles follow and the No-Clip button toggles
        // no-clip, and the screen is drawn again to show the labels.
        out = Game.play("select 5", "use entity " + croaak, "tick", "click Orbit: OFF", "tick", "click No-Clip: ON", "tick", "screen");
        assertTrue(out.contains("[Button] Orbit: ON"), out);
        assertTrue(out.contains("[Button] No-Clip: OFF"), out);
        // The server entry must match the buttons, with Orbit ON stored as followEnabled.
        KwamiBond.Entry entry = Game.player("Dev").getCapability(KwamiBondProvider.KWAMI_BOND).resolve().orElseThrow()
                .getBond(CROAAK).orElseThrow();
        assertTrue(entry.followEnabled());
        assertFalse(entry.noClipEnabled());
        assertTrue(ClientKwamiBondData.getFollowEnabled(CROAAK));
    }

    @Test
    void behaviourUpdatesBelowFiftyPercentOnlyStoreBoxEmergence() {
        int croaak = summon("croaak", "2 64 2");
        Game.play("/give @s kwami_plus:kwami_essence 1", "select 1", "use entity " + croaak, "tick");
        // The arguments are noClip false, follow true and box false, sent below 50%. Only the box
        // emergence flag is stored, and no-clip and follow keep their defaults.
        KwamiBondNetwork.sendBehaviorUpdate(CROAAK, false, true, false);
        // The pig type has no bond, and the assert below shows it still reports box emergence as
        // true afterwards.
        KwamiBondNetwork.sendBehaviorUpdate(new ResourceLocation("minecraft", "pig"), false, true, false);
        // The tick delivers the queued client packets to the server.
        Game.play("tick");
        KwamiBond bond = Game.player("Dev").getCapability(KwamiBondProvider.KWAMI_BOND).resolve().orElseThrow();
        assertTrue(bond.getBond(CROAAK).orElseThrow().noClipEnabled());
        assertFalse(bond.getBond(CROAAK).orElseThrow().followEnabled());
        assertFalse(bond.isBoxEmergenceEnabled(CROAAK));
        assertTrue(bond.isBoxEmergenceEnabled(new ResourceLocation("minecraft", "pig")));
    }

    @Test
    void perchingFillsThreeSlotsAndEachGestureReleases() {
        int tikki = summon("tikki", "2 64 2");
        int plagg = summon("plagg", "3 64 2");
        int nooroo = summon("nooroo", "4 64 2");
        int wayzz = summon("wayzz", "5 64 2");
        // Sass never gets essence, so Dev has no bond with it.
        int sass = summon("sass", "5 64 3");
        Game.play("/give @s kwami_plus:kwami_essence 4", "select 1");
        for (int kwami : new int[] {tikki, plagg, nooroo, wayzz}) {
            Game.play("use entity " + kwami, "tick");
        }
        // Sneaking with an empty hand, a use and an attack both perch a kwami. The fourth bonded
        // kwami is refused at the three-slot limit and Sass is refused for having no bond. "tick
        // 3" lets the positions settle.
        String out = Game.play("select 5", "sneak on", "use entity " + tikki, "tick", "attack " + plagg, "tick",
                "use entity " + nooroo, "tick", "use entity " + wayzz, "tick", "use entity " + sass, "tick 3");
        assertTrue(out.contains(perch(tikki, 0, true)) && out.contains("[to Dev] Tikki is now on your left shoulder."), out);
        assertTrue(out.contains(perch(plagg, 1, true)) && out.contains("[to Dev] Plagg is now on your head."), out);
        assertTrue(out.contains(perch(nooroo, 2, true)) && out.contains("[to Dev] Nooroo is now on your right shoulder."), out);
        assertTrue(out.contains("[to Dev] You cannot carry more than three kwamis."), out);
        assertTrue(out.contains("[to Dev] You need a bond with this kwami, or its Miraculous, to carry it."), out);
        // The eye position is the player position raised by the eye height, and the perch offsets
        // are measured from it.
        Vec3 eye = Game.player("Dev").m_20182_().m_82520_(0, Game.player("Dev").m_20192_(), 0);
        // The head slot sits 0.1 above eye level.
        assertEquals(eye.f_82480_ + 0.1, Game.server().m_129783_().m_6815_(plagg).m_20186_(), 1e-6);
        // Facing south, the left shoulder is to the east.
        assertEquals(eye.f_82479_ + 0.56, Game.server().m_129783_().m_6815_(tikki).m_20185_(), 1e-6);
        assertEquals(3, ClientKwamiPerchData.snapshot().size());

        // Use on a perched kwami, an attack on one and a bare use with no target each release one
        // kwami.
        out = Game.play("use entity " + tikki, "tick", "attack " + plagg, "tick", "use", "tick");
        assertTrue(out.contains(perch(tikki, 0, false) + "\n[to Dev] Tikki hopped off."), out);
        assertTrue(out.contains(perch(plagg, 1, false) + "\n[to Dev] Plagg hopped off."), out);
        // The bare use is taken by the client, which sends a release request that drops Nooroo.
        assertTrue(out.contains("[packet to server] ReleasePerchedKwamiPacket[]\nuse: taken by the client"), out);
        assertTrue(out.contains(perch(nooroo, 2, false) + "\n[to Dev] Nooroo hopped off."), out);
        assertTrue(ClientKwamiPerchData.snapshot().isEmpty());

        // Perching still requires Dev's bond, so Alex is refused with the ownership message.
        out = Game.play("join Alex", "as Alex", "select 5", "sneak on", "use entity " + wayzz);
        assertTrue(out.contains("[to Alex] Wayzz is bonded to Dev and will not bond with you."), out);
    }

    @Test
    void aPerchReleasedByItsOwnersDeathIsSentToTheClients() {
        int tikki = summon("tikki", "2 64 2");
        Game.play("/give @s kwami_plus:kwami_essence 1", "select 1", "use entity " + tikki, "tick", "select 5", "sneak on",
                "use entity " + tikki, "tick");
        assertTrue(ClientKwamiPerchData.get(tikki).isPresent());
        // Death sends the release to the clients. The teleport and ticks check that the kwami
        // stays behind rather than following Dev.
        String out = Game.play("die", "tick", "respawn", "/tp @s 10 64 10", "tick 3");
        assertTrue(out.contains(perch(tikki, 0, false)), out);
        assertTrue(ClientKwamiPerchData.get(tikki).isEmpty());
        // The kwami is left more than 5 blocks from Dev after he moves to 10 64 10.
        assertTrue(Game.server().m_129783_().m_6815_(tikki).m_20182_().m_82554_(Game.player("Dev").m_20182_()) > 5, out);
    }
}
