// Stand-in for Minecraft 1.20.1's BlockItem (net.minecraft.world.item): an item that places its block.
package net.minecraft.world.item;

public class BlockItem extends Item {
}
