// Stand-in for Minecraft 1.20.1's Item (net.minecraft.world.item): properties and the hooks items override.
package net.minecraft.world.item;

public class Item {
}
