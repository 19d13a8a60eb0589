/*
 * Runs three console-driven checks, each in a freshly started world: the kwami_plus creative tab's
 * exact item order, title and icon; statues placed from the hotbar getting their block entity; and
 * the force field's lifetime counted tick by tick. Assertions read the registries and the text
 * Game.play returns.
 */
package com.beldebex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beldebex.statue.KwamiStatueBlockEntity;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.registries.ForgeRegistries;

// The creative tab, the statues and the force field.
class ContentJobsTest {
    @BeforeEach
    void newWorld() {
        Game.newWorld();
    }

    @Test
    void theCreativeTabListsTheGuideEssenceFoodsAndKwagatamas() {
        CreativeModeTab tab = ForgeRegistries.forKey(Registries.f_279569_).getValue(new ResourceLocation("kwami_plus", "kwami_plus"));
        // The fixed head of the list: guide, essence, then the twelve foods in their own order,
        // which differs from the kwamis order used for the kwagatamas below (trixx before duusu
        // here, after it there).
        List<String> expected = new ArrayList<>(List.of("kwami_guide", "kwami_essence", "delicious_tikki_macaron", "delicious_plagg_camembert",
                "delicious_nooroo_hibiscus", "delicious_trixx_berries", "delicious_pollen_honeycomb", "delicious_wayzz_kelp",
                "delicious_duusu_almond", "delicious_luuna_banana", "delicious_mei_shi_jade", "delicious_croaak_lime_macaron",
                "delicious_sass_food", "delicious_wexx_cookie"));
        String[] kwamis = {"tikki", "plagg", "nooroo", "duusu", "trixx", "pollen", "wayzz", "luuna", "mei_shi", "croaak", "sass", "wexx"};
        for (String kwami : kwamis) {
            expected.add(kwami + "_kwagatama");
        }
        // Ancient kwagatamas follow all twelve plain ones, so the list totals 14 + 12 + 12 = 38
        // ids.
        for (String kwami : kwamis) {
            expected.add("ancient_" + kwami + "_kwagatama");
        }
        // Lists are compared in order, so moving any item in the tab fails this even with the same
        // set.
        assertEquals(expected.stream().map(path -> "kwami_plus:" + path).toList(),
                tab.getDisplayItems(false).stream().map(stack -> ForgeRegistries.ITEMS.getKey(stack.m_41720_()).toString()).toList());
        assertEquals("Kwami+", tab.getDisplayName().getString());
        assertSame(BeldeBex.KWAMI_GUIDE.get(), tab.getIconItem().m_41720_());
    }

    @Test
    void statuesArePlacedWithTheirBlockEntity() {
        // The guide already in slot 0 puts the two statues in slots 1 and 2, which select 1 and
        // select 2 pick; each is placed against y 63 and the block entity is then looked for at y
        // 64.
        String out = Game.play("/give @s kwami_plus:tikki_statue", "/give @s kwami_plus:sass_statue", "select 1", "place 3 63 3", "select 2",
                "place 5 63 5", "inv");
        for (int at : new int[] {3, 5}) {
            BlockEntity statue = Game.server().m_129783_().m_7702_(new BlockPos(at, 64, at));
            assertTrue(statue instanceof KwamiStatueBlockEntity, out);
            assertSame(BeldeBex.KWAMI_STATUE_BLOCK_ENTITY.get(), statue.getType());
        }
        assertTrue(out.endsWith("Dev's inventory (selected slot 2):\n  slot 0: 1 kwami_plus:kwami_guide\n"), out);
    }

    @Test
    void theForceFieldLives18Ticks() {
        String out = Game.play("/summon kwami_plus:kwami_force_field 1 64 1", "tick 9", "/summon kwami_plus:kwami_force_field 2 64 1", "tick 8", "entities");
        // After 17 ticks for the first field and 8 for the second, both are still listed; counting
        // is pieces minus one, which holds while the text does not end with the searched word.
        assertEquals(2, out.split("kwami_plus:kwami_force_field KwamiForceFieldEntity").length - 1, out);
        out = Game.play("tick", "entities", "tick 8", "entities", "tick", "entities");
        // Splitting on the echo leaves each entities listing at index 1, 2 and 3, each followed
        // only by the next tick's echo.
        String[] lists = out.split("> entities");
        // One more tick brings the first field to 18 and removes it; 8 more leave the second at
        // 17; the final tick takes it to 18 and removes it.
        assertEquals(1, lists[1].split("KwamiForceFieldEntity").length - 1, out);
        assertEquals(1, lists[2].split("KwamiForceFieldEntity").length - 1, out);
        assertEquals(0, lists[3].split("KwamiForceFieldEntity").length - 1, out);
    }
}
