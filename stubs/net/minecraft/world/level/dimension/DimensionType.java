// Stand-in for Minecraft 1.20.1's DimensionType (net.minecraft.world.level.dimension): a dimension's type
package net.minecraft.world.level.dimension;

public class DimensionType {
}
