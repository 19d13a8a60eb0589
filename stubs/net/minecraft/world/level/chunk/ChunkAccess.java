// Stand-in for Minecraft 1.20.1's ChunkAccess (net.minecraft.world.level.chunk): a 16-wide column of a level, with its sections.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;

public abstract class ChunkAccess {
    protected final ChunkPos chunkPos;

    protected ChunkAccess(ChunkPos chunkPos) {
        this.chunkPos = chunkPos;
    }

    public ChunkPos m_7697_() {
        return chunkPos;
    }

    public abstract int m_141937_();

    public abstract BlockState m_8055_(BlockPos pos);

    public abstract LevelChunkSection[] m_7103_();
}
