// Stand-in for Minecraft 1.20.1's WorldGenLevel (net.minecraft.world.level): the level a feature places into
package net.minecraft.world.level;

public interface WorldGenLevel extends LevelAccessor {
}
