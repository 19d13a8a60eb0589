// Stand-in for Minecraft 1.20.1's Blocks (net.minecraft.world.level.block): vanilla block constants
package net.minecraft.world.level.block;

public class Blocks {
}
