// Stand-in for Minecraft 1.20.1's CreativeModeTab (net.minecraft.world.item): title, icon, display items.
package net.minecraft.world.item;

public class CreativeModeTab {
}
