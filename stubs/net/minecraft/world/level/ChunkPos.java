// Stand-in for Minecraft 1.20.1's ChunkPos (net.minecraft.world.level): a chunk's x/z
package net.minecraft.world.level;

public class ChunkPos {
}
