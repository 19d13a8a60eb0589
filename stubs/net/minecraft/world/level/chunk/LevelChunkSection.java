// Stand-in for Minecraft 1.20.1's LevelChunkSection (net.minecraft.world.level.chunk): a 16x16x16 view over a chunk's blocks.
package net.minecraft.world.level.chunk;

import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunkSection {
    private final LevelChunk chunk;
    private final int bottomY;

    public LevelChunkSection(LevelChunk chunk, int bottomY) {
        this.chunk = chunk;
        this.bottomY = bottomY;
    }

    public boolean m_188008_() {
        for (BlockPos pos : chunk.blocks().keySet()) {
            if (pos.m_123342_() >= bottomY && pos.m_123342_() < bottomY + 16) {
                return false;
            }
        }
        return true;
    }

    // Whether some block of the section may match: each state present is tested, air too when any cell is unset.
    public boolean m_63002_(Predicate<BlockState> predicate) {
        int count = 0;
        for (var entry : chunk.blocks().entrySet()) {
            int y = entry.getKey().m_123342_();
            if (y >= bottomY && y < bottomY + 16) {
                count++;
                if (predicate.test(entry.getValue())) {
                    return true;
                }
            }
        }
        return count < 4096 && predicate.test(Blocks.f_50016_.m_49966_());
    }

    public BlockState m_62982_(int x, int y, int z) {
        return chunk.m_8055_(new BlockPos(chunk.m_7697_().m_45604_() + (x & 15), bottomY + (y & 15), chunk.m_7697_().m_45605_() + (z & 15)));
    }
}
