// Stand-in for Minecraft 1.20.1's SimpleContainer (net.minecraft.world): a container over a list of stacks.
package net.minecraft.world;

public class SimpleContainer implements Container {
}
