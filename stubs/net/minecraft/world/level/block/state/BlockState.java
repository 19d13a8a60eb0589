// Stand-in for Minecraft 1.20.1's BlockState (net.minecraft.world.level.block.state): a block with property values
package net.minecraft.world.level.block.state;

public class BlockState {
}
