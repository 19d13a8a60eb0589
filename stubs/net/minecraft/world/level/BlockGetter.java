// Stand-in for Minecraft 1.20.1's BlockGetter (net.minecraft.world.level): reading blocks
package net.minecraft.world.level;

public interface BlockGetter {
}
