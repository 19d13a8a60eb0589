// Stand-in for Minecraft 1.20.1's BuiltinDimensionTypes (net.minecraft.world.level.dimension): vanilla dimension type keys
package net.minecraft.world.level.dimension;

public class BuiltinDimensionTypes {
}
