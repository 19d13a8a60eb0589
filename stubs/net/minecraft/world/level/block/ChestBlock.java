// Stand-in for Minecraft 1.20.1's ChestBlock (net.minecraft.world.level.block): the chest
package net.minecraft.world.level.block;

public class ChestBlock extends Block implements EntityBlock {
}
