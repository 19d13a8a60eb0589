// Stand-in for Minecraft 1.20.1's BarrelBlock (net.minecraft.world.level.block): the barrel
package net.minecraft.world.level.block;

public class BarrelBlock extends Block implements EntityBlock {
}
