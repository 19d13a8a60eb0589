// Stand-in for Minecraft 1.20.1's ItemDisplayContext (net.minecraft.world.item): where an item is drawn.
package net.minecraft.world.item;

public enum ItemDisplayContext {
}
