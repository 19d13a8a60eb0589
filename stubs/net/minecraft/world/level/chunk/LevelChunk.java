// Stand-in for Minecraft 1.20.1's LevelChunk (net.minecraft.world.level.chunk): a chunk of a level holding its blocks (unset = air) and block entities.
package net.minecraft.world.level.chunk;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunk extends ChunkAccess {
    private final Level level;
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();

    public LevelChunk(Level level, ChunkPos pos) {
        super(pos);
        this.level = level;
    }

    public Level getLevel() {
        return level;
    }

    @Override
    public int m_141937_() {
        return level.m_141937_();
    }

    @Override
    public BlockState m_8055_(BlockPos pos) {
        BlockState state = blocks.get(pos);
        return state != null ? state : Blocks.f_50016_.m_49966_();
    }

    // Stores the state at an immutable position of this chunk; air is stored as no entry.
    public void setBlockStateAt(BlockPos pos, BlockState state) {
        if (state.m_60795_()) {
            blocks.remove(pos);
        } else {
            blocks.put(pos, state);
        }
    }

    // The set (non-air) blocks of this chunk; read-only.
    public Map<BlockPos, BlockState> blocks() {
        return Collections.unmodifiableMap(blocks);
    }

    public Map<BlockPos, BlockEntity> m_62954_() {
        return blockEntities;
    }

    @Override
    public LevelChunkSection[] m_7103_() {
        int count = (level.m_151558_() - level.m_141937_()) >> 4;
        LevelChunkSection[] sections = new LevelChunkSection[count];
        for (int i = 0; i < count; i++) {
            sections[i] = new LevelChunkSection(this, level.m_141937_() + (i << 4));
        }
        return sections;
    }
}
