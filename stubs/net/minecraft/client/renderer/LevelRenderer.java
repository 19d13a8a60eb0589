// Stand-in for Minecraft 1.20.1's LevelRenderer (net.minecraft.client.renderer): the light value used for drawing.
package net.minecraft.client.renderer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public class LevelRenderer {
    // The stand-in has no lighting: everything is drawn at full block and sky light.
    public static int m_109541_(Level level, BlockPos pos) {
        return 0xF000F0;
    }
}
