// Stand-in for Minecraft 1.20.1's Inventory (net.minecraft.world.entity.player): 36 main slots, armor, offhand, selected slot.
package net.minecraft.world.entity.player;

public class Inventory implements net.minecraft.world.Container {
}
