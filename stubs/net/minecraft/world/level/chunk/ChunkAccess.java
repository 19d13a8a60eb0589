// Stand-in for Minecraft 1.20.1's ChunkAccess (net.minecraft.world.level.chunk): a 16x16 column of a level
package net.minecraft.world.level.chunk;

public class ChunkAccess {
}
