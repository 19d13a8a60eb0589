// Stand-in for Minecraft 1.20.1's LevelChunk (net.minecraft.world.level.chunk): a level's chunk
package net.minecraft.world.level.chunk;

public class LevelChunk extends ChunkAccess {
}
