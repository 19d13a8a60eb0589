/*
 * Drives a scripted server through Game.play, which takes command strings and client actions and
 * returns the printed log, then checks that log and the resulting world state. Every test starts
 * from a fresh world, so the counts in the cleanup report come only from what that test sets up.
 * Three tests run "/beldebex uninstall_cleanup" and compare its removed, moved and stopped totals
 * with what is left in inventories, containers, entities and blocks. The other two post
 * ServerAboutToStartEvent to check how the realm stems are bound to dimension types, and load a
 * far chunk to check that legacy well blocks are replaced.
 */
package com.beldebex.cleanup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beldebex.BeldeBex;
import com.beldebex.Game;
import com.beldebex.realm.KwamiRealmEvents;


import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.dimension.BuiltinDimensionTypes;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import top.theillusivec4.curios.api.CuriosApi;

// The uninstall clean-up, the realms' dimension types and the legacy well blocks.
class UninstallCleanupJobsTest {
    /**
     * Resets the world before each test, so items given or blocks placed in one test never add to
     * the totals another test asserts.
     */
    @BeforeEach
    void newWorld() {
        Game.newWorld();
    }

    /**
     * Runs a summon command and lets Game.summoned read the new entity's id from its output; the
     * null second argument is passed through as it is.
     */
    private static int summon(String id, String at) {
        return Game.summoned(Game.play("/summon " + id + " " + at), null);
    }

    private static ItemStack essence() {
        return new ItemStack(BeldeBex.KWAMI_ESSENCE.get());
    }

    /**
     * The cast fails with ClassCastException if the block entity at the position is not a
     * Container, so callers place a chest there first.
     */
    private static Container container(int x, int y, int z) {
        return (Container) Game.server().m_129783_().m_7702_(new BlockPos(x, y, z));
    }

    @Test
    void cleanupRemovesTheModFromPlayersTheWorldAndEntities() {
        // Spreads mod content over every place the cleanup searches: Dev's inventory, a chest, a
        // dropped stack, a force field entity, two mod blocks, and a second player Alex with
        // essences who is sent into the kwami realm.
        Game.play("/give @s kwami_plus:kwami_essence 5", "/give @s kwami_plus:tikki_kwagatama", "/setblock 4 64 0 minecraft:chest",
                "open 4 64 0", "shift 56", "close", "select 0", "drop", "/summon kwami_plus:kwami_force_field 1 64 1",
                "/setblock 5 64 5 kwami_plus:kwami_well_stone", "/setblock 6 64 5 kwami_plus:tikki_statue",
                "join Alex", "as Alex", "/give @s kwami_plus:kwami_essence 3", "dimension kwami_plus:kwami_realm", "as Dev", "tick");
        Game.player("Dev").m_36327_().m_6836_(0, essence());
        // Puts an essence into Alex's cat_miraculous curio slot; orElseThrow fails the test at
        // this point if Alex has no curios inventory.
        CuriosApi.getCuriosInventory(Game.player("Alex")).resolve().orElseThrow().getCurios().get("cat_miraculous").getStacks().setStackInSlot(0, essence());

        // The single confirm run has to produce both the totals line and the note that only online
        // players, loaded entities and blocks within the radius were cleaned.
        String out = Game.play("/beldebex uninstall_cleanup confirm");
        assertTrue(out.contains("[to Dev] Kwami+ cleanup done: removed 13 items, 1 entities and 2 blocks; cleared bonds of 0 players; "
                + "moved 1 players out of Kwami+ dimensions; stopped 0 haywire effects (radius 64 blocks).\n[admin log]"), out);
        assertTrue(out.contains("[to Dev] Only online players, loaded entities and blocks within the radius were cleaned."), out);
        for (String name : new String[] {"Dev", "Alex"}) {
            ServerPlayer player = Game.player(name);
            assertTrue(player.m_150109_().f_35974_.stream().allMatch(ItemStack::m_41619_), name);
        }
        assertTrue(Game.player("Dev").m_36327_().m_8020_(0).m_41619_());
        // Alex was in kwami_plus:kwami_realm and must now be in the level returned by m_129783_,
        // which is the one player the report says was moved.
        assertSame(Game.server().m_129783_(), Game.player("Alex").m_9236_());
        assertTrue(container(4, 64, 0).m_8020_(0).m_41619_());
        // Any entity still in the level has to be a player or one for which m_213877_ is true; the
        // force field counted as 1 entity must not be left.
        assertTrue(Game.server().m_129783_().allEntities().stream().allMatch(e -> e.m_213877_() || e instanceof ServerPlayer));
        // Both mod blocks placed above read back as air, which matches the 2 blocks in the report.
        assertTrue(Game.play("block 5 64 5", "block 6 64 5").contains("block at 5, 64, 5: minecraft:air\n> block 6 64 5\nblock at 6, 64, 5: minecraft:air"));
    }

    @Test
    void cleanupStopsHaywireAndControlFirst() {
        int plagg = summon("nastyas_miracle_stones_mod:plagg", "2 64 2");
        Game.play("/give @s nastyas_miracle_stones_mod:black_ring", "attack " + plagg, "select 1", "wear", "select 2", "use");
        // Looks Plagg up again by its shown name instead of reusing the id that summon returned
        // before the attack and use above.
        plagg = Game.server().m_129783_().allEntities().stream().filter(e -> e.m_5446_().getString().equals("Plagg")).findFirst().orElseThrow().m_19879_();
        // Selects an empty hand, opens Plagg's screen and picks Cataclysm, then Kwami+ Power in
        // the choice dialog, which starts the haywire effect that the cleanup has to stop.
        String haywire = Game.play("select 5", "use entity " + plagg, "tick", "click Cataclysm", "tick", "click Kwami+ Power", "tick");
        assertTrue(haywire.contains("unleashed Cataclysm!"), haywire);
        int tikki = summon("nastyas_miracle_stones_mod:tikki", "3 64 3");
        // Dev then takes control of an ancient Tikki through the ancient kwagatama, so that the
        // cleanup has to end the control as well.
        Game.play("/give @s nastyas_miracle_stones_mod:ladybug_miraculous_red", "/give @s kwami_plus:ancient_tikki_kwagatama", "select 1", "wear",
                "select 2", "use entity " + tikki, "tick");

        String out = Game.play("/beldebex uninstall_cleanup confirm");
        // A control sync with entityId -1 in the output shows that the cleanup ended the ancient
        // kwami control.
        assertTrue(out.contains("SyncAncientKwamiControlPacket[entityId=-1]"), out);
        // The stashed inventory came back before the mod's items were taken from it: the guide and the kwagatama.
        assertTrue(out.contains("removed 2 items, 0 entities and 0 blocks; cleared bonds of 0 players; moved 0 players out of Kwami+ "
                + "dimensions; stopped 1 haywire effects"), out);
        assertTrue(Game.player("Dev").m_150109_().f_35974_.stream().allMatch(ItemStack::m_41619_));
    }

    @Test
    void cleanupNeedsConfirmAndPermissionAndKeepsToItsRadius() {
        Game.play("/give @s kwami_plus:kwami_essence 5", "/setblock 40 64 0 minecraft:chest");
        container(40, 64, 0).m_6836_(0, essence());
        // The bare command fails to parse at position 26 because confirm is required, and radii of
        // 15 and 129 are rejected because the radius argument accepts only 16 to 128.
        String out = Game.play("/beldebex uninstall_cleanup", "/beldebex uninstall_cleanup radius 15 confirm",
                "/beldebex uninstall_cleanup radius 129 confirm");
        assertTrue(out.contains("[to Dev] Unknown command at position 26: ...ll_cleanup<--[HERE]"), out);
        assertTrue(out.contains("Integer must not be less than 16, found 15"), out);
        assertTrue(out.contains("Integer must not be more than 128, found 129"), out);
        ServerPlayer dev = Game.player("Dev");
        // Runs the command from a source with permission level 1; the five essences that stay in
        // slot 1 show the command refuses that level.
        Game.server().getCommands().runCommand(new CommandSourceStack(dev, dev.m_284548_(), dev.m_20182_(), Game.server(), 1, "Dev"),
                "/beldebex uninstall_cleanup confirm");
        assertEquals(5, dev.m_150109_().f_35974_.get(1).m_41613_());

        // Counts single items rather than stacks: the 6 are the five essences plus the guide, as
        // the second test's note on the guide shows.
        assertTrue(Game.play("/beldebex uninstall_cleanup radius 16 confirm").contains("removed 6 items"));
        assertEquals(1, container(40, 64, 0).m_8020_(0).m_41613_(), "the chest lies beyond 16 blocks");
        // With radius 40 the chest at x 40 is reached and its one essence is removed.
        assertTrue(Game.play("/beldebex uninstall_cleanup radius 40 confirm").contains("removed 1 items"));
    }

    @Test
    void realmsAreBoundToVanillaDimensionTypes() {
        // assertSame compares identity, so each realm's level must use the very DimensionType
        // instance registered under its BuiltinDimensionTypes key, not just an equal one.
        assertSame(dimensionType(BuiltinDimensionTypes.f_223540_), Game.server().m_129880_(KwamiRealmEvents.KWAMI_REALM).dimensionType());
        assertSame(dimensionType(BuiltinDimensionTypes.f_223538_), Game.server().m_129880_(KwamiRealmEvents.NATIVE_KWAMI_REALM).dimensionType());

        // A stem saved with another type is bound again to its vanilla type; one already bound is left as it is.
        Registry<LevelStem> stems = Game.server().m_206579_().m_175515_(Registries.f_256862_);
        // Stems are registered under the same location as the realm's level key, so the LevelStem
        // key is rebuilt from KWAMI_REALM's location.
        Holder.Reference<LevelStem> realm = stems.m_246971_(ResourceKey.m_135785_(Registries.f_256862_, KwamiRealmEvents.KWAMI_REALM.m_135782_()));
        Holder.Reference<LevelStem> nativeRealm = stems.m_246971_(ResourceKey.m_135785_(Registries.f_256862_, KwamiRealmEvents.NATIVE_KWAMI_REALM.m_135782_()));
        LevelStem nativeStem = nativeRealm.m_203334_();
        // Rebinds the realm's stem to the native realm's dimension type while keeping its
        // generator, to act as a stem saved with another type.
        realm.m_247654_(new LevelStem(Game.server().m_206579_().m_175515_(Registries.f_256787_).m_246971_(BuiltinDimensionTypes.f_223538_),
                realm.m_203334_().f_63976_()));
        // Posting the event runs the handler that binds the stems again, just as it would before
        // the server starts.
        MinecraftForge.EVENT_BUS.post(new ServerAboutToStartEvent(Game.server()));
        assertSame(dimensionType(BuiltinDimensionTypes.f_223540_), realm.m_203334_().f_63975_().m_203334_());
        assertSame(nativeStem, nativeRealm.m_203334_());
    }

    private static DimensionType dimensionType(ResourceKey<DimensionType> key) {
        return Game.server().m_206579_().m_175515_(Registries.f_256787_).m_246971_(key).m_203334_();
    }

    @Test
    void legacyWellBlocksAreReplacedWhenTheirChunkLoads() {
        Game.play("/setblock 300 64 300 kwami_plus:kwami_well_stone", "/setblock 301 64 300 kwami_plus:kwami_well_frost",
                "/setblock 302 64 300 kwami_plus:tikki_statue", "/setblock 5 64 5 kwami_plus:kwami_well_jungle", "tick");
        // A null block entity at 302 64 300 shows that the chunk holding the placed blocks is not
        // loaded yet.
        assertNull(Game.server().m_129783_().m_7702_(new BlockPos(302, 64, 300)), "the far chunk is unloaded");

        // Teleporting next to the blocks loads their chunk, and the tick lets the replacement run
        // before the blocks are read.
        String out = Game.play("/tp @s 300 65 303", "tick", "block 300 64 300", "block 301 64 300", "block 302 64 300", "block 5 64 5");
        assertTrue(out.contains("block at 300, 64, 300: minecraft:stone_bricks\n"), out);
        assertTrue(out.contains("block at 301, 64, 300: minecraft:packed_ice\n"), out);
        assertTrue(out.contains("block at 302, 64, 300: kwami_plus:tikki_statue\n"), out);
        // The jungle well was placed into a chunk that stayed loaded, so no chunk load took place
        // and the block stays as it was.
        assertTrue(out.contains("block at 5, 64, 5: kwami_plus:kwami_well_jungle\n"), "a chunk that stayed loaded is not migrated");
    }
}
