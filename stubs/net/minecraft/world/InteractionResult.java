// Stand-in for Minecraft 1.20.1's InteractionResult (net.minecraft.world): the outcome of a use.
package net.minecraft.world;

public enum InteractionResult {
}
