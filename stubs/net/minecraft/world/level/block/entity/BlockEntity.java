// Stand-in for Minecraft 1.20.1's BlockEntity (net.minecraft.world.level.block.entity): data attached to a block position
package net.minecraft.world.level.block.entity;

public class BlockEntity {
}
