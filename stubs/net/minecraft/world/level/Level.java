// Stand-in for Minecraft 1.20.1's Level (net.minecraft.world.level): blocks, block entities, entities, time and random of a world
package net.minecraft.world.level;

public abstract class Level implements LevelAccessor {
}
