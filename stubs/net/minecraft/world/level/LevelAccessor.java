// Stand-in for Minecraft 1.20.1's LevelAccessor (net.minecraft.world.level): a level's block and entity access
package net.minecraft.world.level;

public interface LevelAccessor extends LevelReader {
}
