// Stand-in for Minecraft 1.20.1's ItemProperties (net.minecraft.client.renderer.item).
package net.minecraft.client.renderer.item;

public class ItemProperties {
}
