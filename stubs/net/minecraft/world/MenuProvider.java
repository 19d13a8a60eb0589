// Stand-in for Minecraft 1.20.1's MenuProvider (net.minecraft.world): names and creates a menu.
package net.minecraft.world;

public interface MenuProvider {
}
