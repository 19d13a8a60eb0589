// Stand-in for Minecraft 1.20.1's IntegerProperty (net.minecraft.world.level.block.state.properties): an int block state property
package net.minecraft.world.level.block.state.properties;

public class IntegerProperty extends Property<Integer> {
}
