// Stand-in for Minecraft 1.20.1's LevelChunkSection (net.minecraft.world.level.chunk): a 16x16x16 section of a chunk
package net.minecraft.world.level.chunk;

public class LevelChunkSection {
}
