// Stand-in for Minecraft 1.20.1's DimensionType (net.minecraft.world.level.dimension): a dimension's build height range.
package net.minecraft.world.level.dimension;

public record DimensionType(int minY, int height) {
}
