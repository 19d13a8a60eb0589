// Stand-in for Minecraft 1.20.1's ItemLike (net.minecraft.world.level): anything that gives an item
package net.minecraft.world.level;

public interface ItemLike {
}
