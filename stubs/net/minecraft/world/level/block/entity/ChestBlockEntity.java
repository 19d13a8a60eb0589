// Stand-in for Minecraft 1.20.1's ChestBlockEntity (net.minecraft.world.level.block.entity): a chest's 27 slots
package net.minecraft.world.level.block.entity;

public class ChestBlockEntity extends BlockEntity {
}
