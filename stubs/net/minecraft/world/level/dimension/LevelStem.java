// Stand-in for Minecraft 1.20.1's LevelStem (net.minecraft.world.level.dimension): a dimension entry
package net.minecraft.world.level.dimension;

public class LevelStem {
}
