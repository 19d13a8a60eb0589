// Stand-in for Minecraft 1.20.1's BlockStateProperties (net.minecraft.world.level.block.state.properties): common block state properties
package net.minecraft.world.level.block.state.properties;

public class BlockStateProperties {
}
