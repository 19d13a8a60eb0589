// Stand-in for Minecraft 1.20.1's Slot (net.minecraft.world.inventory): a slot backed by a Container.
package net.minecraft.world.inventory;

public class Slot {
}
