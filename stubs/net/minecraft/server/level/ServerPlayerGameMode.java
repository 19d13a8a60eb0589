// Stand-in for Minecraft 1.20.1's ServerPlayerGameMode: the game mode a server player is in.
package net.minecraft.server.level;

import net.minecraft.world.level.GameType;

public class ServerPlayerGameMode {
    private GameType gameMode = GameType.SURVIVAL;

    public GameType m_9290_() {
        return gameMode;
    }

    void change(GameType mode) {
        gameMode = mode;
    }
}
