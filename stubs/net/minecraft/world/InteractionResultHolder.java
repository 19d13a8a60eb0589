// Stand-in for Minecraft 1.20.1's InteractionResultHolder (net.minecraft.world): a result with its object.
package net.minecraft.world;

public class InteractionResultHolder<T> {
}
