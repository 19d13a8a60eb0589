package com.beldebex.worldgen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beldebex.BeldeBex;
import com.beldebex.Game;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.biome.Biome;
import net.minecraftforge.registries.ForgeRegistries;

// The essence well, placed through its worldgen data as chunks are generated (world seed 20231201:
// cell 0,0 chooses chunk 3,7, cell 1,0 chunk 18,7, cell 0,1 chunk 7,21, cell 1,1 chunk 16,16).
class EssenceWellJobsTest {
    @BeforeEach
    void newWorld() {
        Game.newWorld();
    }

    private static String block(int x, int y, int z) {
        return ForgeRegistries.BLOCKS.getKey(Game.server().m_129783_().m_8055_(new BlockPos(x, y, z)).m_60734_()).toString();
    }

    // Goes to the well of the chunk whose corner is x, z; the surface there is y 64.
    private static void visit(int x, int z) {
        // For the chunk at 48, 112 this lands at 56 64 120, the middle of that chunk.
        Game.play("/tp @s " + (x + 8) + " 64 " + (z + 8), "tick");
    }

    private static int essenceIn(int x, int y, int z) {
        Container barrel = (Container) Game.server().m_129783_().m_7702_(new BlockPos(x, y, z));
        int count = 0;
        for (int slot = 0; slot < barrel.m_6643_(); slot++) {
            ItemStack stack = barrel.m_8020_(slot);
            // Empty slots add nothing and essence adds its count; any other item adds 100, so it
            // breaks the 1 to 3 range checked below.
            count += stack.m_41619_() ? 0 : stack.m_150930_(BeldeBex.KWAMI_ESSENCE.get()) ? stack.m_41613_() : 100;
        }
        return count;
    }

    @Test
    void aWellStandsInTheChosenChunkOfEachCell() {
        // 48, 112 is chunk 3,7 (48 / 16, 112 / 16), the choice of cell 0,0; 288, 112 is chunk
        // 18,7, the choice of cell 1,0.
        visit(48, 112);
        visit(288, 112);
        for (int[] well : new int[][] {{48, 112}, {288, 112}}) {
            int x = well[0], z = well[1];
            assertEquals("minecraft:water", block(x, 64, z));
            assertEquals("minecraft:stone_bricks", block(x + 2, 64, z));
            assertEquals("minecraft:lantern", block(x, 67, z));
            assertEquals("minecraft:barrel", block(x, 58, z));
            int essence = essenceIn(x, 58, z);
            assertTrue(essence >= 1 && essence <= 3, "essence: " + essence);
        }
        // The next chunk of the cell has none.
        assertEquals("minecraft:air", block(64 + 2, 64, 112));
        assertEquals("minecraft:grass_block", block(64, 63, 112));
    }

    @Test
    void theWellTakesTheStyleOfItsBiome() {
        // 112, 336 is chunk 7,21 of cell 0,1 and 256, 256 is chunk 16,16 of cell 1,1, as the class
        // comment lists.
        String[][] wells = {{"snowy_plains", "112", "336", "minecraft:packed_ice"}, {"mangrove_swamp", "288", "112", "minecraft:mud_bricks"},
                {"desert", "256", "256", "minecraft:sandstone"}, {"bamboo_jungle", "-160", "16", "minecraft:jungle_planks"}};
        for (String[] well : wells) {
            // The biome is set before the visit, because the well is placed, with its style, when
            // its chunk is generated.
            Game.server().m_129783_().setBiome(Biome.key(new ResourceLocation("minecraft", well[0])));
            int x = Integer.parseInt(well[1]), z = Integer.parseInt(well[2]);
            visit(x, z);
            assertEquals(well[3], block(x + 2, 64, z), well[0]);
        }
    }

    @Test
    void aWellNeedsItsChosenChunkAndAFlatSite() {
        visit(48, 112);
        String out = Game.play("/place feature kwami_plus:kwami_essence_well 64 64 112", "/place feature kwami_plus:kwami_essence_well 48 64 112",
                "/place feature kwami_plus:kwami_essence_well 56 64 120");
        // Another chunk of the cell; then the chosen chunk on the roof of its well (not flat); then beside it.
        assertEquals(2, out.split("\\[to Dev\\] Failed to place feature").length - 1, out);
        assertTrue(out.contains("[to Dev] Placed feature kwami_plus:kwami_essence_well at 56, 64, 120"), out);
    }
}
