/*
 * Round-trips KwamiBond through save and load and checks the rules for its entries. Progress is
 * added per kwami type, and variant forms collapse to a base type through normalizeKwamiType
 * before anything is stored. A percent of 50 unlocks settings and the "friend" report, and 100
 * gives the "ally" report. Kwagatama generations and box-emergence flags live beside the entries.
 * Loading also accepts the older single-bond tag layout.
 */
package com.beldebex.bond;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import org.junit.jupiter.api.Test;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

class KwamiBondTest {
    /**
     * Every id here is in the base mod's namespace, because normalization only rewrites types in
     * that namespace.
     */
    private static ResourceLocation kwami(String path) {
        return new ResourceLocation("nastyas_miracle_stones_mod", path);
    }

    /**
     * Builds a bond that covers each saved field, so one save and load checks them all together.
     */
    @Test
    void saveAndLoadKeepEntriesSettingsAndGenerations() {
        UUID tikkiId = UUID.randomUUID();
        KwamiBond bond = new KwamiBond();
        bond.addBondProgress(kwami("tikki"), tikkiId, "Tikki", 60);
        bond.updateSettings(kwami("tikki"), false, true);
        bond.addBondProgress(kwami("plagg"), null, "Plagg", 30);
        // A negative amount leaves Wayzz at or below zero, which is the case that save drops.
        bond.addBondProgress(kwami("wayzz"), null, "Wayzz", -5);
        bond.setBoxEmergenceEnabled(kwami("plagg"), false);
        bond.issueKwagatama(kwami("tikki"));
        // Issuing twice moves Tikki's kwagatama generation to 2, and that number must survive the
        // round trip.
        bond.issueKwagatama(kwami("tikki"));

        KwamiBond loaded = new KwamiBond();
        // Sass is present only before load, so its absence afterwards shows that load replaces the
        // entries rather than merging them.
        loaded.addBondProgress(kwami("sass"), null, "Sass", 40);
        loaded.load(bond.save());

        KwamiBond.Entry tikki = loaded.getBond(kwami("tikki")).orElseThrow();
        assertEquals(tikkiId, tikki.entityId());
        assertEquals("Tikki", tikki.displayName());
        assertEquals(60, tikki.percent());
        assertFalse(tikki.noClipEnabled());
        assertTrue(tikki.followEnabled());
        assertEquals(2, loaded.kwagatamaGeneration(kwami("tikki")));
        KwamiBond.Entry plagg = loaded.getBond(kwami("plagg")).orElseThrow();
        // Plagg was added with a null entity id, and the null must come back as null rather than a
        // placeholder id.
        assertNull(plagg.entityId());
        assertTrue(plagg.noClipEnabled());
        assertFalse(loaded.isBoxEmergenceEnabled(kwami("plagg")));
        // Tikki's box emergence was never set, so this checks the default of true after loading.
        assertTrue(loaded.isBoxEmergenceEnabled(kwami("tikki")));
        // An entry at zero or below is not saved, and loading replaces what was there.
        assertFalse(loaded.getBond(kwami("wayzz")).isPresent());
        assertFalse(loaded.hasBond(kwami("sass")));
    }

    /**
     * Older saves kept one bond as flat keys (HasBond, KwamiType, KwamiName, BondLevel), and load
     * must still read that layout.
     */
    @Test
    void loadReadsTheLegacySingleBondAndNormalizesSavedTypes() {
        CompoundTag legacy = new CompoundTag();
        legacy.m_128379_("HasBond", true);
        legacy.m_128359_("KwamiType", "nastyas_miracle_stones_mod:cosmo_tikki");
        legacy.m_128359_("KwamiName", "Tikki");
        legacy.m_128405_("BondLevel", 3);
        KwamiBond bond = new KwamiBond();
        bond.load(legacy);
        // A legacy level of 3 must come back as 60 percent, stored under the normalized type tikki
        // rather than the saved cosmo_tikki.
        assertEquals(60, bond.getBondPercent(kwami("tikki")));
        assertEquals("Tikki", bond.getBondName(kwami("tikki")));
    }

    @Test
    void variantFormsShareTheBaseKwamisBond() {
        // Prefixed variants, suffixed variants and spelling variants all map to one base type, and
        // a plain name such as wexx maps to itself.
        assertEquals(kwami("tikki"), KwamiBond.normalizeKwamiType(kwami("cosmo_tikky")));
        assertEquals(kwami("plagg"), KwamiBond.normalizeKwamiType(kwami("astro_plagg")));
        assertEquals(kwami("trixx"), KwamiBond.normalizeKwamiType(kwami("unitrixx")));
        assertEquals(kwami("mei_shi"), KwamiBond.normalizeKwamiType(kwami("sad_mei_shi")));
        assertEquals(kwami("wexx"), KwamiBond.normalizeKwamiType(kwami("wexx")));
        ResourceLocation foreign = new ResourceLocation("other_mod", "tikki_sad");
        // A type in another namespace is returned unchanged, even when its path looks like a
        // base-mod variant.
        assertEquals(foreign, KwamiBond.normalizeKwamiType(foreign));

        KwamiBond bond = new KwamiBond();
        // Two variant forms of Wayzz each add 20 to the same entry, so a third form reads the
        // combined 40.
        bond.addBondProgress(kwami("aqua_wayzz"), null, "Wayzz", 20);
        bond.addBondProgress(kwami("wayzz_sad"), null, "Wayzz", 20);
        assertEquals(40, bond.getBondPercent(kwami("gala_wayzz")));
        // The kwagatama counter is shared across forms as well: the first issue through a variant
        // returns 1 and the next through the base name returns 2.
        assertEquals(1, bond.issueKwagatama(kwami("revealed_wayzz")));
        assertEquals(2, bond.issueKwagatama(kwami("wayzz")));
    }

    @Test
    void bondProgressReportsFriendAndAllyOnceAndCapsAt100() {
        KwamiBond bond = new KwamiBond();
        ResourceLocation tikki = kwami("tikki");
        // The first step from 0 to 50 crosses the friend threshold, so becameFriend is reported
        // but becameAlly is not.
        KwamiBond.BondChange toFriend = bond.addBondProgress(tikki, null, "Tikki", 50);
        assertTrue(toFriend.becameFriend());
        assertFalse(toFriend.becameAlly());
        assertTrue(bond.isFriend(tikki));
        // Going from 50 to 90 is still above the threshold, so the friend report fires only on the
        // crossing.
        assertFalse(bond.addBondProgress(tikki, null, "Tikki", 40).becameFriend());

        // 90 + 25 would be 115, but the percent is capped, so the change reads old 90 and new 100
        // and becomes an ally.
        KwamiBond.BondChange toAlly = bond.addBondProgress(tikki, null, "Tikki", 25);
        assertEquals(90, toAlly.oldPercent());
        assertEquals(100, toAlly.newPercent());
        assertTrue(toAlly.becameAlly());
        // Adding more at 100 stays at 100 and does not report becameAlly a second time.
        assertFalse(bond.addBondProgress(tikki, null, "Tikki", 5).becameAlly());
        assertEquals(100, bond.getBondPercent(tikki));
    }

    @Test
    void settingsChangeOnlyFromFriendAndSurviveProgress() {
        KwamiBond bond = new KwamiBond();
        ResourceLocation plagg = kwami("plagg");
        // At 49 Plagg is one point short of friend, so the settings update below must be ignored.
        bond.addBondProgress(plagg, null, "Plagg", 49);
        bond.updateSettings(plagg, false, true);
        KwamiBond.Entry stranger = bond.getBond(plagg).orElseThrow();
        // The ignored update leaves the defaults in place: no-clip on and follow off.
        assertTrue(stranger.noClipEnabled());
        assertFalse(stranger.followEnabled());

        // One more point reaches 50, after which the same settings call takes effect.
        bond.addBondProgress(plagg, null, "Plagg", 1);
        bond.updateSettings(plagg, false, true);
        // Later progress, even with a new entity id, must not reset the settings that were already
        // chosen.
        bond.addBondProgress(plagg, UUID.randomUUID(), "Plagg", 10);
        KwamiBond.Entry friend = bond.getBond(plagg).orElseThrow();
        assertFalse(friend.noClipEnabled());
        assertTrue(friend.followEnabled());
    }
}
