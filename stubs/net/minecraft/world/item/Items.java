// Stand-in for Minecraft 1.20.1's Items (net.minecraft.world.item): vanilla item constants.
package net.minecraft.world.item;

public class Items {
}
