// Stand-in for Minecraft 1.20.1's LanternBlock (net.minecraft.world.level.block): the lantern
package net.minecraft.world.level.block;

public class LanternBlock extends Block {
}
