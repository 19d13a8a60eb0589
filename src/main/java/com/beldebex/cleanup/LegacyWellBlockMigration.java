/*
 * On each server-side chunk load, tests the chunk's sections for any of the six mod well blocks.
 * If one is found, it schedules a pass on the server thread that swaps each well block for a fixed
 * vanilla block state. The block-to-state table is built on first use and then reused. Client-side
 * loads and chunks without wells do no further work.
 */
package com.beldebex.cleanup;

import com.beldebex.BeldeBex;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "kwami_plus")
public final class LegacyWellBlockMigration {
    /**
     * Starts out null and is filled in by replacements() on first use; after that it holds the
     * immutable copy.
     */
    private static Map<Block, BlockState> replacements;

    private LegacyWellBlockMigration() {}

    @SubscribeEvent
    public static void migrateLoadedChunk(ChunkEvent.Load event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;

        ChunkAccess chunk = event.getChunk();
        if (!containsLegacyWell(chunk)) return;

        MinecraftServer server = level.m_7654_();
        if (server == null) return;
        // Blocks are replaced later on the server thread, not inside the load event.
        server.execute(() -> replaceIn(level, chunk));
    }

    private static boolean containsLegacyWell(ChunkAccess chunk) {
        for (LevelChunkSection section : chunk.m_7103_()) {
            // Sections for which m_188008_ is true are skipped; the rest are tested with a block
            // predicate over the section's states instead of a loop over every position.
            if (!section.m_188008_() && section.m_63002_(state -> replacements().containsKey(state.m_60734_()))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each section is tested again with the same predicate when the scheduled task runs, so only
     * sections that still match get the full 16x16x16 scan.
     */
    private static void replaceIn(ServerLevel level, ChunkAccess chunk) {
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        int minX = chunk.m_7697_().m_45604_();
        int minZ = chunk.m_7697_().m_45605_();

        for (int sectionIndex = 0; sectionIndex < chunk.m_7103_().length; sectionIndex++) {
            LevelChunkSection section = chunk.m_7103_()[sectionIndex];
            if (section.m_188008_() || !section.m_63002_(state -> replacements().containsKey(state.m_60734_()))) {
                continue;
            }

            // Converts a section index to world Y. For example, a minimum build height of -64 and
            // index 5 give -64 + (5 << 4) = 16, so the section covers Y 16 to 31.
            int minY = chunk.m_141937_() + (sectionIndex << 4);
            for (int y = 0; y < 16; y++) {
                for (int x = 0; x < 16; x++) {
                    for (int z = 0; z < 16; z++) {
                        BlockState replacement = replacements().get(section.m_62982_(x, y, z).m_60734_());
                        if (replacement != null) {
                            cursor.m_122178_(minX + x, minY + y, minZ + z);
                            // Uses flag 2, not the flag 3 that the uninstall cleanup uses for its
                            // block replacements.
                            level.m_7731_(cursor, replacement, 2);
                        }
                    }
                }
            }
        }
    }

    /**
     * Maps each of the six legacy well blocks to the default state of a vanilla block. The map is
     * built once and stored as an immutable Map.copyOf. The null check is not synchronized.
     */
    private static Map<Block, BlockState> replacements() {
        if (replacements == null) {
            Map<Block, BlockState> built = new HashMap<>();
            built.put(BeldeBex.KWAMI_WELL_STONE.get(), Blocks.f_50222_.m_49966_());
            built.put(BeldeBex.KWAMI_WELL_JUNGLE.get(), Blocks.f_50743_.m_49966_());
            built.put(BeldeBex.KWAMI_WELL_DESERT.get(), Blocks.f_50062_.m_49966_());
            built.put(BeldeBex.KWAMI_WELL_FROST.get(), Blocks.f_50354_.m_49966_());
            built.put(BeldeBex.KWAMI_WELL_SWAMP.get(), Blocks.f_220844_.m_49966_());
            built.put(BeldeBex.KWAMI_WELL_BADLANDS.get(), Blocks.f_50394_.m_49966_());
            replacements = Map.copyOf(built);
        }
        return replacements;
    }
}
