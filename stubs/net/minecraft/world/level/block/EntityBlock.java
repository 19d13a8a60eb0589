// Stand-in for Minecraft 1.20.1's EntityBlock (net.minecraft.world.level.block): a block with a block entity
package net.minecraft.world.level.block;

public interface EntityBlock {
}
