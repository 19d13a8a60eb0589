// Stand-in for Minecraft 1.20.1's LeavesBlock (net.minecraft.world.level.block): leaves
package net.minecraft.world.level.block;

public class LeavesBlock extends Block {
}
