// Stand-in for Minecraft 1.20.1's BarrelBlockEntity (net.minecraft.world.level.block.entity): a barrel's 27 slots
package net.minecraft.world.level.block.entity;

public class BarrelBlockEntity extends BlockEntity {
}
