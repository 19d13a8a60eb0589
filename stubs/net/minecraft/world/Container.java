// Stand-in for Minecraft 1.20.1's Container (net.minecraft.world): a fixed list of item stacks.
package net.minecraft.world;

public interface Container {
}
