/*
 * Checks what a freshly started world must already contain: both mods loaded in order, the
 * kwami_plus registry entries, the network channel's message count, the player's bond capability,
 * the two realm keys and the data tags, plus one typed command answered in the console.
 */
package com.beldebex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beldebex.bond.KwamiBondNetwork;
import com.beldebex.bond.KwamiBondProvider;
import com.beldebex.realm.KwamiRealmEvents;
import com.beldebex.registry.BeldeBexTags;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagData;
import net.minecraftforge.fml.ModLoader;
import net.minecraftforge.registries.ForgeRegistries;

class StartTest {
    /**
     * Output of Game.newWorld for the current test, where the join line is searched.
     */
    private String start;

    @BeforeEach
    void newWorld() {
        start = Game.newWorld();
    }

    private static ResourceLocation id(String path) {
        return new ResourceLocation(BeldeBex.MOD_ID, path);
    }

    @Test
    void theStartLoadsTheModAndLogsThePlayerIn() throws ReflectiveOperationException {
        // List equality also fixes the order: the base mod before kwami_plus.
        assertEquals(java.util.List.of("nastyas_miracle_stones_mod", "kwami_plus"), ModLoader.loadedMods());
        assertSame(BeldeBex.KWAMI_GUIDE.get(), ForgeRegistries.ITEMS.getValue(id("kwami_guide")));
        assertSame(BeldeBex.TIKKI_STATUE.get(), ForgeRegistries.BLOCKS.getValue(id("tikki_statue")));
        assertSame(BeldeBex.KWAMI_FORCE_FIELD.get(), ForgeRegistries.ENTITY_TYPES.getValue(id("kwami_force_field")));
        assertSame(BeldeBex.KWAMI_STATUE_BLOCK_ENTITY.get(), ForgeRegistries.BLOCK_ENTITY_TYPES.getValue(id("kwami_statue")));
        assertSame(BeldeBex.KWAMI_ESSENCE_WELL_FEATURE.get(), ForgeRegistries.FEATURES.getValue(id("kwami_essence_well")));
        assertSame(BeldeBex.ANCIENT_KWAMI_INVENTORY_MENU.get(), ForgeRegistries.MENU_TYPES.getValue(id("ancient_kwami_inventory")));
        assertSame(BeldeBex.ANCIENT_KWAMI_CONTAINER_MENU.get(), ForgeRegistries.MENU_TYPES.getValue(id("ancient_kwami_container")));
        assertSame(BeldeBex.KWAMI_PLUS_TAB.get(), ForgeRegistries.forKey(Registries.f_279569_).getValue(id("kwami_plus")));

        // Reflection reads the static CHANNEL of KwamiBondNetwork, get(null) because it is static,
        // and then the byIndex map declared on the channel's type.
        Field channel = KwamiBondNetwork.class.getDeclaredField("CHANNEL");
        channel.setAccessible(true);
        Field messages = channel.getType().getDeclaredField("byIndex");
        messages.setAccessible(true);
        // The map must hold exactly 29 entries, so any change to the channel's registrations has
        // to update this number.
        assertEquals(29, ((Map<?, ?>) messages.get(channel.get(null))).size());

        assertTrue(start.contains("[world] Dev joined minecraft:overworld"), start);
        // The bond capability is present on Dev right after the world starts, with no action
        // taken.
        assertTrue(Game.player("Dev").getCapability(KwamiBondProvider.KWAMI_BOND).isPresent());
        assertNotNull(Game.server().m_129880_(KwamiRealmEvents.KWAMI_REALM));
        assertNotNull(Game.server().m_129880_(KwamiRealmEvents.NATIVE_KWAMI_REALM));

        // The data's tags name ids of the base mod's registries.
        assertEquals(12, TagData.contents(Registries.f_256939_, BeldeBexTags.KWAMIS.location()).size());
        // Every one of the 12 entity ids must itself carry the KWAMIS tag; kwami::toString names
        // the failing id.
        TagData.contents(Registries.f_256939_, BeldeBexTags.KWAMIS.location())
                .forEach(kwami -> assertTrue(ForgeRegistries.ENTITY_TYPES.getValue(kwami).m_204039_(BeldeBexTags.KWAMIS), kwami::toString));
        assertEquals(4, TagData.contents(Registries.f_256747_, BeldeBexTags.MIRACLE_BOXES.location()).size());
        // Each of the 4 box ids must be a registered block.
        TagData.contents(Registries.f_256747_, BeldeBexTags.MIRACLE_BOXES.location())
                .forEach(box -> assertTrue(ForgeRegistries.BLOCKS.containsKey(box), box::toString));
    }

    @Test
    void aTypedCommandRunsAndAnswers() {
        // In a fresh world no bond exists, which fixes the status answer checked next.
        String out = Game.play("/kwamibond status tikki", "/give @s kwami_plus:kwami_essence 2", "inv");
        // The answer must follow its echoed command line directly.
        assertTrue(out.contains("> /kwamibond status tikki\n[to Dev] You have no kwami bonds yet.\n"), out);
        assertTrue(out.contains("[to Dev] Gave 2 [Kwami Essence] to Dev"), out);
        assertTrue(out.contains("2 kwami_plus:kwami_essence"), out);
    }
}
