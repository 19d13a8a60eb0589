// Stand-in for Minecraft 1.20.1's Block (net.minecraft.world.level.block): a block type
package net.minecraft.world.level.block;

import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.state.BlockBehaviour;

public class Block extends BlockBehaviour implements ItemLike {
}
