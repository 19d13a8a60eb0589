// Stand-in for Minecraft 1.20.1's VineBlock (net.minecraft.world.level.block): vines
package net.minecraft.world.level.block;

public class VineBlock extends Block {
}
