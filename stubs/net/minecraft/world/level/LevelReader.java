// Stand-in for Minecraft 1.20.1's LevelReader (net.minecraft.world.level): reading a level
package net.minecraft.world.level;

public interface LevelReader extends BlockGetter {
}
