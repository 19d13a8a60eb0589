// Stand-in for Minecraft 1.20.1's ServerPlayerGameMode: the game mode a server player is in, and its breaking of a
// block (Forge's BreakEvent first; the block is removed unless that is cancelled; no drops).
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.BlockEvent;

public class ServerPlayerGameMode {
    private GameType gameMode = GameType.SURVIVAL;

    public GameType m_9290_() {
        return gameMode;
    }

    void change(GameType mode) {
        gameMode = mode;
    }

    public boolean destroyBlock(ServerPlayer player, BlockPos pos) {
        Level level = player.m_9236_();
        BlockState state = level.m_8055_(pos);
        if (state.m_60795_() || MinecraftForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, state, player))) {
            return false;
        }
        return level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
    }
}
