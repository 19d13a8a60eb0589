// Stand-in for Minecraft 1.20.1's AbstractContainerMenu (net.minecraft.world.inventory): a menu with real slots.
package net.minecraft.world.inventory;

public abstract class AbstractContainerMenu {
}
