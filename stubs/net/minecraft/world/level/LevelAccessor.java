// Stand-in for Minecraft 1.20.1's LevelAccessor (net.minecraft.world.level): a level that can be written to and knows its server.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.block.state.BlockState;

public interface LevelAccessor extends LevelReader {
    boolean m_7731_(BlockPos pos, BlockState state, int flags);

    MinecraftServer m_7654_();
}
